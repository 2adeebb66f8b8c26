/*
 * The constructor stacks a header LoadingLayout above the view from createRefreshableView, then
 * measures the header to hide it. onInterceptTouchEvent takes over a downward move only when
 * refresh is enabled, no refresh is running and isReadyForPullDown agrees. onTouchEvent then
 * reveals the header by half the finger travel and updates its label. Releasing past the header
 * height calls startRefreshing, which pins the header open and calls onPullDownToRefresh. The
 * owner must call onPullDownRefreshComplete to hide it again.
 */
package com.sytenia.ishare.sharedcard;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A view with a header that a downward pull past its height turns into a refresh. The header is
 * hidden above the content by a negative top padding, which the pull reduces.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	protected final T mRefreshableView;
	protected final LoadingLayout mHeaderLayout;
	protected OnRefreshListener<T> mRefreshListener;
	protected boolean mPullRefreshEnabled = true;
	protected boolean mPullLoadEnabled = false;
	protected boolean mScrollLoadEnabled = false;
	/**
	 * -1 until the first ACTION_DOWN; each move is measured from the y of the last down event.
	 */
	private float mLastY = -1;
	private int mHeaderHeight;

	public PullToRefreshBase(Context context) {
		super(context);
		setOrientation(VERTICAL);
		mHeaderLayout = new LoadingLayout(context, true);
		// Called from this constructor before the subclass's own field initializers run, so
		// createRefreshableView must not rely on them.
		mRefreshableView = createRefreshableView(context);
		addView(mHeaderLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Measured here because no layout has happened yet; getContentSize measures on demand.
		mHeaderHeight = mHeaderLayout.getContentSize();
		setHeaderOffset(-mHeaderHeight);
	}

	protected abstract T createRefreshableView(Context context);

	protected abstract boolean isReadyForPullDown();

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> refreshListener) {
		mRefreshListener = refreshListener;
	}

	public void setPullRefreshEnabled(boolean enabled) {
		mPullRefreshEnabled = enabled;
	}

	public void setPullLoadEnabled(boolean enabled) {
		mPullLoadEnabled = enabled;
	}

	public void setScrollLoadEnabled(boolean enabled) {
		mScrollLoadEnabled = enabled;
	}

	public boolean isPullRefreshing() {
		return mHeaderLayout.getState() == ILoadingLayout.State.REFRESHING;
	}

	public void setLastUpdatedLabel(CharSequence label) {
		mHeaderLayout.setLastUpdatedLabel(label);
	}

	/**
	 * Starts a refresh as if the user had pulled, after delayMillis.
	 */
	public void doPullRefreshing(boolean smoothScroll, long delayMillis) {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				startRefreshing();
			}
		}, delayMillis);
	}

	public void onPullDownRefreshComplete() {
		mHeaderLayout.setState(ILoadingLayout.State.RESET);
		setHeaderOffset(-mHeaderHeight);
	}

	public void onPullUpRefreshComplete() {
	}

	private void startRefreshing() {
		// A second start during a refresh is ignored, so the listener is called once per refresh.
		if (isPullRefreshing()) {
			return;
		}
		mHeaderLayout.setState(ILoadingLayout.State.REFRESHING);
		// Offset 0 shows the whole header while the listener works.
		setHeaderOffset(0);
		if (mRefreshListener != null) {
			mRefreshListener.onPullDownToRefresh(this);
		}
	}

	private void setHeaderOffset(int offset) {
		mHeaderLayout.setPadding(0, offset, 0, mHeaderLayout.getPaddingBottom());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mLastY = ev.getY();
			return false;
		}
		// True only for a downward move with the content at its start, for example y going from
		// 100 to 130. Taps, upward moves and moves during a refresh stay with the child view.
		return ev.getAction() == MotionEvent.ACTION_MOVE && mPullRefreshEnabled && !isPullRefreshing()
				&& ev.getY() - mLastY > 0 && isReadyForPullDown();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastY = ev.getY();
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!mPullRefreshEnabled || isPullRefreshing()) {
					return false;
				}
				// Half the finger travel, floored at 0. A 200 px drag moves the header 100 px;
				// with a 48 px header that is past its height, so the label becomes
				// release-to-refresh.
				int pulled = (int) Math.max(0, (ev.getY() - mLastY) / 2);
				setHeaderOffset(pulled - mHeaderHeight);
				mHeaderLayout.setState(pulled > mHeaderHeight ? ILoadingLayout.State.RELEASE_TO_REFRESH
						: ILoadingLayout.State.PULL_TO_REFRESH);
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Released past the height, a refresh starts; released short, the header hides
				// again. During a refresh neither branch runs, so the header stays open.
				if (mHeaderLayout.getState() == ILoadingLayout.State.RELEASE_TO_REFRESH) {
					startRefreshing();
				} else if (!isPullRefreshing()) {
					onPullDownRefreshComplete();
				}
				return true;
		}
		return false;
	}
}
