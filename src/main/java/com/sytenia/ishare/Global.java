/*
 * Static process-wide state (city id, context, screen metrics, user id and key, an int-array
 * stack), plus a helper that posts runnables to the Handler created when this class loads.
 */
package com.sytenia.ishare;

import android.content.Context;
import android.os.Handler;

import java.util.Stack;

public class Global {
	public static int cityId = 1;//城市ID
	public static Context mContext;
	public static int screenHeight;
	public static int  screenWidth;
	public static float mDensity;
	
	public static String userId;
	public static String key;
	public static Stack<int[]> chatInfoStack;


	public static Handler mMainThreadHandler = new Handler();

	public static void RunOnUiThread(Runnable r) {
		mMainThreadHandler.post(r);
	}
}
