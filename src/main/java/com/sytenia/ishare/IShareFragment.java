package com.sytenia.ishare;

import android.app.Fragment;
import android.util.Log;

/**
 * Base of the app's fragments; init names the fragment in the log.
 */
public class IShareFragment extends Fragment {
	protected String fragmentTag;

	public void init(String tag) {
		fragmentTag = tag;
		Log.v(tag, "create view");
	}
}
