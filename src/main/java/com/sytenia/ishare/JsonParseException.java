/*
 * Checked exception, built with or without a detail message.
 */
package com.sytenia.ishare;

public class JsonParseException extends Exception {

	public JsonParseException(){
		super();
	}

	public JsonParseException(String detailMessage) {
		super(detailMessage);
	}
}
