/*
 * Push payload with the amount, kept as a string, and its time.
 */
package com.sytenia.ishare.model.Message;

/**
 * 到账消息
 */
public class WithDrawMessage extends PushMessage {
    public String money;
    public String time;
}
