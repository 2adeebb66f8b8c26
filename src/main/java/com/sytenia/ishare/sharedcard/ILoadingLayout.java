package com.sytenia.ishare.sharedcard;

/**
 * Contract for a loading layout: it takes state changes and pull progress, and reports its real
 * height.
 */
public interface ILoadingLayout {
	public enum State {
		// 无
		NONE,
		// 重置
		RESET,
		// 下拉刷新
		PULL_TO_REFRESH,
		// 释放刷新
		RELEASE_TO_REFRESH,
		// 刷新中
		REFRESHING,
		// 正在加载
		@Deprecated
		LOADING,
		// 无更多数据
		NO_MORE_DATA;
	}

	/**
	 * 当状态发生变改后回调的方法
	 *
	 * @param state
	 */
	public void setState(State state);

	/**
	 * 获取当前的状态
	 *
	 * @return
	 */
	public State getState();

	/**
	 * 当下拉过程中回调的方法
	 *
	 * @param scaleOfLayout
	 */
	public void onPull(float scaleOfLayout);

	/**
	 * 获取 Loading Layout 的真实高度
	 */
	public int getContentSize();
}
