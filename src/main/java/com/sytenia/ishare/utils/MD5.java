/*
 * Hashes text with the platform MessageDigest and writes the 16 digest bytes as 32 lower-case hex
 * digits.
 */
package com.sytenia.ishare.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	/**
	 * Lower-case hex MD5 of the UTF-8 bytes; "" gives d41d8cd98f00b204e9800998ecf8427e.
	 */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// b & 0xFF reads the byte as unsigned, so -1 becomes 255 and prints "ff"; %02x
				// pads, so 10 prints "0a".
				hex.append(String.format("%02x", b & 0xFF));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			// Every Java platform must support MD5 and UTF-8, so these checked exceptions are
			// rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}
}
