/*
 * A vertical LinearLayout with two TextViews: the state line, whose text setState picks, and the
 * last-updated line below it. Being a header or a footer only changes the text for states the
 * switch does not name, such as RESET. getContentSize measures the view when it has not yet been
 * laid out. That lets PullToRefreshBase learn the header height in its constructor.
 */
package com.sytenia.ishare.sharedcard;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The header or footer of a pull-to-refresh list: one line that tells the state, and under the
 * header's the time of the last update.
 */
public class LoadingLayout extends LinearLayout implements ILoadingLayout {
	private final boolean isHeader;
	private final TextView stateTv;
	private final TextView updatedTv;
	private State state = State.NONE;

	public LoadingLayout(Context context, boolean isHeader) {
		super(context);
		this.isHeader = isHeader;
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		// 12dp of vertical padding in pixels; at density 2.0 that is 24 px. PullToRefreshBase
		// later replaces the top padding with its own offset and keeps the bottom.
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		setPadding(0, padding, 0, padding);
		stateTv = new TextView(context);
		updatedTv = new TextView(context);
		addView(stateTv);
		addView(updatedTv);
		// Sets the starting text and replaces the field's initial NONE with RESET.
		setState(State.RESET);
	}

	public void setLastUpdatedLabel(CharSequence label) {
		updatedTv.setText(label);
	}

	@Override
	public void setState(State state) {
		this.state = state;
		switch (state) {
			case PULL_TO_REFRESH:
				stateTv.setText("下拉可以刷新");
				break;
			case RELEASE_TO_REFRESH:
				stateTv.setText("松开后刷新");
				break;
			case REFRESHING:
			case LOADING:
				stateTv.setText("正在加载...");
				break;
			case NO_MORE_DATA:
				stateTv.setText("没有更多数据了");
				break;
			default:
				stateTv.setText(isHeader ? "下拉可以刷新" : "上拉加载更多");
		}
	}

	@Override
	public State getState() {
		return state;
	}

	@Override
	public void onPull(float scaleOfLayout) {
	}

	@Override
	public int getContentSize() {
		// Before layout the measured height is 0, so the view measures itself unconstrained to get
		// its natural height. Once a measurement exists, it is returned as is.
		if (getMeasuredHeight() == 0) {
			measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		}
		return getMeasuredHeight();
	}
}
