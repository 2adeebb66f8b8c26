package com.sytenia.ishare.utils.orderutil;

/**
 * Told when an order operation changed the order, so the screen redraws its order state.
 */
public interface IOrderUpdateCallback {
	void afterOrderOperateCallback();
}
