package com.sytenia.ishare.constant;

public class CardConstances {
	/**
	 * The kind of card a chat or order is about, sent to the server as card_type.
	 */
	public enum CardClass {
		SHARECARD(1);

		int value;

		CardClass(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
}
