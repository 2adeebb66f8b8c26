/*
 * Holds two small view tweaks behind a lazily created singleton. One removes the pressed highlight
 * of list rows. The other turns off the overscroll glow and the fading at scrolled edges, and
 * fadeListViewEdgeColor forwards to it.
 */
package com.sytenia.ishare.utils;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class WidgetController {
	private static WidgetController instance;

	public static WidgetController getInstance() {
		// Created on the first request and reused afterwards; the class keeps no other state.
		if (instance == null) {
			instance = new WidgetController();
		}
		return instance;
	}

	public void removeListViewDefaultPressedBackground(AbsListView listView, Context context) {
		// Color 0 is fully transparent, so a selector is still set but pressed or focused rows
		// draw nothing.
		listView.setSelector(new ColorDrawable(0));
	}

	public void fadeListViewEdgeColor(ListView listView) {
		fadeViewEdage(listView);
	}

	/**
	 * No glow or fade at the scrolled edges.
	 */
	public void fadeViewEdage(View view) {
		view.setOverScrollMode(View.OVER_SCROLL_NEVER);
		view.setVerticalFadingEdgeEnabled(false);
	}
}
