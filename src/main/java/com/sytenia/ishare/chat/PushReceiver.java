/*
 * Receives JPush broadcasts and turns custom messages and tapped notifications into typed
 * PushMessage subclasses, which are handed to
 * Dispatcher.getInstance().setReceivedMessage(...).dispatch(). onReceive branches on the intent
 * action. Custom messages go through createSpecificMessage, which reads the "type" field of the
 * extra JSON and fills the message through the build helpers. Opened notifications are parsed
 * inline from flat fields, and wrapped under "data" where a helper expects that shape.
 * isAppForeGround is written when a notification arrives and read when a notification without a
 * type is opened, and decides whether MainActivity is started; exceptions are logged and
 * swallowed.
 */
package com.sytenia.ishare.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.sytenia.ishare.Global;
import com.sytenia.ishare.IShareContext;
import com.sytenia.ishare.main.MainActivity;
import com.sytenia.ishare.model.Dynamic;
import com.sytenia.ishare.model.Message.ChatMessage;
import com.sytenia.ishare.model.Message.IdentificationMessage;
import com.sytenia.ishare.model.Message.OFFLineMessage;
import com.sytenia.ishare.model.Message.OrderStatusChangeMessage;
import com.sytenia.ishare.model.Message.PriceUpdateMessage;
import com.sytenia.ishare.model.Message.PushMessage;
import com.sytenia.ishare.model.Message.SchemeMessage;
import com.sytenia.ishare.model.Message.WithDrawMessage;
import com.sytenia.ishare.utils.DeviceUtil;
import com.sytenia.ishare.utils.JsonObjectUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {
    private final static String TAG = "PushReceiver";
    /**
     * Snapshot of DeviceUtil.isAppForeGround() taken when a notification arrives, false until
     * then. Only the opened-notification branch reads it, and only when the tapped extra carries
     * no usable type.
     */
    private boolean isAppForeGround = false;

    /**
     * Compares intent.getAction() against each JPush action constant in turn; unmatched actions
     * are only logged. The outer catch of Exception means a null extras bundle, a missing key or a
     * failed cast ends handling with only a stack trace.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            // getExtras can return null; the first dereference below then throws
            // NullPointerException, which the outer catch absorbs.
            Bundle bundle = intent.getExtras();
            // The registration id is only logged here; nothing in this class stores it.
            if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
                String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
                Log.d(TAG, "[MyReceiver] 接收Registration Id : " + regId);

            } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
                // Custom messages are parsed with isOpenNewActivity false, which
                // createSpecificMessage copies into fromNotification on the resulting message.
                Log.v(TAG, "custom message : " + bundle.getString(JPushInterface.EXTRA_EXTRA));
                PushMessage pushMessage = createSpecificMessage(bundle,false);
                // createSpecificMessage returns null when the extra is missing, lacks a type,
                // names an unhandled type, or fails to parse before a message is created; nothing
                // is dispatched then.
                if (pushMessage != null) {
                    Dispatcher.getInstance().setReceivedMessage(pushMessage).dispatch();
                }
            } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
                Log.d(TAG, "[MyReceiver] 接收到推送下来的通知");
                int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
                Log.d(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);
                // Records foreground state at arrival time, so that a later tap on an untyped
                // notification can decide whether to bring up MainActivity.
                isAppForeGround = DeviceUtil.isAppForeGround();
            } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
                Log.d(TAG, "[MyReceiver] 用户点击打开了通知");
                try {
                    // The tapped notification's extra keeps its fields at the top level (type,
                    // time, chat_content and so on), unlike the custom-message shape, so each
                    // branch below reads jsonObject directly. A malformed extra throws
                    // JSONException, caught at the end of this block.
                    String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
                    JSONObject jsonObject = new JSONObject(extra);
                    // When type is absent or empty, control falls to the else branch, which may
                    // launch MainActivity instead of dispatching anything.
                    if (JsonObjectUtil.isNotEmptyValue("type",jsonObject)){
                        int msgType = jsonObject.getInt("type");
                        // CHAT_CONTENT parsing is left wholly to
                        // JsonObjectUtil.parseJsonToChatMsg. The two flags are assigned after it
                        // returns, so they override whatever the parser put there.
                        if (msgType == PushMessage.PushType.CHAT_CONTENT.getValue()) {
                            ChatMessage chatMessage = JsonObjectUtil.parseJsonToChatMsg(jsonObject);
                            chatMessage.fromNotification = true;
                            chatMessage.type = msgType;
                            Dispatcher.getInstance().setReceivedMessage(chatMessage).dispatch();
                        } else if (msgType == PushMessage.PushType.CSA_CHAT_CONTENT.getValue()) {
                            // CSA chat taps are built by hand from only time, chat_content and
                            // chat_content_type; sender, card and notification text fields stay at
                            // their defaults.
                            ChatMessage chatMessage = new ChatMessage();
                            chatMessage.fromNotification = true;
                            chatMessage.type = msgType;
                            if (JsonObjectUtil.isNotEmptyValue("time", jsonObject)) {
                                chatMessage.time = jsonObject.getString("time");
                            }
                            if (JsonObjectUtil.isNotEmptyValue("chat_content", jsonObject)) {
                                chatMessage.chat_content = jsonObject.getString("chat_content");
                            }
                            if (JsonObjectUtil.isNotEmptyValue("chat_content_type", jsonObject)) {
                                chatMessage.chat_content_type = jsonObject.getInt("chat_content_type");
                            }
                            Dispatcher.getInstance().setReceivedMessage(chatMessage).dispatch();
                        } else if (msgType == PushMessage.PushType.ORDER_STATE_CHANGE.getValue()) {
                            // Wrapping lets buildOrderStatusChange read the flat payload. For
                            // example, {"type":t,"order_id":7} becomes
                            // {"data":{"type":t,"order_id":7}}, and orderId ends up 7; title and
                            // content come from the same object.
                            OrderStatusChangeMessage orderStatusChangeMessage = new OrderStatusChangeMessage();
                            orderStatusChangeMessage.fromNotification = true;
                            orderStatusChangeMessage.type = msgType;
                            // The app's own notifications carry the fields flat, not under "data".
                            buildOrderStatusChange(orderStatusChangeMessage, new JSONObject().put("data", jsonObject));
                            Dispatcher.getInstance().setReceivedMessage(orderStatusChangeMessage).dispatch();
                        } else if (msgType == PushMessage.PushType.ORDER_PRICE_CHANGE.getValue()) {
                            PriceUpdateMessage priceUpdateMessage = new PriceUpdateMessage();
                            priceUpdateMessage.fromNotification = true;
                            priceUpdateMessage.type = msgType;
                            // Uses the same wrapping as the order-status branch so that
                            // buildOrderPriceChange finds its fields under "data"; a new_pay of
                            // 12.5 ends up as newPayFinalMoney 12.5.
                            buildOrderPriceChange(priceUpdateMessage, new JSONObject().put("data", jsonObject));
                            Dispatcher.getInstance().setReceivedMessage(priceUpdateMessage).dispatch();
                        } else if (msgType == PushMessage.PushType.WITHDRAW.getValue()) {
                            WithDrawMessage withDrawMessage = new WithDrawMessage();
                            withDrawMessage.fromNotification = true;
                            withDrawMessage.type = msgType;
                            // Time and money are copied as strings straight from the top level.
                            // Either one may stay unset if its key is absent or empty.
                            if (JsonObjectUtil.isNotEmptyValue("time", jsonObject)) {
                                withDrawMessage.time = jsonObject.getString("time");
                            }
                            if (JsonObjectUtil.isNotEmptyValue("money", jsonObject)) {
                                withDrawMessage.money = jsonObject.getString("money");
                            }
                            Dispatcher.getInstance().setReceivedMessage(withDrawMessage).dispatch();
                        } else if (msgType == PushMessage.PushType.USER_CREDIT_STATE_CHANGE.getValue()) {
                            IdentificationMessage identificationMessage = new IdentificationMessage();
                            identificationMessage.fromNotification = true;
                            identificationMessage.type = msgType;
                            // check_credit is read here as a boolean at the top level, whereas the
                            // custom-message path reads an int under "data". An absent or
                            // non-boolean value gives false.
                            identificationMessage.credit = jsonObject.optBoolean("check_credit");
                            Dispatcher.getInstance().setReceivedMessage(identificationMessage).dispatch();
                        } else if (msgType == PushMessage.PushType.SCHEME.getValue()) {
                            SchemeMessage schemeMessage = new SchemeMessage();
                            schemeMessage.fromNotification = true;
                            // scheme and text are mandatory on this path: getString throws
                            // JSONException if either is missing, and this tap is then not
                            // dispatched. The custom-message path treats both as optional.
                            schemeMessage.scheme = jsonObject.getString("scheme");
                            schemeMessage.text = jsonObject.getString("text");
                            schemeMessage.type = msgType;
                            if (JsonObjectUtil.isNotEmptyValue("content",jsonObject)){
                                schemeMessage.notificationContent = jsonObject.getString("content");
                            }
                            if (JsonObjectUtil.isNotEmptyValue("title",jsonObject)){
                                schemeMessage.notificationTitle = jsonObject.getString("title");
                            }
                            Dispatcher.getInstance().setReceivedMessage(schemeMessage).dispatch();
                        }
                    }else{
                        // If the app was in the foreground when the notification arrived, nothing
                        // happens. Otherwise MainActivity is started from the application context,
                        // and FLAG_ACTIVITY_NEW_TASK is needed there because starting an activity
                        // from a non-activity context without it throws.
                        if (!isAppForeGround){
                            Intent mIntent = new Intent(IShareContext.mContext, MainActivity.class);
                            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            IShareContext.mContext.startActivity(mIntent);
                        }
                    }
                } catch (JSONException e) {
                    // A parse failure drops only this tap; all other failures reach the outer
                    // catch.
                    e.printStackTrace();
                    Log.v(TAG, e.toString());
                }
            } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
                // Rich push callbacks are only logged, with no dispatch.
                Log.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));
            } else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
                // The connection state defaults to false if the extra is missing; it is only
                // logged.
                boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
                Log.w(TAG, "[MyReceiver]" + intent.getAction() + " connected state change to " + connected);
            } else {
                Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
            }
        } catch (Exception e) {
            // Catching Exception here keeps failures such as a missing extras bundle or a null
            // Global.userId from propagating out of onReceive.
            e.printStackTrace();
        }

    }

    /**
     * Fills a ChatMessage from the custom-message shape, where everything sits under "data" and
     * the chat body under data.chat_message. Keys that are absent or empty leave their field
     * untouched. A value of the wrong type throws JSONException, which abandons the remaining
     * fields but keeps those already set.
     */
    public void buildChatMessage(ChatMessage chatMessage, JSONObject jsonObject) {
        try {
            if (JsonObjectUtil.isNotEmptyValue("data",jsonObject)){
                JSONObject data = jsonObject.getJSONObject("data");
                if (JsonObjectUtil.isNotEmptyValue("title",data)){
                    chatMessage.notificationTitle = data.getString("title");
                }
                if (JsonObjectUtil.isNotEmptyValue("content",data)){
                    chatMessage.notificationContent = data.getString("content");
                }
                if (JsonObjectUtil.isNotEmptyValue("card_id",data)){
                    chatMessage.card_id = data.getInt("card_id");
                }
                if (JsonObjectUtil.isNotEmptyValue("time",data)){
                    chatMessage.time = data.getString("time");
                }
                // An is_sys of 1 marks the message as a system chat. Any other value leaves
                // chat_type as it was rather than clearing it.
                if (JsonObjectUtil.isNotEmptyValue("is_sys",data)){
                    int isSys = data.getInt("is_sys");
                    if (isSys == 1){
                        chatMessage.chat_type = ChatMessage.SYS_CHAT;
                    }
                }
                // The nested chat_message object supplies the body: content_type, content, sender
                // name, and chat_id, which is stored as server_id.
                if (JsonObjectUtil.isNotEmptyValue("chat_message",data)){
                    JSONObject object = data.getJSONObject("chat_message");
                    if (JsonObjectUtil.isNotEmptyValue("content_type",object)){
                        chatMessage.chat_content_type = object.getInt("content_type");
                    }
                    if (JsonObjectUtil.isNotEmptyValue("content",object)){
                        chatMessage.chat_content = object.getString("content");
                        Log.v(TAG,chatMessage.chat_content);
                    }
                    if (JsonObjectUtil.isNotEmptyValue("from_name",object)){
                        chatMessage.from_userName = object.getString("from_name");
                    }
                    if (JsonObjectUtil.isNotEmptyValue("chat_id",object)){
                        chatMessage.server_id = object.getInt("chat_id");
                    }
                }
                // The sender is whichever participant is not the current user. For example, with
                // Global.userId "5", lend_uid 5 and borrow_uid 9, from_userId becomes "9". Missing
                // ids default to 0, and when the user matches neither id, from_userId is left
                // unchanged.
                int lend_uid = 0,borrow_uid = 0;
                if (JsonObjectUtil.isNotEmptyValue("lend_uid",data)){
                    lend_uid = data.getInt("lend_uid");
                }
                if (JsonObjectUtil.isNotEmptyValue("borrow_uid",data)){
                    borrow_uid = data.getInt("borrow_uid");
                }

                // Global.userId must be non-null: a null throws NullPointerException, which is not
                // a JSONException and so escapes to the outer catch in onReceive.
                if (Global.userId.equals("" + lend_uid)) {
                    chatMessage.from_userId = "" + borrow_uid;
                } else if (Global.userId.equals("" + borrow_uid)) {
                    chatMessage.from_userId = "" + lend_uid;
                }
                // A sys_type above 0 also forces SYS_CHAT, so either flag can set it and neither
                // can unset it.
                if (JsonObjectUtil.isNotEmptyValue("sys_type",data)){
                    int sys_type = data.getInt("sys_type");
                    if (sys_type > 0){
                        chatMessage.chat_type = ChatMessage.SYS_CHAT;
                    }
                }
            }
        } catch (JSONException e) {
            Log.v(TAG, e.toString());
            e.printStackTrace();
        }
    }
    /**
     * Reads order fields from jsonObject.data. It is called both with a real custom-message
     * payload and with a flat notification extra wrapped under "data". Absent keys leave the
     * defaults, and a type mismatch stops filling at that field.
     */
    public void buildOrderStatusChange(OrderStatusChangeMessage orderStatusChangeMessage,JSONObject jsonObject) {
        try {

            if (JsonObjectUtil.isNotEmptyValue("data",jsonObject)){
                JSONObject data = jsonObject.getJSONObject("data");
                if (JsonObjectUtil.isNotEmptyValue("order_id",data)){
                    orderStatusChangeMessage.orderId = data.getInt("order_id");
                }
                if (JsonObjectUtil.isNotEmptyValue("time",data)){
                    orderStatusChangeMessage.time = data.getString("time");
                }
                if (JsonObjectUtil.isNotEmptyValue("lend_uid",data)){
                    orderStatusChangeMessage.lendUid = data.getInt("lend_uid");
                }
                if (JsonObjectUtil.isNotEmptyValue("borrow_uid",data)){
                    orderStatusChangeMessage.borrowUid = data.getInt("borrow_uid");
                }
                if (JsonObjectUtil.isNotEmptyValue("order_status",data)){
                    // The integer code is mapped through Dynamic.OrderStatus.getOrderStatus; what
                    // an unknown code yields is decided there.
                    orderStatusChangeMessage.orderStatus = Dynamic.OrderStatus.getOrderStatus(data.getInt("order_status"));
                }
                if (JsonObjectUtil.isNotEmptyValue("card_id",data)){
                    orderStatusChangeMessage.cardId = data.getInt("card_id");
                }
                if (JsonObjectUtil.isNotEmptyValue("title",data)){
                    orderStatusChangeMessage.notificationTitle = data.getString("title");
                }
                if (JsonObjectUtil.isNotEmptyValue("content",data)){
                    orderStatusChangeMessage.notificationContent = data.getString("content");
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Follows the same pattern as buildOrderStatusChange, but the try sits inside the data check,
     * so a missing data object is simply a no-op.
     */
    public void buildOrderPriceChange(PriceUpdateMessage priceUpdateMessage,JSONObject jsonObject){
            if (JsonObjectUtil.isNotEmptyValue("data",jsonObject)){
                try {
                    JSONObject data = jsonObject.getJSONObject("data");
                    if (JsonObjectUtil.isNotEmptyValue("order_id",data)){
                        priceUpdateMessage.orderId = data.getInt("order_id");
                    }
                    if (JsonObjectUtil.isNotEmptyValue("card_id",data)){
                        priceUpdateMessage.cardId = data.getInt("card_id");
                    }
                    if (JsonObjectUtil.isNotEmptyValue("lend_uid",data)){
                        priceUpdateMessage.lendUid = data.getInt("lend_uid");
                    }
                    if (JsonObjectUtil.isNotEmptyValue("borrow_uid",data)){
                        priceUpdateMessage.borrowUid = data.getInt("borrow_uid");
                    }
                    if (JsonObjectUtil.isNotEmptyValue("new_pay",data)){
                        // new_pay is read with getDouble, which also accepts a numeric string such
                        // as "12.50".
                        priceUpdateMessage.newPayFinalMoney = data.getDouble("new_pay");
                    }
                    if (JsonObjectUtil.isNotEmptyValue("time",data)){
                        priceUpdateMessage.time = data.getString("time");
                    }
                    if (JsonObjectUtil.isNotEmptyValue("title",data)){
                        priceUpdateMessage.notificationTitle = data.getString("title");
                    }
                    if (JsonObjectUtil.isNotEmptyValue("content",data)){
                        priceUpdateMessage.notificationContent = data.getString("content");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

    }
    /**
     * Requires a data object: getJSONObject throws when it is absent, and credit then keeps its
     * default. check_credit 0 gives false, and any other int, for example 2, gives true.
     */
    public void buildCreditStateChange(IdentificationMessage identificationMessage,JSONObject jsonObject){
        try {
            JSONObject data = jsonObject.getJSONObject("data");
            if (data.has("check_credit")) {
                int v = data.getInt("check_credit");
                if (v == 0){
                    identificationMessage.credit = false;
                } else{
                    identificationMessage.credit = true;
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Parses the custom-message extra into the PushMessage subclass named by its type, with
     * isOpenNewActivity copied into fromNotification. Returns null if the bundle lacks
     * EXTRA_EXTRA, the JSON has no type, the type matches no branch, or parsing throws before a
     * message is created. If parsing throws after that, the partly filled message is still
     * returned.
     */
    public PushMessage createSpecificMessage(Bundle bundle, boolean isOpenNewActivity) {
        PushMessage receivedMessage = null;
        // Checking keySet first keeps a bundle without the extra from reaching the JSON parser.
        if (bundle.keySet().contains(JPushInterface.EXTRA_EXTRA)) {
            String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);

            try {
                JSONObject jsonObject = new JSONObject(extra);
                // has() accepts a type key of any value; a non-numeric one makes getInt throw, and
                // null is returned.
                if (jsonObject.has("type")) {
                    int type = jsonObject.getInt("type");
                    // Both chat types share one parser and differ only in the stored type value.
                    if (type == PushMessage.PushType.CHAT_CONTENT.getValue() ||type == PushMessage.PushType.CSA_CHAT_CONTENT.getValue()) {
                        ChatMessage chatMessage = new ChatMessage();
                        chatMessage.type =type;
                        chatMessage.fromNotification = isOpenNewActivity;
                        buildChatMessage(chatMessage,jsonObject);
                        receivedMessage = chatMessage;
                    } else if (type == PushMessage.PushType.ORDER_STATE_CHANGE.getValue()) {
                        receivedMessage = new OrderStatusChangeMessage();
                        receivedMessage.type = PushMessage.PushType.ORDER_STATE_CHANGE.getValue();
                        receivedMessage.fromNotification = isOpenNewActivity;
                        buildOrderStatusChange((OrderStatusChangeMessage)receivedMessage,jsonObject);
                    } else if (type == PushMessage.PushType.USER_CREDIT_STATE_CHANGE.getValue()) {
                        receivedMessage = new IdentificationMessage();
                        receivedMessage.type = PushMessage.PushType.USER_CREDIT_STATE_CHANGE.getValue();
                        receivedMessage.fromNotification = isOpenNewActivity;
                        buildCreditStateChange((IdentificationMessage)receivedMessage,jsonObject);
                    } else if (type == PushMessage.PushType.OFF_LINE.getValue()) {
                        receivedMessage = new OFFLineMessage();
                        receivedMessage.type = PushMessage.PushType.OFF_LINE.getValue();
                        // OFF_LINE requires data: if it is absent, getJSONObject throws, and the
                        // message is returned with only its type set, since fromNotification is
                        // assigned after this call.
                        JSONObject data = jsonObject.getJSONObject("data");
                        receivedMessage.fromNotification = isOpenNewActivity;
                        OFFLineMessage offLineMessage = (OFFLineMessage)receivedMessage;
                        // Both keys are optional; last_login_time is stored as offLineTime and key
                        // as serverRetKey.
                        if (data.has("key")) {
                            offLineMessage.serverRetKey = data.getString("key");
                        }
                        if (data.has("last_login_time")) {
                            offLineMessage.offLineTime = data.getString("last_login_time");
                        }
                    } else if (type == PushMessage.PushType.ORDER_PRICE_CHANGE.getValue()) {
                        receivedMessage = new PriceUpdateMessage();
                        receivedMessage.type = PushMessage.PushType.ORDER_PRICE_CHANGE.getValue();
                        receivedMessage.fromNotification = isOpenNewActivity;
                        PriceUpdateMessage priceUpdateMessage = (PriceUpdateMessage)receivedMessage;
                        buildOrderPriceChange(priceUpdateMessage,jsonObject);
                    } else if (type == PushMessage.PushType.WITHDRAW.getValue()) {
                        receivedMessage = new WithDrawMessage();
                        receivedMessage.type = PushMessage.PushType.WITHDRAW.getValue();
                        receivedMessage.fromNotification = isOpenNewActivity;
                        // WITHDRAW likewise requires data. Without it the message is returned with
                        // type and fromNotification set but time and money empty.
                        JSONObject dataObject =  jsonObject.getJSONObject("data");
                        WithDrawMessage withDrawMessage = (WithDrawMessage)receivedMessage;
                        if (dataObject.has("time")){
                            withDrawMessage.time = dataObject.getString("time");
                        }
                        if (dataObject.has("money")){
                            withDrawMessage.money = dataObject.getString("money");
                        }
                    }else if (type == PushMessage.PushType.SCHEME.getValue()) {
                        receivedMessage = new SchemeMessage();
                        receivedMessage.type = PushMessage.PushType.SCHEME.getValue();
                        receivedMessage.fromNotification = isOpenNewActivity;
                        SchemeMessage schemeMessage = (SchemeMessage)receivedMessage;
                        // Unlike the other types, scheme and text are read from the top level, not
                        // from data.
                        if (JsonObjectUtil.isNotEmptyValue("scheme",jsonObject)){
                            schemeMessage.scheme =jsonObject.getString("scheme");
                        }
                        if (JsonObjectUtil.isNotEmptyValue("text",jsonObject)){
                            schemeMessage.text =jsonObject.getString("text");
                        }
                    }
                    // For every recognised type, data.title and data.content are then copied onto
                    // the message. For types whose helper already read them this writes the same
                    // values again; for OFF_LINE, WITHDRAW and SCHEME it is their only source.
                    if (receivedMessage != null && JsonObjectUtil.isNotEmptyValue("data",jsonObject)){
                        JSONObject dataObject =  jsonObject.getJSONObject("data");
                        if (JsonObjectUtil.isNotEmptyValue("content",dataObject)){
                            receivedMessage.notificationContent = dataObject.getString("content");
                        }
                        if (JsonObjectUtil.isNotEmptyValue("title",dataObject)){
                            receivedMessage.notificationTitle = dataObject.getString("title");
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.v(TAG, e.toString());
            }
        }
        return receivedMessage;
    }

    // 打印所有的 intent extra 数据
    private static String printBundle(Bundle bundle) {
        // Notification-id and connection-change extras are read with their own typed getters.
        // Every other key is read with getString, which yields null for a value stored under a
        // different type.
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
                sb.append("\nkey1:" + key + ", value:" + bundle.getInt(key));
            } else if (key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
                sb.append("\nkey2:" + key + ", value:" + bundle.getBoolean(key));
            } else {
                sb.append("\nkey3:" + key + ", value:" + bundle.getString(key));
            }
        }
        return sb.toString();
    }

}
