/*
 * Push payload for an order state change: the new Dynamic.OrderStatus, with the order, card, both
 * users and the time.
 */
package com.sytenia.ishare.model.Message;

import com.sytenia.ishare.model.Dynamic;

public class OrderStatusChangeMessage extends PushMessage {
	public Dynamic.OrderStatus orderStatus;
	public int orderId;
	public int cardId;
	public int borrowUid;
	public int lendUid;
	public String time;
}
