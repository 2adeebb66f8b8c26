package com.sytenia.ishare.utils;

import java.util.regex.Pattern;

public class CheckInfoValidity {
	private static CheckInfoValidity instance;

	public static CheckInfoValidity getInstance() {
		if (instance == null) {
			instance = new CheckInfoValidity();
		}
		return instance;
	}

	/**
	 * A mainland mobile number: 11 digits starting with 1.
	 */
	public boolean phonePatternMatch(String phone) {
		return phone != null && Pattern.matches("1\\d{10}", phone);
	}

	/**
	 * A non-negative whole or decimal number such as 12 or 12.5.
	 */
	public boolean isIntegerOrFloat(String text) {
		return text != null && Pattern.matches("\\d+(\\.\\d+)?", text);
	}
}
