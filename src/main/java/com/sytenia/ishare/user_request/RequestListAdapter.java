/*
 * Binds a list of card requests to list rows and runs the "contact" flow for each row. getView
 * reuses one holder per row view, fills its fields from the CardRequest at that position, and
 * attaches a click listener. A click checks the current user's permission level first. Visitors
 * are sent to login, and users without a bound phone are sent to phone binding. Other users
 * trigger an order-existence query through HttpInteract, whose reply reaches a main-thread Handler
 * that opens the chat screen with either an Order or the CardRequest.
 */
package com.sytenia.ishare.user_request;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.sytenia.ishare.IShareContext;
import com.sytenia.ishare.R;
import com.sytenia.ishare.SPManager;
import com.sytenia.ishare.bindphone.BindPhoneActivity;
import com.sytenia.ishare.chat.RequestChatActivity;
import com.sytenia.ishare.http.HttpCode;
import com.sytenia.ishare.http.HttpDataResponse;
import com.sytenia.ishare.http.HttpTask;
import com.sytenia.ishare.login.LoginActivity;
import com.sytenia.ishare.main.PermissionJudge;
import com.sytenia.ishare.model.CardRequest;
import com.sytenia.ishare.model.Order;
import com.sytenia.ishare.utils.DisplayUtil;
import com.sytenia.ishare.utils.JsonObjectUtil;
import com.sytenia.ishare.utils.QiniuUtil;
import com.sytenia.ishare.utils.TimeUtils;
import com.sytenia.ishare.utils.widget.RoundImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import info.hoang8f.widget.FButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestListAdapter extends BaseAdapter {
    public static final String REQUEST_DETAIL_TO_BIND_PHONE = "REQUEST_DETAIL_TO_BIND_PHONE";
    public static final String TAG = "requestListAdapter";
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Held by reference as passed in, so changes the caller makes to this Vector show up after
     * notifyDataSetChanged; getCount and getView both read it directly.
     */
    private Vector<CardRequest> dataList;
    private Activity mActivity;
    private Fragment mFragment;
    private HttpInteract httpInteract;

    /**
     * Static, so it is shared by every adapter instance and holds whichever contact button was
     * clicked last.
     */
    static FButton clickContactBtn;
    /**
     * Message codes for the order-existence Handler: 1 carries an Order in obj, 2 carries nothing
     * and means the chat opens from the request.
     */
    public final int EXIST_ORDER_WAHT = 1;
    public final int NOT_EXIST_ORDER_WHAT = 2;

    /**
     * The fragment is needed as well as the context because the phone-binding result and the chat
     * start are routed through it.
     */
    public RequestListAdapter(Context context, Vector dataList, Activity activity, Fragment fragment) {
        mContext = context;
        this.dataList = dataList;

        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.mActivity = activity;
        this.mFragment = fragment;
        httpInteract = new HttpInteract();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position boxed as an Integer, not the CardRequest; callers that need the
        // request must index the list themselves.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Uses the view-holder pattern: findViewById runs once per inflated row, and recycled rows
     * fetch their holder from the tag.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RequestItemHolder holder;

        // Every field below is set on both branches of each check, so a recycled row never keeps
        // values from its previous item.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.request_listview_item, null);

            holder = new RequestItemHolder();

            holder.avatarIv = (RoundImageView) convertView.findViewById(R.id.request_item_requester_avatar_iv);
            holder.requesterNameTv = (TextView) convertView.findViewById(R.id.request_item_requester_name_tv);
            holder.timeTv = (TextView) convertView.findViewById(R.id.request_item_time_tv);
            holder.shopNameTv = (TextView) convertView.findViewById(R.id.request_item_card_shopname_tv);
            holder.shopLocationTv = (TextView) convertView.findViewById(R.id.request_item_card_shop_location_tv);
            holder.contactBtn = (FButton) convertView.findViewById(R.id.request_item_contact_btn);
            holder.requesterCreditTv = (TextView) convertView.findViewById(R.id.request_item_credit_tv);
            holder.descriptionTv = (TextView) convertView.findViewById(R.id.request_item_description_tv);

            convertView.setTag(holder);
        } else {
            holder = (RequestItemHolder) convertView.getTag();
        }

        final CardRequest cardRequest = dataList.get(position);

        holder.requesterNameTv.setText(cardRequest.requesterName);
        // Asks for an avatar thumbnail sized to 60dp in pixels, e.g. 120px on a 2.0 density
        // screen. With no avatar, the default image is set so a recycled row does not keep a stale
        // one.
        if (cardRequest.requesterAvatar != null) {
            ImageLoader.getInstance().displayImage(
                    QiniuUtil.getInstance().getFileThumbnailUrl(cardRequest.requesterAvatar, DisplayUtil.dip2px(mContext, 60), DisplayUtil.dip2px(mContext, 60)),
                    holder.avatarIv);
        } else {
            holder.avatarIv.setImageResource(R.drawable.default_avatar);
        }

        // The literal comparison is null-safe, so a missing gender falls through to the second
        // label.
        if ("男".equals(cardRequest.requesterGender)) {
            holder.contactBtn.setText("联系他");
        } else {
            holder.contactBtn.setText("联系她");
        }

        // The button is hidden on the current user's own requests, so users cannot contact
        // themselves.
        if (SPManager.getInstance().getUserId().equals(cardRequest.requesterId)) {
            holder.contactBtn.setVisibility(View.GONE);
        } else {
            holder.contactBtn.setVisibility(View.VISIBLE);
        }

        // requesterCredit is a boolean flag that picks between the checked and unchecked credit
        // strings.
        if (cardRequest.requesterCredit) {
            holder.requesterCreditTv.setText(R.string.credit_checked);
        } else {
            holder.requesterCreditTv.setText(R.string.credit_not_check);
        }

        // Both null and the empty string get the placeholder text.
        if (cardRequest.description == null || "".equals(cardRequest.description)) {
            holder.descriptionTv.setText("暂无描述");
        } else {
            holder.descriptionTv.setText(cardRequest.description);
        }

        // A new listener is set on every bind, replacing the one from the row's previous item, so
        // each click uses the final cardRequest captured for this position.
        holder.contactBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickContactBtn = (FButton) v;

                PermissionJudge.UserType currentUserType;
                currentUserType = PermissionJudge.getInstance().getCurrentUserType();
                // Three levels are handled: VISITOR goes to login and LOGINUSER goes to phone
                // binding. Any other level may chat.
                if (currentUserType == PermissionJudge.UserType.VISITOR) {
                    Toast.makeText(mContext, "登录并且绑定手机号之后才能联系TA", Toast.LENGTH_LONG).show();

                    Intent intent = new Intent(mContext, LoginActivity.class);
                    mContext.startActivity(intent);
                } else if (currentUserType == PermissionJudge.UserType.LOGINUSER) {
                    // Started through the fragment with request code 0, so the result comes back
                    // to that fragment's onActivityResult; the extra tells the binding screen
                    // where the user came from.
                    Intent intent = new Intent(mContext, BindPhoneActivity.class);
                    intent.putExtra("PARAMETER_WHO_COME", REQUEST_DETAIL_TO_BIND_PHONE);
                    mFragment.startActivityForResult(intent, 0);
                } else {
                    // Created inside the click callback on the UI thread, so the no-argument
                    // Handler binds to the main looper and handleMessage can start an activity
                    // safely.
                    Handler handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);

                            Intent intent = new Intent(mContext, RequestChatActivity.class);

                            // Any what other than 1 opens the chat from the request itself instead
                            // of an existing order.
                            if (msg.what == EXIST_ORDER_WAHT) {
                                intent.putExtra("PARAMETER_ORDER_INTENT", (Order) msg.obj);
                            } else {
                                intent.putExtra("PARAMETER_REQUEST_INTENT", cardRequest);
                            }

                            mFragment.startActivity(intent);
                        }
                    };

                    // Passes the requester's id as the borrow_id parameter; the reply arrives
                    // later through the handler.
                    httpInteract.requestIsExistOrder(cardRequest.id, cardRequest.requesterId, handler);
                }
            }
        });

        // Empty text, not a leftover, is shown when a value is missing.
        if (cardRequest.publishTime != null) {
            holder.timeTv.setText(TimeUtils.getPresentPassTime(cardRequest.publishTime));
        } else {
            holder.timeTv.setText("");
        }
        if (cardRequest.shopName != null) {
            holder.shopNameTv.setText(cardRequest.shopName);
        } else {
            holder.shopNameTv.setText("");
        }
        if (cardRequest.shopLocation != null) {
            holder.shopLocationTv.setText(cardRequest.shopLocation);
        } else {
            holder.shopLocationTv.setText("");
        }

        return convertView;
    }

    /**
     * Caches one row's child views so rebinding skips view lookups.
     */
    class RequestItemHolder {
        public RoundImageView avatarIv;
        public TextView requesterNameTv;
        public TextView timeTv;
        public TextView shopNameTv;
        public TextView shopLocationTv;
        public FButton contactBtn;
        public TextView requesterCreditTv;
        public TextView descriptionTv;
    }

    /**
     * Wraps the network call that decides whether the current user already has an order for a
     * request.
     */
    class HttpInteract {
        public void requestIsExistOrder(int requestId, String borrowId, final Handler handler) {
            List<BasicNameValuePair> params = new ArrayList<>();
            // Both ids are sent as form strings by string concatenation; a null borrowId becomes
            // the text "null".
            params.add(new BasicNameValuePair("request_id", requestId + ""));
            params.add(new BasicNameValuePair("borrow_id", borrowId + ""));
            String url = "https://www.server.example/order/Request_Order_Exist_C";
            // Only onRecvOK can deliver a message to the handler. Errors show a toast, and
            // cancellation does nothing, so in those cases no chat is opened.
            HttpTask.startAsyncDataPostRequest(url, params, new HttpDataResponse() {
                @Override
                public void onReceiving(HttpRequestBase req, int totalSize, int downloadSize) {

                }

                @Override
                public void onRecvOK(HttpRequestBase req, String data) {
                    try {
                        Log.v(TAG, "result" + data);
                        JSONObject jsonObject = new JSONObject(data);
                        // status 0 means success with a data object, and status 2 means the user
                        // is not logged in. Any other status is reported as an unknown error.
                        int status = jsonObject.getInt("status");
                        if (status == 0) {
                            JSONObject dataJSON = jsonObject.getJSONObject("data");

                            int isExist = dataJSON.getInt("is_exist");

                            // is_exist 0 sends a bare NOT_EXIST message. Any nonzero value has the
                            // same data object parsed into an Order and sent as obj.
                            if (isExist == 0) {
                                handler.sendEmptyMessage(NOT_EXIST_ORDER_WHAT);
                            } else {
                                Message msgToSend = new Message();

                                msgToSend.obj = JsonObjectUtil.parseJsonToOrder(dataJSON);
                                msgToSend.what = EXIST_ORDER_WAHT;
                                handler.sendMessage(msgToSend);
                            }
                        } else if (status == 2) {
                            // Uses the app-wide context from IShareContext, not the adapter's
                            // context, for these toasts.
                            Toast.makeText(IShareContext.mContext, R.string.not_login, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(IShareContext.mContext, R.string.unknown_error, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        // Malformed JSON or missing keys end up here: the trace is printed and no
                        // message is sent, so the click has no visible effect.
                        e.printStackTrace();
                    }
                }

                // Left empty on purpose, so a cancelled request sends nothing to the handler.
                @Override
                public void onRecvCancelled(HttpRequestBase req) {

                }

                // An HTTP-level failure only shows a short toast; the handler is never called.
                @Override
                public void onRecvError(HttpRequestBase req, HttpCode retCode) {
                    Toast.makeText(mContext, "服务器错误", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
