/*
 * Push payload that pairs an old order ID with a new one, plus the message time.
 */
package com.sytenia.ishare.model.Message;

/**
 * 对方再次求借、求租消息
 */

public class OppBorrowAgainMsg extends PushMessage {

    public int oldOrderId;
    public int newOrderId;
    /**
     * 消息时间
     */
    public String time;

}
