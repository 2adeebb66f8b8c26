package com.sytenia.ishare.utils;

import com.sytenia.ishare.Global;

public class DisplayUtil {
	/**
	 * dp to pixels at the screen density, rounded.
	 */
	public static int dip2px(float dpValue) {
		return (int) (dpValue * Global.mDensity + 0.5f);
	}
}
