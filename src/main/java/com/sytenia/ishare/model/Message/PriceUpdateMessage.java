/*
 * Push payload that reports a new final payment amount for an order, with its card, both users and
 * the time.
 */
package com.sytenia.ishare.model.Message;

public class PriceUpdateMessage extends PushMessage {
    public int borrowUid;
    public int lendUid;
    public int cardId;
    public int orderId;
    public String time;
    public double newPayFinalMoney;
}
