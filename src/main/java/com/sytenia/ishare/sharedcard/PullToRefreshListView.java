/*
 * Extends the pull-to-refresh base with a ListView that also loads more when it reaches the
 * bottom. createRefreshableView builds the list, adds a footer LoadingLayout and registers this
 * object as the list's scroll listener. When scrolling settles with the footer on screen,
 * onScrollStateChanged sets the footer to REFRESHING and calls the listener's onPullUpToRefresh.
 * The footer's state acts as the lock between calls: onPullUpRefreshComplete returns it to RESET,
 * and setHasMoreData switches it between RESET and NO_MORE_DATA while mHasMoreData blocks further
 * loads.
 */
package com.sytenia.ishare.sharedcard;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

/**
 * A pull-to-refresh ListView that can also load more when scrolled to its last item; the footer
 * tells whether more is loading or there is no more data.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> implements AbsListView.OnScrollListener {
	private LoadingLayout mFooterLayout;
	private boolean mHasMoreData = true;

	public PullToRefreshListView(Context context) {
		super(context);
	}

	@Override
	protected ListView createRefreshableView(Context context) {
		ListView listView = new ListView(context);
		mFooterLayout = new LoadingLayout(context, false);
		// Once a footer is added, getAdapter returns a HeaderViewListAdapter wrapping the set
		// adapter, which isLastItemVisible casts to; the footer is also counted in getCount.
		listView.addFooterView(mFooterLayout, null, false);
		listView.setOnScrollListener(this);
		return listView;
	}

	@Override
	protected boolean isReadyForPullDown() {
		ListView listView = mRefreshableView;
		// A pull down may start on an empty list, or when position 0 is shown and the first
		// child's top is not above the list's top.
		return listView.getCount() == 0 || (listView.getFirstVisiblePosition() == 0
				&& (listView.getChildCount() == 0 || listView.getChildAt(0).getTop() >= listView.getTop()));
	}

	/**
	 * Answers for the data the adapter holds now: a list not yet told of new data is laid out
	 * with it first.
	 */
	public boolean isLastItemVisible() {
		ListView listView = mRefreshableView;
		// The ListView's own count changes only on layout, but the adapter's count changes at
		// once; when they differ, the wrapped adapter is notified and the list is measured and
		// laid out at its current size so getLastVisiblePosition matches the current data.
		if (listView.getCount() != listView.getAdapter().getCount()) {
			((BaseAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
			listView.measure(MeasureSpec.makeMeasureSpec(listView.getWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(listView.getHeight(), MeasureSpec.EXACTLY));
			listView.layout(listView.getLeft(), listView.getTop(), listView.getRight(), listView.getBottom());
		}
		// The last position is the footer's, because it is counted: 10 rows give getCount 11, so
		// this is true once position 10, the footer, is on screen.
		return listView.getCount() == 0 || listView.getLastVisiblePosition() >= listView.getCount() - 1;
	}

	@Override
	public void setScrollLoadEnabled(boolean enabled) {
		super.setScrollLoadEnabled(enabled);
		// With scroll loading off the footer is GONE, so it takes no space.
		mFooterLayout.setVisibility(enabled ? VISIBLE : GONE);
	}

	public void setHasMoreData(boolean hasMoreData) {
		mHasMoreData = hasMoreData;
		// False also stops onScrollStateChanged from starting another load until this is called
		// with true.
		mFooterLayout.setState(hasMoreData ? ILoadingLayout.State.RESET : ILoadingLayout.State.NO_MORE_DATA);
	}

	public void showFooter() {
		mFooterLayout.setVisibility(VISIBLE);
	}

	public void hideFooter() {
		mFooterLayout.setVisibility(GONE);
	}

	@Override
	public void onPullUpRefreshComplete() {
		// Only a running load is ended, so a NO_MORE_DATA set while it ran is kept.
		if (mFooterLayout.getState() == ILoadingLayout.State.REFRESHING) {
			mFooterLayout.setState(ILoadingLayout.State.RESET);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Runs only when a scroll comes to rest; the REFRESHING check keeps a second request from
		// starting while one is still running.
		if (scrollState == SCROLL_STATE_IDLE && mScrollLoadEnabled && mHasMoreData && isLastItemVisible()
				&& mFooterLayout.getState() != ILoadingLayout.State.REFRESHING && mRefreshListener != null) {
			// The state is set before the listener is called, so scroll events raised during that
			// call see REFRESHING and do not fire again.
			mFooterLayout.setState(ILoadingLayout.State.REFRESHING);
			mRefreshListener.onPullUpToRefresh(this);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
