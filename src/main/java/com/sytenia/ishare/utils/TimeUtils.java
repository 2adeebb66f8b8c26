package com.sytenia.ishare.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {
	/**
	 * The chat time ("yyyy-MM-dd HH:mm:ss") as HH:mm when it is today, 昨天 HH:mm for yesterday,
	 * and MM-dd HH:mm before that; text that does not parse is shown as it is.
	 */
	public static String getChatPassTime(String time) {
		long stamp = DateUtil.date2TimeStamp(time, "yyyy-MM-dd HH:mm:ss");
		if (stamp == 0) {
			return time;
		}
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		long startOfToday = today.getTimeInMillis();
		Date date = new Date(stamp);
		if (stamp >= startOfToday) {
			return new SimpleDateFormat("HH:mm").format(date);
		} else if (stamp >= startOfToday - 24L * 60 * 60 * 1000) {
			return "昨天 " + new SimpleDateFormat("HH:mm").format(date);
		}
		return new SimpleDateFormat("MM-dd HH:mm").format(date);
	}
}
