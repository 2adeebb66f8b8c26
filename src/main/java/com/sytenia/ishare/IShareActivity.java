package com.sytenia.ishare;

import android.app.Activity;

/**
 * Base of the app's screens; isActivityVisible tells whether the screen is in front.
 */
public class IShareActivity extends Activity {
	protected boolean isActivityVisible;

	@Override
	protected void onResume() {
		super.onResume();
		isActivityVisible = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isActivityVisible = false;
	}
}
