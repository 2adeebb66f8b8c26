package com.sytenia.ishare.utils;

import android.net.Uri;

/**
 * Reads the app's own links: ishare://card_detail?card_id=12 opens a card (cardId), and
 * ishare://card_list?a=1&b=2 a card list whose query (cardListParams) goes to the server as it is.
 * Any other link gives null.
 */
public class AdAppLinkParse {
	public enum LINK_TYPE {
		CARD_DETAIL, CARD_LIST
	}

	private static AdAppLinkParse instance;
	public int cardId;
	public String cardListParams;

	public static AdAppLinkParse getInstance() {
		if (instance == null) {
			instance = new AdAppLinkParse();
		}
		return instance;
	}

	public LINK_TYPE parseLink(String link) {
		Uri uri = Uri.parse(link);
		if (!"ishare".equals(uri.getScheme())) {
			return null;
		}
		if ("card_detail".equals(uri.getHost())) {
			try {
				cardId = Integer.parseInt(uri.getQueryParameter("card_id"));
			} catch (NumberFormatException e) {
				return null;
			}
			return LINK_TYPE.CARD_DETAIL;
		} else if ("card_list".equals(uri.getHost())) {
			cardListParams = uri.getEncodedQuery() == null ? "" : uri.getEncodedQuery();
			return LINK_TYPE.CARD_LIST;
		}
		return null;
	}
}
