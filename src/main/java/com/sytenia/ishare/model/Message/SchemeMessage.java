/*
 * Push payload that pairs display text with a scheme string.
 */
package com.sytenia.ishare.model.Message;

/**
 * 链接消息
 */
public class SchemeMessage extends PushMessage {
	public String text;
	public String scheme;
}
