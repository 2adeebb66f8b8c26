/*
 * Routes incoming push messages by their type. A message that came from a tapped notification
 * opens the matching screen. A fresh one either becomes a JPush local notification or is handed to
 * registered DuePushUpdateView listeners. Callers take the shared instance, store the message with
 * setReceivedMessage and then call dispatch; the invoke helpers all read the stored message and
 * the type-keyed listener map. For chat, order and price pushes, the static card and user ids of
 * CardChatActivity decide whether the user is already looking at that conversation. Card-detail
 * links are fetched with an asynchronous HTTP request before their screen opens.
 */
package com.sytenia.ishare.chat;

import static com.sytenia.ishare.Global.userId;
import static com.sytenia.ishare.IShareContext.mContext;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.data.JPushLocalNotification;

import com.sytenia.ishare.Global;
import com.sytenia.ishare.IShareContext;
import com.sytenia.ishare.R;
import com.sytenia.ishare.http.HttpCode;
import com.sytenia.ishare.http.HttpDataResponse;
import com.sytenia.ishare.http.HttpTask;
import com.sytenia.ishare.model.CardItem;
import com.sytenia.ishare.model.Message.ChatMessage;
import com.sytenia.ishare.model.Message.IdentificationMessage;
import com.sytenia.ishare.model.Message.OFFLineMessage;
import com.sytenia.ishare.model.Message.OrderStatusChangeMessage;
import com.sytenia.ishare.model.Message.PriceUpdateMessage;
import com.sytenia.ishare.model.Message.PushMessage;
import com.sytenia.ishare.model.Message.PushMessage.PushType;
import com.sytenia.ishare.model.Message.SchemeMessage;
import com.sytenia.ishare.model.Message.WithDrawMessage;
import com.sytenia.ishare.sharedcard.AdWebViewActivity;
import com.sytenia.ishare.sharedcard.CardDetailActivity;
import com.sytenia.ishare.sharedcard.SchemeCardActivity;
import com.sytenia.ishare.usercenter.me.UserCreditActivity;
import com.sytenia.ishare.usercenter.me.WalletActivity;
import com.sytenia.ishare.utils.AdAppLinkParse;
import com.sytenia.ishare.utils.DeviceUtil;
import com.sytenia.ishare.utils.JsonObjectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one pending message at a time, so a second setReceivedMessage before dispatch replaces the
 * first.
 */
public class Dispatcher {

    private static Dispatcher mInstance;

    /**
     * The instance is created lazily on the first call, and later calls return that same object.
     */
    public static Dispatcher getInstance() {
        if (mInstance == null) {
            mInstance = new Dispatcher();
        }
        return mInstance;
    }

    public Dispatcher() {

    }

    /**
     * Stores the message to route and makes sure the listener map exists, so dispatch can read it.
     * It returns getInstance(), which is this object only when called on the shared instance.
     */
    public Dispatcher setReceivedMessage(PushMessage pushMessage) {
        if (updateViewHashMap == null) {
            updateViewHashMap = new HashMap<PushMessage.PushType, ArrayList<DuePushUpdateView>>();
        }

        receivedMessage = pushMessage;
        return getInstance();
    }

    /**
     * Registers a listener for one push type. A type's list is created on its first registration
     * and later views are appended, so a view added twice is called twice per message.
     */
    public void addToDispatcherUpdateViewMap(PushType type, DuePushUpdateView updateView) {

        if (updateViewHashMap == null) {
            updateViewHashMap = new HashMap<PushMessage.PushType, ArrayList<DuePushUpdateView>>();
        }

        if (!updateViewHashMap.containsKey(type)) {
            ArrayList<DuePushUpdateView> list = new ArrayList<DuePushUpdateView>();
            list.add(updateView);
            updateViewHashMap.put(type, list);
        } else {
            ArrayList<DuePushUpdateView> list = updateViewHashMap.get(type);
            list.add(updateView);
            updateViewHashMap.put(type, list);
        }

    }

    final int GET_ORDER_WHAT = 0x001;

    public static int notificationBuildId = 1;
    /**
     * Counter for local notification ids: each addLocationNotification uses the current value and
     * then increments it, so the ids go 1111, 1112 and so on.
     */
    public static int notificationId = 1111;

    /**
     * 接到的 push。
     */
    private PushMessage receivedMessage;

