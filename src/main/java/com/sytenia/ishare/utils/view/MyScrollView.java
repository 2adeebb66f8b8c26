package com.sytenia.ishare.utils.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A one-line ticker: line i of setLrcs shows from time i of setTimes on, and the lines start over
 * after the last one. changeCurrent may be called from any thread.
 */
public class MyScrollView extends TextView {
	private List<String> lrcs = new ArrayList<String>();
	private List<Long> times = new ArrayList<Long>();

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine(true);
	}

	public void setLrcs(List<String> lrcs) {
		this.lrcs = lrcs;
	}

	public void setTimes(List<Long> times) {
		this.times = times;
		changeCurrent(0);
	}

	public void changeCurrent(long time) {
		final List<String> lines = lrcs;
		final List<Long> starts = times;
		if (lines.isEmpty() || starts.size() != lines.size()) {
			return;
		}
		long last = starts.get(starts.size() - 1);
		long cycle = last + (starts.size() > 1 ? starts.get(1) - starts.get(0) : 1);
		long t = cycle > 0 ? time % cycle : 0;
		int index = 0;
		for (int i = 0; i < starts.size(); i++) {
			if (starts.get(i) <= t) {
				index = i;
			}
		}
		final String line = lines.get(index);
		post(new Runnable() {
			@Override
			public void run() {
				setText(line);
			}
		});
	}
}
