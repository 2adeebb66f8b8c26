/*
 * Runs once per process before any activity, so the statics it fills are ready for every screen:
 * instance, mContext, and the Global fields for user id, key, chat stack, screen size and density.
 * The user id and key are read from SPManager, and a missing id becomes the visitor id "0".
 * Screens pass themselves to createActionbar to set up their bar, and call getCurrentUserLocation
 * to read the stored location.
 */
package com.sytenia.ishare;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.sytenia.ishare.model.DeviceInfo;
import com.sytenia.ishare.model.UserLocation;
import com.sytenia.ishare.utils.DeviceUtil;
import com.sytenia.ishare.utils.JPushUtil;

import java.util.Stack;

/**
 * The application: sets the shared contexts and the signed-in user (visitor "0" when none is
 * stored) before any screen starts.
 */
public class IShareContext extends Application {
	public static Context mContext;
	private static IShareContext instance;

	/**
	 * Null until onCreate has run; after that it is the Application object the platform created
	 * for this process.
	 */
	public static IShareContext getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		mContext = this;
		Global.mContext = this;
		DeviceUtil.writeVersionCode();
		DeviceInfo.writeDeviceInfo();
		String userId = SPManager.getInstance().getUserId();
		// A missing stored id falls back to "0", so Global.userId is not null after this line;
		// HttpTask sends it as uid and DynamicAdapter compares against it.
		Global.userId = userId == null ? "0" : userId;
		Global.key = SPManager.getInstance().getUserKey();
		Global.chatInfoStack = new Stack<int[]>();
		Global.screenWidth = DeviceUtil.getScreenWidth(this);
		Global.screenHeight = DeviceUtil.getScreenHeight(this);
		Global.mDensity = getResources().getDisplayMetrics().density;
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		JPushUtil.getInstance(this).init();
	}

	/**
	 * Shows the activity's action bar with the title, and the back arrow when showBack is set.
	 */
	public void createActionbar(Activity activity, boolean showBack, String title) {
		ActionBar actionBar = activity.getActionBar();
		// getActionBar returns null when the activity's theme has no action bar, and both settings
		// are then skipped.
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(showBack);
			actionBar.setTitle(title);
		}
	}

	public UserLocation getCurrentUserLocation() {
		return SPManager.getInstance().getUserLocation();
	}
}