    /**
     * Listener lists keyed by push type; dispatch and the invoke helpers look up a type and call
     * updateView on each entry in insertion order.
     */
    public HashMap<PushType, ArrayList<DuePushUpdateView>> updateViewHashMap;

    private final String TAG = "CustomDispatcher";

    /**
     * receivedMessage 和 updateViewHashMap 要同时存在，才能进行正确的更新操作。
     */
    public void dispatch() {
        // 聊天
        if (receivedMessage.type == PushType.CHAT_CONTENT.getValue()) {

            // The cast matches the subtype to the type code; a message whose class disagrees with
            // its type throws ClassCastException here.
            ChatMessage chatMessage = (ChatMessage) receivedMessage;
            if (receivedMessage.fromNotification) {
                // 来自用户点击的notification
                Intent intent = new Intent(mContext, CardChatActivity.class);
                intent.putExtra("PARAMENTER_CARDID", chatMessage.card_id);
                intent.putExtra("PARAMETER_OPPOSITE_UID", chatMessage.from_userId);
                // NEW_TASK lets startActivity run from a context that is not an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            } else {

                // 如果在后台,则不更新ＵＩ
                if (!DeviceUtil.isAppForeGround()) {
                    // 增加notification
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    // In the background, the push is turned into a local notification whose extras
                    // carry the message fields, with server_id stored under chat_id.
                    map.put("type", chatMessage.type);
                    map.put("from_userName", chatMessage.from_userName);
                    map.put("time", chatMessage.time);
                    map.put("card_id", chatMessage.card_id);
                    map.put("chat_content", chatMessage.chat_content);
                    map.put("chat_content_type", chatMessage.chat_content_type);
                    map.put("chat_type", chatMessage.chat_type);
                    map.put("chat_id", chatMessage.server_id);
                    map.put("from_uid", chatMessage.from_userId);

                    addLocationNotification(map, chatMessage.notificationTitle, chatMessage.notificationContent);
                } else {
                    // 更新系列
                    invokeOrderChatViewUpdate(chatMessage);
                }

            }
        }
        // 用户信用状态变化
        else if (receivedMessage.type == PushType.USER_CREDIT_STATE_CHANGE.getValue()) {

            IdentificationMessage creditChangeMessage = (IdentificationMessage) receivedMessage;
            if (receivedMessage.fromNotification) {
                // 来自用户点击的notification
                Intent intent = new Intent(mContext, UserCreditActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            } else {
                // 增加notification
                HashMap<String, Object> map = new HashMap<String, Object>();
                // Credit changes skip the foreground check, so a fresh push always becomes a local
                // notification, with the credit value stored as check_credit.
                map.put("type", creditChangeMessage.type);
                map.put("check_credit", creditChangeMessage.credit);

                addLocationNotification(map, creditChangeMessage.notificationTitle,
                        creditChangeMessage.notificationContent);
            }
        }

        // 掉线
        else if (receivedMessage.type == PushType.OFF_LINE.getValue()) {
            // 这里需要判断是否已经，掉套线了

            OFFLineMessage offLineMessage = (OFFLineMessage) receivedMessage;
            // Listeners hear the offline push only when a local session key exists and differs
            // from the key in the message; a null local key or an equal key drops the push
            // silently.
            if (Global.key != null && !Global.key.equals(offLineMessage.serverRetKey)) {
                if (updateViewHashMap.get(PushType.OFF_LINE) != null) {
                    ArrayList<DuePushUpdateView> updateViewList = updateViewHashMap.get(PushType.OFF_LINE);
                    for (DuePushUpdateView updateView : updateViewList) {
                        updateView.updateView(receivedMessage);
                    }
                }
            }
        }

        // 订单状态改变。
        else if (receivedMessage.type == PushType.ORDER_STATE_CHANGE.getValue()) {

            OrderStatusChangeMessage orderStatusChangeMessage = (OrderStatusChangeMessage) receivedMessage;

            if (receivedMessage.fromNotification) {
                // 来自用户点击的notification
                Intent intent = new Intent(mContext, CardChatActivity.class);

                // 0 marks that no other party was found. Example: userId "7", borrowUid 7, lendUid
                // 9 gives 9, while a user matching neither id leaves 0 and no screen opens.
                int oppositeUid = 0;

                // userId is a string, so each numeric id is turned into text by concatenating it
                // with an empty string before comparing.
                if (userId.equals("" + orderStatusChangeMessage.borrowUid)) {
                    oppositeUid = orderStatusChangeMessage.lendUid;
                } else if (userId.equals("" + orderStatusChangeMessage.lendUid)) {
                    oppositeUid = orderStatusChangeMessage.borrowUid;
                }

                if (oppositeUid != 0) {
                    intent.putExtra("PARAMETER_OPPOSITE_UID", oppositeUid);
                    intent.putExtra("PARAMENTER_CARDID", orderStatusChangeMessage.cardId);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            } else {

                // 如果在后台,则不更新ＵＩ
                if (!DeviceUtil.isAppForeGround()) {
                    // 增加notification
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("type", orderStatusChangeMessage.type);
                    map.put("order_id", orderStatusChangeMessage.orderId);
                    map.put("time", orderStatusChangeMessage.time);
                    // The status enum is stored by its numeric value so the map can be serialized
                    // to JSON.
                    map.put("order_status", orderStatusChangeMessage.orderStatus.getValue());
                    map.put("card_id", orderStatusChangeMessage.cardId);
                    map.put("lend_uid", orderStatusChangeMessage.lendUid);
                    map.put("borrow_uid", orderStatusChangeMessage.borrowUid);

                    addLocationNotification(map, orderStatusChangeMessage.notificationTitle,
                            orderStatusChangeMessage.notificationContent);
                } else {
                    invokeOrderStatusViewUpdate(orderStatusChangeMessage);
                }
            }
        } else if (receivedMessage.type == PushType.CSA_CHAT_CONTENT.getValue()) {

            ChatMessage chatMessage = (ChatMessage) receivedMessage;

            if (receivedMessage.fromNotification) {
                // 来自用户点击的notification
                Intent intent = new Intent(mContext, CSAChatActivity.class);
                // Customer-service chat has no card or partner, so this intent carries no extras.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            } else {

                // 如果在后台,则不更新ＵＩ
                if (!DeviceUtil.isAppForeGround()) {
                    // 增加notification
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("type", chatMessage.type);
                    map.put("time", chatMessage.time);
                    map.put("chat_content", chatMessage.chat_content);
                    map.put("chat_content_type", chatMessage.chat_content_type);

                    addLocationNotification(map, chatMessage.notificationTitle, chatMessage.notificationContent);

                } else {
                    // The sender is fixed to the literal "kefu" before listeners see it. Here
                    // chatMessage and receivedMessage are one object, so invokeCSAViewUpdate
                    // passes this change on.
                    chatMessage.from_userId = "kefu";
                    invokeCSAViewUpdate(chatMessage);

                }
            }

        } else if (receivedMessage.type == PushType.ORDER_PRICE_CHANGE.getValue()) {
            PriceUpdateMessage priceUpdateMessage = (PriceUpdateMessage) receivedMessage;

            if (receivedMessage.fromNotification) {
                // 来自用户点击的notification
                Intent intent = new Intent(mContext, CardChatActivity.class);
                intent.putExtra("PARAMENTER_CARDID", priceUpdateMessage.cardId);

                int oppositeUid = 0;

                // Party resolution works as for order changes but checks lendUid first; both
                // orders give the same result unless lendUid and borrowUid are equal.
                if (userId.equals("" + priceUpdateMessage.lendUid)) {
                    oppositeUid = priceUpdateMessage.borrowUid;
                } else if (userId.equals("" + priceUpdateMessage.borrowUid)) {
                    oppositeUid = priceUpdateMessage.lendUid;
                }

                if (oppositeUid != 0) {
                    intent.putExtra("PARAMETER_OPPOSITE_UID", oppositeUid);
                    intent.putExtra("PARAMENTER_CARDID", priceUpdateMessage.cardId);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            } else {

                // 如果在后台,则不更新ＵＩ
                if (!DeviceUtil.isAppForeGround()) {

                    // A background price push becomes a notification with the new final amount
                    // stored under price.
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("type", priceUpdateMessage.type);
                    map.put("order_id", priceUpdateMessage.orderId);
                    map.put("price", priceUpdateMessage.newPayFinalMoney);
                    map.put("card_id", priceUpdateMessage.cardId);
                    map.put("lend_uid", priceUpdateMessage.lendUid);
                    map.put("borrow_uid", priceUpdateMessage.borrowUid);

                    addLocationNotification(map, priceUpdateMessage.notificationTitle,
                            priceUpdateMessage.notificationContent);
                } else {
                    invokePriceChangeUpdate(priceUpdateMessage);
                }
            }

        } else if (receivedMessage.type == PushType.WITHDRAW.getValue()) {
            // Withdraw pushes skip the foreground check, so a fresh one always becomes a
            // notification, and a tapped one opens the wallet.
            if (!receivedMessage.fromNotification) {
                WithDrawMessage msg = (WithDrawMessage) receivedMessage;
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("type", msg.type);
                map.put("time", msg.time);
                map.put("money", msg.money);
                addLocationNotification(map, msg.notificationTitle, msg.notificationContent);
            } else {
                // 来自用户点击的notification
                Intent intent = new Intent(mContext, WalletActivity.class);

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        }

        else if (receivedMessage.type == PushType.SCHEME.getValue()) {
            SchemeMessage msg = (SchemeMessage) receivedMessage;
            if (!receivedMessage.fromNotification) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("scheme", msg.scheme);
                map.put("text", msg.text);
                // Here type is stored as a string, unlike the integer used by the other message
                // kinds.
                map.put("type", msg.type + "");
                String title = msg.text;
                // The text is used as title when notificationTitle is null or empty;
                // "".equals(null) is false, so the null test still runs.
                if (!"".equals(msg.notificationTitle) && msg.notificationTitle != null) {
                    title = msg.notificationTitle;
                }
                addLocationNotification(map, title, msg.text);
            } else {
                // 来自用户点击的notification
                if (msg.scheme.contains("http")) {
                    Intent intent = new Intent(mContext, AdWebViewActivity.class);
                    intent.putExtra("LinkUri", msg.scheme);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
                else {
                    AdAppLinkParse parse = AdAppLinkParse.getInstance();
                    // Only the CARD_DETAIL and CARD_LIST results act; any other parse result
                    // leaves the tap without a screen.
                    AdAppLinkParse.LINK_TYPE type = parse.parseLink(msg.scheme);
                    if(type == AdAppLinkParse.LINK_TYPE.CARD_DETAIL){
                        // The detail screen takes a full CardItem, so it opens only after
                        // getCardDetail's request returns.
                        getCardDetail(parse.cardId);
                    }
                    else if(type == AdAppLinkParse.LINK_TYPE.CARD_LIST){
                        Intent intent = new Intent(mContext,SchemeCardActivity.class);
                        // The parsed list parameters are read from the shared parser right after
                        // parseLink filled them.
                        intent.putExtra(SchemeCardActivity.PARAMETER_SCHEME,parse.cardListParams);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    }
                }
                
            }
        }

    };

    /**
     * Called only while the app is in the foreground. Outside the chat for this card with the
     * other party, listeners are updated and a notification is posted too; inside it, only
     * listeners are updated, so the open chat shows the change without a notification.
     */
    private void invokePriceChangeUpdate(PriceUpdateMessage priceUpdateMessage) {
        if (!isChatingWithUser(priceUpdateMessage.cardId, priceUpdateMessage.lendUid, priceUpdateMessage.borrowUid)) {

            // /////////////// 回调更新订单价格变化
            if (updateViewHashMap.get(PushType.ORDER_PRICE_CHANGE) != null) {
                ArrayList<DuePushUpdateView> updateViewList = updateViewHashMap.get(PushType.ORDER_PRICE_CHANGE);
                for (DuePushUpdateView updateView : updateViewList) {
                    updateView.updateView(priceUpdateMessage);
                }
            }
            // 增加notification
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("type", priceUpdateMessage.type);
            map.put("order_id", priceUpdateMessage.orderId);
            map.put("price", priceUpdateMessage.newPayFinalMoney);
            map.put("card_id", priceUpdateMessage.cardId);
            map.put("lend_uid", priceUpdateMessage.lendUid);
            map.put("borrow_uid", priceUpdateMessage.borrowUid);

            addLocationNotification(map, priceUpdateMessage.notificationTitle, priceUpdateMessage.notificationContent);

        } else {
            if (updateViewHashMap.get(PushType.ORDER_PRICE_CHANGE) != null) {
                ArrayList<DuePushUpdateView> updateViewList = updateViewHashMap.get(PushType.ORDER_PRICE_CHANGE);
                for (DuePushUpdateView updateView : updateViewList) {
                    updateView.updateView(priceUpdateMessage);
                }
            }
        }

    };

    /**
     * Decides whether the open CardChatActivity shows this card with the other party of the order.
     * The other party is the borrower when the current user is the lender, else the lender.
     * Example: userId "5", lend 5, borrow 8, card 3 matches only when CardChatActivity.cardId is 3
     * and its oppositeUid is 8. A user who is neither party gets the lender as the other party.
     */
    public boolean isChatingWithUser(int cardId, int lenduid, int borrowUid) {
        int oppositeUid;
        if (userId.equals("" + lenduid)) {
            oppositeUid = borrowUid;
        } else {
            oppositeUid = lenduid;
        }
        if (CardChatActivity.cardId == cardId && (oppositeUid == CardChatActivity.oppositeUid)) {

            return true;
        }
        return false;
    }

    /**
     * In this chat form, the sender id string is compared with the open chat's other-party id
     * turned into text, together with the card id.
     */
    public boolean isChatingWithUser(int cardId, String from_userId) {
        if (CardChatActivity.cardId == cardId
                && ("" + CardChatActivity.oppositeUid).equals(from_userId)) {

            return true;
        }
        return false;
    }

    /**
     * Uses the same two-way split as invokePriceChangeUpdate, for status changes. Outside the
     * matching chat, listeners run and a notification is added; inside it, only listeners run.
     */
    public void invokeOrderStatusViewUpdate(OrderStatusChangeMessage orderStatusChangeMessage) {

        if (!isChatingWithUser(orderStatusChangeMessage.cardId, orderStatusChangeMessage.lendUid,
                orderStatusChangeMessage.borrowUid)) {

            // /////////////// 回调更新订单变化
            if (updateViewHashMap.get(PushType.ORDER_STATE_CHANGE) != null) {
                ArrayList<DuePushUpdateView> updateViewList = updateViewHashMap.get(PushType.ORDER_STATE_CHANGE);
                for (DuePushUpdateView updateView : updateViewList) {
                    updateView.updateView(orderStatusChangeMessage);
                }
            }
            // 增加notification
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("type", orderStatusChangeMessage.type);
            map.put("order_id", orderStatusChangeMessage.orderId);
            map.put("time", orderStatusChangeMessage.time);
            map.put("order_status", orderStatusChangeMessage.orderStatus.getValue());
            map.put("card_id", orderStatusChangeMessage.cardId);
            map.put("lend_uid", orderStatusChangeMessage.lendUid);
            map.put("borrow_uid", orderStatusChangeMessage.borrowUid);

            addLocationNotification(map, orderStatusChangeMessage.notificationTitle,
                    orderStatusChangeMessage.notificationContent);

        } else {
            if (updateViewHashMap.get(PushType.ORDER_STATE_CHANGE) != null) {
                ArrayList<DuePushUpdateView> updateViewList = updateViewHashMap.get(PushType.ORDER_STATE_CHANGE);
                for (DuePushUpdateView updateView : updateViewList) {
                    updateView.updateView(orderStatusChangeMessage);
                }
            }
        }
    };

    /**
     * Chat listeners receive the stored receivedMessage, which is the chatMessage passed in when
     * called from dispatch. Outside the matching conversation a notification is also added; unlike
     * the background one in dispatch, it carries no chat_type or chat_id.
     */
    public void invokeOrderChatViewUpdate(ChatMessage chatMessage) {

        if (!isChatingWithUser(chatMessage.card_id, chatMessage.from_userId)) {
            // /////////////// 回调更新聊天消息
            if (updateViewHashMap.get(PushType.CHAT_CONTENT) != null) {
                ArrayList<DuePushUpdateView> updateViewList = updateViewHashMap.get(PushType.CHAT_CONTENT);
                for (DuePushUpdateView updateView : updateViewList) {
                    updateView.updateView(receivedMessage);
                }
            }

            // 增加notification
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("type", chatMessage.type);
            map.put("from_userName", chatMessage.from_userName);
            map.put("time", chatMessage.time);
            map.put("card_id", chatMessage.card_id);
            map.put("chat_content", chatMessage.chat_content);
            map.put("chat_content_type", chatMessage.chat_content_type);
            map.put("from_uid", chatMessage.from_userId);

            addLocationNotification(map, chatMessage.notificationTitle, chatMessage.notificationContent);
        } else {
            // /////////////// 回调更新聊天消息
            Log.v(TAG, "arrive is chating");
            // Inside the conversation only the listeners are told, and this path expects a
            // CHAT_CONTENT list to be registered.
            ArrayList<DuePushUpdateView> updateViewList = updateViewHashMap.get(PushType.CHAT_CONTENT);
            for (DuePushUpdateView updateView : updateViewList) {
                updateView.updateView(receivedMessage);
            }
        }

    };

    /**
     * CSAChatActivity.isChatingCSA selects the path. Outside the customer-service chat, listeners
     * run and a notification with a fixed title shows the message text as its body; inside it,
     * only listeners run.
     */
    public void invokeCSAViewUpdate(ChatMessage chatMessage) {

        if (!CSAChatActivity.isChatingCSA) {

            // /////////////// 回调更新客服消息
            if (updateViewHashMap.get(PushType.CSA_CHAT_CONTENT) != null) {
                ArrayList<DuePushUpdateView> updateViewList = updateViewHashMap.get(PushType.CSA_CHAT_CONTENT);
                for (DuePushUpdateView updateView : updateViewList) {
                    updateView.updateView(receivedMessage);
                }
            }

            // 增加notification
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("type", chatMessage.type);
            map.put("time", chatMessage.time);
            map.put("chat_content", chatMessage.chat_content);
            map.put("chat_content_type", chatMessage.chat_content_type);

            addLocationNotification(map, "客服给您发来条消息", chatMessage.chat_content);
        } else {

            // /////////////// 回调更新客服消息
            if (updateViewHashMap.get(PushType.CSA_CHAT_CONTENT) != null) {
                ArrayList<DuePushUpdateView> updateViewList = updateViewHashMap.get(PushType.CSA_CHAT_CONTENT);

                for (DuePushUpdateView updateView : updateViewList) {

                    updateView.updateView(receivedMessage);
                }
            }
        }

    };

    /**
     * Builds a JPush local notification and hands it to JPush with the application context. The
     * builder id is fixed at 1 and each call takes the next notificationId, so every call gets a
     * distinct id. The extras map becomes a JSON object string, so its values must be types
     * JSONObject can hold.
     */
    public void addLocationNotification(HashMap extraMap, String notificationTitle, String notificationContent) {
        JPushLocalNotification ln = new JPushLocalNotification();
        // 依次设置了id，内容和标题这些属性
        ln.setBuilderId(1L);
        ln.setContent(notificationContent);
        ln.setTitle(notificationTitle);
        ln.setNotificationId(notificationId++);

        JSONObject jsonObject = new JSONObject(extraMap);

        ln.setExtras(jsonObject.toString());
        JPushInterface.addLocalNotification(mContext.getApplicationContext(), ln);
    }
    
    /**
     * Fetches one card asynchronously with its id and the user's current longitude and latitude,
     * then opens its detail screen from the response callback.
     */
    public void getCardDetail(int cardId) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("card_id", cardId + ""));
        nameValuePairs.add(new BasicNameValuePair("longitude", IShareContext.getInstance().getCurrentUserLocation().longitude + ""));
        nameValuePairs.add(new BasicNameValuePair("latitude", IShareContext.getInstance().getCurrentUserLocation().latitude + ""));
        HttpTask.startAsyncDataGetRequset("https://cards.example/card/Get_Card_Detail_C", nameValuePairs, new HttpDataResponse() {
            @Override
            public void onRecvOK(HttpRequestBase request, String response) {
                try {
                    JSONObject job = new JSONObject(response);
                    // Status 0 carries the card under data, and status 2 shows the not-logged-in
                    // toast; any other status does nothing visible.
                    int status = job.getInt("status");
                    if (status == 0) {
                        JSONObject data = job.getJSONObject("data");
                        CardItem cardItem = JsonObjectUtil.parseJsonObjectToCardItem(data);
                        Intent intent = new Intent(mContext, CardDetailActivity.class);
                        intent.putExtra("PARAMETER_CARD_ITEM", cardItem);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    } else if (status == 2) {
                        Toast.makeText(mContext, mContext.getString(R.string.not_login), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A malformed response is only printed, so the tap ends with no screen and no
                    // message.
                    e.printStackTrace();
                }
            }

            @Override
            public void onRecvError(HttpRequestBase request, HttpCode errcode) {
                // Any transport error shows the generic unknown-error toast.
                Toast.makeText(mContext, mContext.getString(R.string.unknown_error), Toast.LENGTH_SHORT).show();
            }

            // Cancellation and download progress are ignored.
            @Override
            public void onRecvCancelled(HttpRequestBase request) {
          
            }

            @Override
            public void onReceiving(HttpRequestBase request, int contentLength, int recvLength) {
             
            }
        });

    }

}
