/*
 * Provides static parsers, each building a fresh model and copying keys one at a time. Text fields
 * go through string, whose fallback is chosen per field: null for ids, phones and avatars, and ""
 * for display text. Numbers use optInt, or optDouble with a default. getAndWriteDynamicDetail
 * builds a detail from nested objects with parseJsonToUser and parseJsonObjectToCardItem.
 */
package com.sytenia.ishare.utils;

import com.sytenia.ishare.constant.CardConstances;
import com.sytenia.ishare.model.Bill;
import com.sytenia.ishare.model.CardItem;
import com.sytenia.ishare.model.Coupon;
import com.sytenia.ishare.model.Dynamic;
import com.sytenia.ishare.model.DynamicDetail;
import com.sytenia.ishare.model.Message.ChatMessage;
import com.sytenia.ishare.model.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;

/**
 * Turns the server's JSON into the app's models. A key that is absent, null or "" leaves the
 * field at its default.
 */
public class JsonObjectUtil {

	/**
	 * A null object gives false. optString returns the text of a non-string value, so a number
	 * counts as present; {"a":null} fails the isNull check.
	 */
	public static boolean isNotEmptyValue(String key, JSONObject jsonObject) {
		return jsonObject != null && jsonObject.has(key) && !jsonObject.isNull(key)
				&& !"".equals(jsonObject.optString(key));
	}

	private static String string(JSONObject json, String key, String fallback) {
		return isNotEmptyValue(key, json) ? json.optString(key) : fallback;
	}

	/**
	 * Reads the keys that the chat records and the chat notifications' extras share.
	 */
	public static ChatMessage parseJsonToChatMsg(JSONObject json) {
		ChatMessage chatMessage = new ChatMessage();
		// optInt gives 0 when the key is missing or not numeric.
		chatMessage.server_id = json.optInt("chat_id");
		chatMessage.card_id = json.optInt("card_id");
		chatMessage.from_userId = string(json, "from_uid", null);
		chatMessage.to_userId = string(json, "to_uid", null);
		// The message's user is the sender.
		chatMessage.userId = chatMessage.from_userId;
		chatMessage.from_userName = string(json, "from_userName", null);
		chatMessage.chat_content = string(json, "chat_content", null);
		// An absent content type means text, and an absent type means 1.
		chatMessage.chat_content_type = json.optInt("chat_content_type", ChatMessage.ChatContentType.TEXT.getValue());
		chatMessage.chat_type = json.optInt("chat_type");
		chatMessage.time = string(json, "time", null);
		chatMessage.type = json.optInt("type", 1);
		// Every message parsed here is marked as a shared card.
		chatMessage.cardClass = CardConstances.CardClass.SHARECARD;
		return chatMessage;
	}

	public static Dynamic parseJsonToDynamic(JSONObject json) {
		Dynamic dynamic = new Dynamic();
		dynamic.content = string(json, "content", "");
		dynamic.contentType = json.optInt("content_type");
		dynamic.chatId = json.optInt("chat_id");
		dynamic.lendUid = json.optInt("lend_uid");
		dynamic.lendNickName = string(json, "lend_nickname", null);
		dynamic.lendAvatar = string(json, "lend_avatar", null);
		// Credit flags are true only for an explicit 1.
		dynamic.lendCredit = json.optInt("lend_credit") == 1;
		dynamic.borrowUid = json.optInt("borrow_uid");
		dynamic.borrowNickName = string(json, "borrow_nickname", null);
		dynamic.borrowAvatar = string(json, "borrow_avatar", null);
		dynamic.borrowCredit = json.optInt("borrow_credit") == 1;
		dynamic.cardId = json.optInt("card_id");
		dynamic.shopName = string(json, "shop_name", "");
		dynamic.discount = json.optDouble("discount", 0);
		dynamic.shopDistance = json.optDouble("shop_distance", 0);
		dynamic.time = string(json, "time", "");
		dynamic.unReadCount = json.optInt("unread");
		dynamic.orderId = json.optInt("order_id");
		dynamic.orderStatus = json.optInt("order_status");
		return dynamic;
	}

