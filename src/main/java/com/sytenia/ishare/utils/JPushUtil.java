/*
 * Keeps one shared instance that passes init and alias calls to JPushInterface, using the context
 * given to the latest getInstance call.
 */
package com.sytenia.ishare.utils;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

public class JPushUtil {
	private static JPushUtil instance;
	private Context mContext;

	public static JPushUtil getInstance(Context context) {
		if (instance == null) {
			instance = new JPushUtil();
		}
		instance.mContext = context;
		return instance;
	}

	public void init() {
		JPushInterface.init(mContext);
	}

	public void setAlias(String alias) {
		JPushInterface.setAlias(mContext, alias);
	}
}
