package com.sytenia.ishare.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	public static String getCurrentTime(String format) {
		return new SimpleDateFormat(format).format(new Date());
	}

	/**
	 * Milliseconds of the date text in the format; 0 when it does not parse.
	 */
	public static Long date2TimeStamp(String date, String format) {
		try {
			return new SimpleDateFormat(format).parse(date).getTime();
		} catch (ParseException | NullPointerException e) {
			return 0L;
		}
	}
}