	/**
	 * JSONException can come only from imgs.getString and is passed on to the caller.
	 */
	public static CardItem parseJsonObjectToCardItem(JSONObject json) throws JSONException {
		CardItem cardItem = new CardItem();
		cardItem.id = json.optInt("card_id");
		cardItem.ownerId = string(json, "owner_id", "");
		cardItem.shopName = string(json, "shop_name", "");
		cardItem.shopLocation = string(json, "shop_location", "");
		cardItem.discount = json.optDouble("discount", 0);
		cardItem.status = json.optInt("status");
		cardItem.wareType = json.optInt("ware_type");
		cardItem.primePrice = string(json, "prime_price", "");
		cardItem.discountPrice = string(json, "discount_price", "");
		cardItem.description = string(json, "description", "");
		JSONArray imgs = json.optJSONArray("card_imgs");
		// With no images, or an empty array, cardImgs keeps the model's default.
		if (imgs != null && imgs.length() > 0) {
			cardItem.cardImgs = new String[imgs.length()];
			for (int i = 0; i < imgs.length(); i++) {
				cardItem.cardImgs[i] = imgs.getString(i);
			}
		}
		return cardItem;
	}

	public static User parseJsonToUser(JSONObject json) {
		User user = new User();
		user.userId = string(json, "uid", null);
		// "" rather than null, so callers can test the name with equals and fall back to the
		// phone.
		user.userName = string(json, "nickname", "");
		user.avatar = string(json, "avatar", null);
		user.gender = string(json, "gender", "");
		user.userPhone = string(json, "phone", null);
		return user;
	}

	public static DynamicDetail parseJsonToDynamicDetail(JSONObject json) throws JSONException {
		DynamicDetail dynamicDetail = new DynamicDetail();
		getAndWriteDynamicDetail(dynamicDetail, json);
		return dynamicDetail;
	}

	/**
	 * Writes the order, both users and the card of the detail JSON into dynamicDetail.
	 */
	public static void getAndWriteDynamicDetail(DynamicDetail dynamicDetail, JSONObject json) throws JSONException {
		dynamicDetail.orderId = json.optInt("order_id");
		dynamicDetail.orderStatus = json.optInt("order_status");
		// -1 when absent, which keeps a missing amount apart from a payment of 0.
		dynamicDetail.finalPayMoney = json.optDouble("pay", -1);
		dynamicDetail.cardClass = CardConstances.CardClass.SHARECARD;
		// getJSONObject throws when a nested object is missing, leaving dynamicDetail with the
		// order fields already written.
		dynamicDetail.borrowUser = parseJsonToUser(json.getJSONObject("borrow_user"));
		dynamicDetail.lendUser = parseJsonToUser(json.getJSONObject("lend_user"));
		dynamicDetail.cardItem = parseJsonObjectToCardItem(json.getJSONObject("card"));
	}

	public static Bill parseJsonToBill(JSONObject json) {
		Bill bill = new Bill();
		bill.orderId = json.optInt("order_id");
		// Shop is an inner class of Bill, so it is created through the bill instance.
		bill.billShop = bill.new Shop();
		bill.billShop.shopName = string(json, "shop_name", "");
		bill.billShop.addr = string(json, "shop_addr", "");
		bill.tradeTime = string(json, "time", "");
		bill.tradeUserName = string(json, "trade_user_name", "");
		// The money is read as text straight into a BigDecimal, with "0" when absent; text that is
		// not a number throws NumberFormatException.
		bill.tradeMoney = new BigDecimal(string(json, "money", "0"));
		bill.status = json.optInt("status");
		bill.type = json.optInt("type");
		bill.couponPayMoney = json.optDouble("coupon_pay", 0);
		bill.walletPayMoney = json.optDouble("wallet_pay", 0);
		bill.wechatPayMoney = json.optDouble("wechat_pay", 0);
		return bill;
	}

	public static Coupon parseJsonToCoupon(JSONObject json) {
		Coupon coupon = new Coupon();
		coupon.id = json.optInt("id");
		coupon.title = string(json, "title", "");
		coupon.type = json.optInt("type");
		coupon.consume = json.optDouble("consume", 0);
		coupon.preferential = json.optDouble("preferential", 0);
		coupon.discount = json.optDouble("discount", 0);
		coupon.beginDataTime = string(json, "begin_time", "");
		coupon.expireTime = string(json, "expire_time", "");
		coupon.getDataTime = string(json, "get_time", "");
		coupon.cardId = json.optInt("card_id");
		// Expired only for an explicit 1.
		coupon.isExpired = json.optInt("is_expired") == 1;
		coupon.status = json.optInt("status");
		return coupon;
	}
}
