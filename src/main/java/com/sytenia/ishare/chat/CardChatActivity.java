/*
 * Runs the chat screen for one shared card between the current user and one other user, and shows
 * that card's order panel above the messages. onCreate reads the card id and the other user's id,
 * then calls getDynamicDetail. When that request succeeds it fills the card header and the order
 * panel, sets up the chat list and loads the first page of history through getChatRecords, which
 * in turn starts the ChatActivity polling that feeds pollingChat. Outgoing text and pictures are
 * added to chatDataList as "sending" first, posted to the server, and then settled by
 * sendMsgFinishHandler as sent, retried or failed. Push messages from Dispatcher, a local
 * pay-success broadcast and OrderOperationManager callbacks all redraw the order panel.
 * finishActivity undoes the registrations, the static ids and the chatInfoStack entry that
 * onCreate set up.
 */
package com.sytenia.ishare.chat;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;
import android.widget.ViewSwitcher;

import cn.sharesdk.framework.Platform;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sytenia.ishare.Global;
import com.sytenia.ishare.IShareContext;
import com.sytenia.ishare.R;
import com.sytenia.ishare.SPManager;
import com.sytenia.ishare.constant.CardConstances;
import com.sytenia.ishare.dynamic.DynamicFragment;
import com.sytenia.ishare.http.HttpCode;
import com.sytenia.ishare.http.HttpDataResponse;
import com.sytenia.ishare.http.HttpTask;
import com.sytenia.ishare.main.IShareHttpDataResponse;
import com.sytenia.ishare.model.CardItem;
import com.sytenia.ishare.model.Dynamic;
import com.sytenia.ishare.model.DynamicDetail;
import com.sytenia.ishare.model.Message.ChatMessage;
import com.sytenia.ishare.model.Message.OrderStatusChangeMessage;
import com.sytenia.ishare.model.Message.PriceUpdateMessage;
import com.sytenia.ishare.model.Message.PushMessage;
import com.sytenia.ishare.sharedcard.CardDetailActivity;
import com.sytenia.ishare.utils.DateUtil;
import com.sytenia.ishare.utils.DeviceUtil;
import com.sytenia.ishare.utils.DisplayUtil;
import com.sytenia.ishare.utils.ImageUtil;
import com.sytenia.ishare.utils.JsonObjectUtil;
import com.sytenia.ishare.utils.QiniuUtil;
import com.sytenia.ishare.utils.orderutil.IOrderUpdateCallback;
import com.sytenia.ishare.utils.orderutil.OrderOperationManager;
import com.sytenia.ishare.utils.widget.DialogUtil;
import com.sytenia.ishare.utils.widget.loading_view.LoadingViewManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;

import info.hoang8f.widget.FButton;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements DuePushUpdateView so Dispatcher can deliver chat, order-state and price pushes to
 * updateView, and IOrderUpdateCallback so OrderOperationManager can call afterOrderOperateCallback
 * after an order step. HandlerLeak is suppressed because several anonymous Handler subclasses here
 * hold a reference to the activity.
 */
@SuppressLint("HandlerLeak")
public class CardChatActivity extends ChatActivity implements
		DuePushUpdateView, IOrderUpdateCallback {

	/**
	 * initCardShow shows child 0, with the thumbnail, for a card whose status is 0, and child 1
	 * for any other status.
	 */
	private ViewSwitcher picSwitcher;
	// title info
	private ImageView shopIv;
	private TextView shopNameTv;
	private TextView shopLocationTv;
	private TextView discountTv;
	/**
	 * Its click listener changes over time: getChatRecords installs either a hint-only listener or
	 * phoneCallListener, and a successful send always installs phoneCallListener.
	 */
	private ImageView callPhoneIv;

	/**
	 * Enabled only while msgEt holds text, through the TextWatcher set up in onCreate.
	 */
	private FButton sendBtn;
	private EditText msgEt;
	private FrameLayout containerLayout;

	/**
	 * Created in code rather than taken from the layout, added to containerLayout and handed to
	 * initChatFunction once the dynamic detail arrives.
	 */
	private ChatPullToRefreshListView chatPullRefreshView;

	private ImageView sendPicIv;

	private LinearLayout shopLayout;

	private PhoneCallListener phoneCallListener;


	/**
	 * Used as the key both for the intent extra and for the saved-instance bundle, so
	 * onSaveInstanceState and onCreate agree on it.
	 */
	public static final String PARAMENTER_CARDID = "PARAMENTER_CARDID";

	/**
	 * The caller may put this extra as an int or as a numeric String, and onCreate accepts both.
	 */
	public static final String PARAMETER_OPPOSITE_UID = "PARAMETER_OPPOSITE_UID";

	/**
	 * These ids are static, so every instance of this activity shares them. onRestart restores
	 * them from the top of Global.chatInfoStack, and finishActivity resets both to 0.
	 */
	public static int cardId = 0;
	public static int oppositeUid = 0;

	/**
	 * Set by getDynamicDetail. initPayActionTv, pollingChat, PhoneCallListener, getShareParams and
	 * the pay receiver all read it, so those paths expect the first detail request to have
	 * finished.
	 */
	private DynamicDetail currentDynamicDetail;
	/**
	 * Inflated at most once. initPayActionTv uses getLayoutResource() == 0 to mean "not yet
	 * inflated" and picks the owner or lender layout at that moment.
	 */
	private ViewStub orderProcessStub;

	/**
	 * Child 0 holds the input-amount button and child 1 holds the "waiting for payment" text with
	 * the modify and cancel buttons.
	 */
	private ViewAnimator ownerProcessAnimator;

	private FButton modifyOrderMoneyBtn;
	private FButton cancelOrderBtn;
	private TextView orderProcessTv;
	private FButton inputOrderMoneyBtn;

	/**
	 * These two are non-null only after the lender layout has been inflated.
	 */
	private LinearLayout orderLenderLayout;
	private FButton payMoneyBtn;
	/**
	 * BORROWER_TYPE when Global.userId equals the detail's borrow user id, otherwise LENDER_TYPE.
	 * PhoneCallListener and getShareParams use it to decide who is on the other side.
	 */
	public int currentUserType;
	/**
	 * Carries the in-process "PAY_SUCCESS" broadcast to payResultReceiver.
	 */
	LocalBroadcastManager mLocalBroadcastManager;
	/**
	 * Registered in onCreate and unregistered in unRegister.
	 */
	BroadcastReceiver payResultReceiver;
	/**
	 * Holds the most recent text message built by the send button.
	 */
	ChatMessage justSendChatMsg;
	public final int GET_ZHIFU_WHAT = 5;

	/**
	 * Holds the server requests this screen makes. Each one runs asynchronously, and each callback
	 * checks status and responseJsonObject after super.onRecvOK has read them from the reply.
	 * Status 0 is the success path.
	 */
	class HttpInteract {
		/**
		 * Refreshes the order data without replacing the detail object. currentDynamicDetail and
		 * the parsed data object are handed to JsonObjectUtil.getAndWriteDynamicDetail, so the
		 * field keeps pointing at the same instance that trusteeOrder received. The caller's
		 * handler gets GET_DYNAMIC_DETAIL_WHAT only when the update succeeded.
		 */
		public void getAndWriteIntoDynamicDetail(int withUid, int cardId,
				final Handler handler) {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("with_uid", "" + withUid));
			params.add(new BasicNameValuePair("card_id", "" + cardId));
			params.add(new BasicNameValuePair("card_type", ""
					+ CardConstances.CardClass.SHARECARD.getValue()));

			HttpTask.startAsyncDataPostRequest("https://www.app-server.example/dynamic/Get_Dynamic_Detail_C",
					params, new IShareHttpDataResponse() {
						@Override
						public void onRecvOK(HttpRequestBase request,
								String result) {
							super.onRecvOK(request, result);
							try {
								if (status == 0) {
									if (JsonObjectUtil.isNotEmptyValue("data",
											responseJsonObject)) {
										JSONObject dataObject = responseJsonObject
												.getJSONObject("data");
										JsonObjectUtil
												.getAndWriteDynamicDetail(
														currentDynamicDetail,
														dataObject);
										// While the activity is not visible the handler is not
										// signalled, so the panel is not redrawn; the refreshed
										// data is still stored.
										if (isActivityVisible) {
											handler.sendEmptyMessage(GET_DYNAMIC_DETAIL_WHAT);
										}

									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					});
		}

		/**
		 * Starts the screen's setup chain. On success it parses the detail, works out the user's
		 * role, shows the card, hands the order to OrderOperationManager, draws the order panel,
		 * sets the action bar to the other user's name, initialises the chat list with the other
		 * user's avatar and requests the first history page. Everything that needs
		 * currentDynamicDetail runs only after this callback.
		 */
		public void getDynamicDetail(int withUid, final int cardId) {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("with_uid", "" + withUid));
			params.add(new BasicNameValuePair("card_id", "" + cardId));
			params.add(new BasicNameValuePair("card_type", ""
					+ CardConstances.CardClass.SHARECARD.getValue()));

			HttpTask.startAsyncDataPostRequest("https://www.app-server.example/dynamic/Get_Dynamic_Detail_C",
					params, new IShareHttpDataResponse() {
						@Override
						public void onRecvOK(HttpRequestBase request,
								String result) {
							super.onRecvOK(request, result);
							try {
								if (status == 0) {
									if (JsonObjectUtil.isNotEmptyValue("data",
											responseJsonObject)) {
										Log.v(TAG, "dynamic detail:--" + result);
										JSONObject dataObject = responseJsonObject
												.getJSONObject("data");
										currentDynamicDetail = JsonObjectUtil
												.parseJsonToDynamicDetail(dataObject);
										// For example, if Global.userId is "12" and
										// borrowUser.userId is "12", the user is the borrower. Any
										// other value makes them the lender.
										currentUserType = Global.userId.equals(currentDynamicDetail.borrowUser.userId)
												? OrderOperationManager.BORROWER_TYPE : OrderOperationManager.LENDER_TYPE;
										initCardShow(currentDynamicDetail.cardItem);
										OrderOperationManager.getInstance(
												CardChatActivity.this)
												.trusteeOrder(
														currentDynamicDetail,
														CardChatActivity.this);
										initPayActionTv();

										// The other party is whichever side of the order the
										// current user is not: a borrower sees the lender's name
										// and avatar, and anyone else sees the borrower's.
										String oppositeName;
										String oppositeAvatar;
										if (Global.userId
												.equals(currentDynamicDetail.borrowUser.userId)) {
											oppositeName = currentDynamicDetail.lendUser.userName;
											oppositeAvatar = currentDynamicDetail.lendUser.avatar;
										} else {
											oppositeName = currentDynamicDetail.borrowUser.userName;
											oppositeAvatar = currentDynamicDetail.borrowUser.avatar;
										}
										IShareContext.getInstance()
												.createActionbar(
														CardChatActivity.this,
														true, oppositeName);

										initChatFunction(chatPullRefreshView,
												oppositeAvatar);
										// lastChatId 0 with isRefersh false asks for the newest
										// page and takes the first-load branch in getChatRecords,
										// which dismisses the loading view and starts polling.
										getChatRecords(cardId, oppositeUid + "",
												0, false);
										
										
										setListViewItemClickListener();
									} else {
										// Setup stops here when data is empty, so the chat list,
										// history and item clicks are never initialised.
										Toast.makeText(
												IShareContext.mContext,
												"没有数据", Toast.LENGTH_SHORT)
												.show();
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					});
		}

		/**
		 * Posts one message and reports the result to sendMsgFinishHandler. A success carries
		 * chat_id in arg1 and the message's current index in arg2. Every failure (network error,
		 * status 2 shown as not logged in, or any other status) carries the index in arg1. A
		 * content type other than TEXT or PICTURE leaves what at 0 in the branches that build a
		 * Message directly, so the handler ignores those. Index example: a message sent at
		 * position 4 that gets 20 history items prepended while in flight reports 24.
		 */
		public void sendChatMessage(String content, final int contentType,
				int cardId, final int msgPosition, int toUserId) {
			// 下拉加载的历史消息插在前面，回复时按消息重新找位置
			final ChatMessage sending = chatDataList.get(msgPosition);
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("to_uid", "" + toUserId));
			params.add(new BasicNameValuePair("content", content));
			params.add(new BasicNameValuePair("content_type", "" + contentType));
			params.add(new BasicNameValuePair("card_id", "" + cardId));
			params.add(new BasicNameValuePair("card_type", ""
					+ CardConstances.CardClass.SHARECARD.getValue()));
			HttpTask.startAsyncDataPostRequest("https://www.app-server.example/chat/Insert_Chat_C", params,
					new HttpDataResponse() {

						@Override
						public void onRecvError(HttpRequestBase request,
								HttpCode retCode) {
							Toast.makeText(CardChatActivity.this,
									"请检查网络，服务器错误", Toast.LENGTH_SHORT).show();
							// The failure code follows the content type so the handler can treat
							// text and picture failures alike but still tell them apart.
							Message message = new Message();
							if (contentType == ChatMessage.ChatContentType.TEXT.getValue()) {
								message.what = SEND_TEXT_MSG_FAIL_WHAT;
							} else if (contentType == ChatMessage.ChatContentType.PICTURE
									.getValue()) {
								message.what = SEND_PIC_MSG_FAIL_WHAT;
							}
							message.arg1 = chatDataList.indexOf(sending);
							sendMsgFinishHandler.sendMessage(message);
						}

						@Override
						public void onRecvOK(HttpRequestBase request,
								String result) {
							try {
								JSONObject jsonObject = new JSONObject(result);
								int status = jsonObject.getInt("status");
								if (status == 0) {
									JSONObject dataObject = jsonObject
											.getJSONObject("data");
									int chatId = dataObject.getInt("chat_id");

									Message m = new Message();
									m.arg1 = chatId;
									m.arg2 = chatDataList.indexOf(sending);
									if (contentType == ChatMessage.ChatContentType.TEXT
											.getValue()) {
										m.what = SEND_TEXT_MSG_SUCCESS_WHAT;
										sendMsgFinishHandler.sendMessage(m);
									} else if (contentType == ChatMessage.ChatContentType.PICTURE
											.getValue()) {
										m.what = SEND_PIC_MSG_SUCCESS_WHAT;
										sendMsgFinishHandler.sendMessage(m);
									}

									
									//成功后为拨打电话赋值
									callPhoneIv.setOnClickListener(phoneCallListener);
								} else if (status == 2) {
									Toast.makeText(CardChatActivity.this,R.string.not_login, Toast.LENGTH_LONG).show();
									// obtainMessage(what, arg1, arg2) puts the index in arg1,
									// matching the other failure paths the handler reads.
									sendMsgFinishHandler.obtainMessage(contentType == ChatMessage.ChatContentType.TEXT.getValue()
											? SEND_TEXT_MSG_FAIL_WHAT : SEND_PIC_MSG_FAIL_WHAT, chatDataList.indexOf(sending), 0).sendToTarget();
								} else {
									Toast.makeText(CardChatActivity.this, "操作失败,请重试",
											Toast.LENGTH_SHORT).show();
									Message message = new Message();
									if (contentType == ChatMessage.ChatContentType.TEXT
											.getValue()) {
										message.what = SEND_TEXT_MSG_FAIL_WHAT;
									} else if (contentType == ChatMessage.ChatContentType.PICTURE
											.getValue()) {
										message.what = SEND_PIC_MSG_FAIL_WHAT;
									}
									message.arg1 = chatDataList.indexOf(sending);
									sendMsgFinishHandler.sendMessage(message);
								}
							} catch (JSONException e) {
								Log.v(TAG, "-------" + e.toString());
								e.printStackTrace();
							}

						}

						@Override
						public void onRecvCancelled(HttpRequestBase request) {
						}

						@Override
						public void onReceiving(HttpRequestBase request,
								int dataSize, int downloadSize) {
						}
					});
		}

		/**
		 * Loads the full card with the user's current longitude and latitude as a GET request. On
		 * status 0 it sends the parsed CardItem in msg.obj with GET_CARD_DETAIL_WHAT to the
		 * caller's handler. Any other status sends nothing.
		 */
		public void getCardDetail(int cardId, final Handler handler) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("card_id", "" + cardId));
			params.add(new BasicNameValuePair("longitude", ""
					+ IShareContext.getInstance().getCurrentUserLocation().longitude));
			params.add(new BasicNameValuePair("latitude", ""
					+ IShareContext.getInstance().getCurrentUserLocation().latitude));

			HttpTask.startAsyncDataGetRequset("https://www.app-server.example/card/Get_Card_Detail_C",
					params, new IShareHttpDataResponse() {
						@Override
						public void onRecvOK(HttpRequestBase request,
								String result) {
							super.onRecvOK(request, result);
							try {
								Log.v(TAG, "card: " + result);
								if (status == 0) {

									Message message = new Message();
									message.what = GET_CARD_DETAIL_WHAT;
									JSONObject dataObject = responseJsonObject
											.getJSONObject("data");
									CardItem item = JsonObjectUtil
											.parseJsonObjectToCardItem(dataObject);
									message.obj = item;
									handler.sendMessage(message);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					});
		}

		/**
		 * On status 0 it sets orderStatus to 0 locally and, if the screen is visible, redraws the
		 * order panel from that value without fetching the detail again.
		 */
		public void cancelOrder(int borrowUid, int cardId) {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("borrow_uid", "" + borrowUid));
			params.add(new BasicNameValuePair("card_id", "" + cardId));
			params.add(new BasicNameValuePair("card_type", ""
					+ CardConstances.CardClass.SHARECARD.getValue()));

			HttpTask.startAsyncDataPostRequest("https://www.app-server.example/order/Cancel_Order_C",
					params, new IShareHttpDataResponse() {
						@Override
						public void onRecvOK(HttpRequestBase request,
								String result) {
							super.onRecvOK(request, result);
							if (status == 0) {
								currentDynamicDetail.orderStatus = 0;
								if (isActivityVisible) {

									initPayActionTv();
								}
							}
						}
					});
		}

		/**
		 * Called by both exit paths, the home button and the back key, just before finishActivity.
		 * The "total" field is read from the reply but not kept.
		 */
		public void clearUnReadChat(int toUid, int cardId) {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("to_uid", "" + toUid));
			params.add(new BasicNameValuePair("card_id", "" + cardId));
			params.add(new BasicNameValuePair("card_type", ""
					+ CardConstances.CardClass.SHARECARD.getValue()));

			HttpTask.startAsyncDataPostRequest("https://www.app-server.example/chat/Clear_Unread_Chat_Num_C",
					params, new IShareHttpDataResponse() {
						@Override
						public void onRecvOK(HttpRequestBase request,
								String result) {
							super.onRecvOK(request, result);

							if (status == 0) {
								if (JsonObjectUtil.isNotEmptyValue("data",
										responseJsonObject)) {
									try {
										JSONObject dataObject = responseJsonObject
												.getJSONObject("data");
										if (JsonObjectUtil.isNotEmptyValue(
												"total", dataObject)) {
											dataObject.getInt("total");
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}

								}

							}
						}
					});
		}

	}

	/**
	 * Created in onCreate before any request is made, and used by every listener and push handler
	 * afterwards.
	 */
	private HttpInteract httpInteract;

	/**
	 * The order matters here: the ids are read before the stack push and before getDynamicDetail
	 * uses them, and views are bound before any callback can touch them. The push and broadcast
	 * registrations made here are undone in unRegister.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_share_card);

		// 判断前一个activity传来的值，用来初始化界面
		Intent intent = getIntent();
		if (intent != null) {
			// getIntExtra returns the default 0 when the extra was stored as a String. In that
			// case the String is parsed: "37" gives 37, and a non-numeric value throws
			// NumberFormatException, which is caught and leaves oppositeUid at 0.
			oppositeUid = intent.getIntExtra(PARAMETER_OPPOSITE_UID, 0);
			
			if (oppositeUid == 0) {
				String oppsite = intent.getStringExtra(PARAMETER_OPPOSITE_UID);
				if (oppsite != null) {
					int oppsiteInt = 0;
					try {
						oppsiteInt = Integer.valueOf(oppsite);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					if (oppsiteInt != 0) {
						oppositeUid = oppsiteInt;
					}
				}
			}

			cardId = intent.getIntExtra(PARAMENTER_CARDID, 0);
		}
		// Applied after the intent, so values saved in onSaveInstanceState win when the activity
		// is recreated.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(PARAMETER_OPPOSITE_UID)) {
				oppositeUid = savedInstanceState.getInt(PARAMETER_OPPOSITE_UID);
			}
			if (savedInstanceState.containsKey(PARAMENTER_CARDID)) {
				cardId = savedInstanceState.getInt(PARAMENTER_CARDID);
			}

		}

		// Each onCreate pushes its pair and finishActivity pops one. onRestart peeks at the top to
		// restore the shared static ids that another chat instance may have overwritten.
		Global.chatInfoStack.push(new int[] { cardId, oppositeUid });

		// 初始化view组件
		shopIv = (ImageView) findViewById(R.id.chat_shop_iv);
		shopNameTv = (TextView) findViewById(R.id.chat_shop_name_tv);
		shopLocationTv = (TextView) findViewById(R.id.chat_shop_location_tv);
		discountTv = (TextView) findViewById(R.id.chat_discount_tv);
		chatHintTv = (TextView) findViewById(R.id.chat_hint_tv);
		callPhoneIv = (ImageView) findViewById(R.id.chat_share_call_phone_iv);

		sendBtn = (FButton) findViewById(R.id.chat_send_msg_btn);
		msgEt = (EditText) findViewById(R.id.chat_msg_et);
		containerLayout = (FrameLayout) findViewById(R.id.chat_listview_container_layout);

		
		// Added to containerLayout only after the detail request has started, and bound to chat
		// data in getDynamicDetail's callback.
		chatPullRefreshView = new ChatPullToRefreshListView(this);
		
		shopLayout = (LinearLayout) findViewById(R.id.chat_share_shop_layout);
		sendPicIv = (ImageView) findViewById(R.id.chat_send_pic_iv);
		picSwitcher = (ViewSwitcher) findViewById(R.id.chat_share_pic_switcher);

		httpInteract = new HttpInteract();
		phoneCallListener = new PhoneCallListener();

		orderProcessStub = (ViewStub) findViewById(R.id.order_process_stub);
		// getChatRecords dismisses this loading view once the first history page arrives.
		LoadingViewManager.getInstance().addLoadingViewToActivity(
				CardChatActivity.this);

		// Everything else that depends on the card and order (header, panel, history, polling)
		// starts from this request's callback.
		httpInteract.getDynamicDetail(oppositeUid, cardId);

		containerLayout.addView(chatPullRefreshView);

		// 发送文本信息
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				chatHintTv.setVisibility(View.GONE);
				justSendChatMsg = new ChatMessage();
				justSendChatMsg.from_userId = Global.userId;
				justSendChatMsg.time = DateUtil
						.getCurrentTime("yyyy-MM-dd HH:mm:ss");
				justSendChatMsg.chat_content_type = ChatMessage.ChatContentType.TEXT
						.getValue();
				justSendChatMsg.chat_content = msgEt.getText().toString();
				justSendChatMsg.type = PushMessage.PushType.CHAT_CONTENT.getValue();
				justSendChatMsg.userId = Global.userId;

				// 发送中
				justSendChatMsg.sendStatus = ChatMessage.sendingFlag;

				// 显示到聊天界面
				chatDataList.add(justSendChatMsg);
				chatAdapter.notifyDataSetChanged();

				// 发送到服务器
				httpInteract.sendChatMessage(
						msgEt.getText().toString(),
						ChatMessage.ChatContentType.TEXT.getValue(), cardId,
						chatDataList.size() - 1, oppositeUid);

				// Clearing the text fires afterTextChanged, which disables sendBtn until the user
				// types again.
				msgEt.setText("");

				InputMethodManager imm = (InputMethodManager) CardChatActivity.this
						.getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(msgEt.getWindowToken(), 0);
			}
		});

		// 文本框内容变化的回调监听器
		msgEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only an empty string disables the button, so whitespace-only text such as " "
				// still enables it.
				if (!s.toString().equals("")) { // 有文本时，发送按钮可点击
					sendBtn.setEnabled(true);
				} else {
					sendBtn.setEnabled(false);
				}
			}
		});

		// 跳到卡片详情界面
		shopLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						if (msg.what == GET_CARD_DETAIL_WHAT) {
							Intent intent = new Intent(CardChatActivity.this,
									CardDetailActivity.class);
							CardItem item = (CardItem) msg.obj;
							intent.putExtra("WHO_COME",
									"CHAT_TO_CARD_DETAIL");
							intent.putExtra("PARAMETER_CARD_ITEM",
									item);
							startActivity(intent);
						}
					}
				};

				httpInteract.getCardDetail(cardId, handler);
			}
		});

		// 选择图片的意图
		final Intent sendPicIntent = new Intent(CardChatActivity.this,
				MultiImageSelectorActivity.class);

		// 是否显示调用相机拍照
		sendPicIntent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA,
				showCamera);
		// 选择模式
		sendPicIntent.putExtra(
				MultiImageSelectorActivity.EXTRA_SELECT_MODE,
				selectedMode);

		sendPicIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 图片最大可选数，每次点击时刷新
				sendPicIntent
						.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT,
								maxNum);
				startActivityForResult(sendPicIntent, REQUEST_IMAGE);
			}
		});

		// Registers this instance for three push types. Dispatcher then calls updateView, which
		// checks the type and the card id itself.
		Dispatcher.getInstance().addToDispatcherUpdateViewMap(PushMessage.PushType.CHAT_CONTENT,
				this);
		Dispatcher.getInstance().addToDispatcherUpdateViewMap(
				PushMessage.PushType.ORDER_STATE_CHANGE, this);

		Dispatcher.getInstance().addToDispatcherUpdateViewMap(
				PushMessage.PushType.ORDER_PRICE_CHANGE, this);

		
		mLocalBroadcastManager =  LocalBroadcastManager.getInstance(this);
		
		
		// On a "PAY_SUCCESS" broadcast it closes the manager's dialog, marks the local order PAID,
		// redraws the panel and opens the comment dialog, all without a server round trip.
		payResultReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals("PAY_SUCCESS")){
					// The broadcast can arrive while the activity is finishing. In that case
					// nothing is touched.
					if(isFinishing()) return;
					
					OrderOperationManager.getInstance(CardChatActivity.this).releaseDialog();
					currentDynamicDetail.orderStatus = Dynamic.OrderStatus.PAID.getValue();
					initPayActionTv();
					//显示评价数据窗口
					showCommentDialog();
				}
			}
		};
		mLocalBroadcastManager.registerReceiver(payResultReceiver, 
				new IntentFilter("PAY_SUCCESS")); 
		

		
		// Shown only while SPManager still reports a first entry. The flag is cleared before the
		// dialog opens, so the hint appears once.
		if (SPManager.getInstance().firstEnterChat()) {
			
			SPManager.getInstance().putFirstEnterChatFalse();

			DialogUtil.createFirstChatHintDialog(CardChatActivity.this);
		}
	}

	/**
	 * Lets the user resend a message marked as unsent. Confirming starts the resend, resets
	 * resendCount so the automatic retries in sendMsgFinishHandler begin again from 0, marks the
	 * message as sending, and redraws its row if that row is on screen. The request is
	 * asynchronous, so the reset and the status change happen before any result can come back.
	 */
	public void setListViewItemClickListener() {
		chatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				final ChatMessage chatMessage = chatDataList.get(position);
				// 发送失败的消息可重发
				if (chatMessage.sendStatus == ChatMessage.unSendedFlag) {
					new MaterialDialog.Builder(CardChatActivity.this).content("重新发送该条消息").positiveText("确定")
							.callback(new MaterialDialog.ButtonCallback() {
								@Override
								public void onPositive(MaterialDialog dialog) {
									super.onPositive(dialog);
									resendMessage(chatMessage, position);
									resendCount = 0;
									chatMessage.sendStatus = ChatMessage.sendingFlag;

									// getChildAt takes an index relative to the first visible row.
									// For example, position 12 with firstVisiblePosition 9 reads
									// child 3. Rows that are off screen pick up the new status
									// when the adapter binds them.
									int firstVisiblePosition = chatListView.getFirstVisiblePosition();
									int lastVisiblePosition = chatListView.getLastVisiblePosition();
									if (position >= firstVisiblePosition && position <= lastVisiblePosition) {
										ChatListAdapter.ViewHolder viewHolder = (ChatListAdapter.ViewHolder) chatListView.getChildAt(position - firstVisiblePosition).getTag();
										chatAdapter.updateMySendChatItem(position, viewHolder);
									}
								}
							}).show();
				}
			}
		});
	}

	/**
	 * Saves the shared static ids so that onCreate can restore them after the process or the
	 * activity is recreated.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt(CardChatActivity.PARAMENTER_CARDID,
				CardChatActivity.cardId);
		outState.putInt(CardChatActivity.PARAMETER_OPPOSITE_UID,
				CardChatActivity.oppositeUid);
	}


	/**
	 * When returning to this activity, it copies the top pair of Global.chatInfoStack back into
	 * the static ids, because another chat screen opened in the meantime may have replaced them.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (!Global.chatInfoStack.empty()) {
			int[] topStack = Global.chatInfoStack.peek();

			if (topStack != null && topStack[0] != cardId
					|| topStack[1] != oppositeUid) {
				CardChatActivity.cardId = topStack[0];
				CardChatActivity.oppositeUid = topStack[1];
			}
		}

	}

	/**
	 * unRegister also runs here so that destruction without the back key, such as a rotation, does
	 * not leave this instance in Dispatcher's lists.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 不经返回键的销毁(如旋转屏幕)也取消注册
		unRegister();
	}

	/**
	 * For each of the three push types, it first collects the entries that are this exact instance
	 * and then removes them with removeAll. Removing while the for-each loop runs would throw
	 * ConcurrentModificationException. It finally unregisters the pay receiver.
	 */
	public void unRegister() {
		ArrayList<DuePushUpdateView> lists = Dispatcher.getInstance().updateViewHashMap
				.get(PushMessage.PushType.CHAT_CONTENT);
		ArrayList<DuePushUpdateView> chatViewsToRemove = new ArrayList<DuePushUpdateView>();
		if (lists != null) {
			for (DuePushUpdateView view : lists) {
				// The identity test view == this decides the match, so other CardChatActivity
				// instances stay registered.
				if (view != null && (view instanceof CardChatActivity)
						&& view == this) {
					chatViewsToRemove.add(view);
				}
			}
			lists.removeAll(chatViewsToRemove);
		}

		ArrayList<DuePushUpdateView> orderStatusLists = Dispatcher
				.getInstance().updateViewHashMap
				.get(PushMessage.PushType.ORDER_STATE_CHANGE);
		ArrayList<DuePushUpdateView> orderStatusViewsToRemove = new ArrayList<DuePushUpdateView>();
		if (orderStatusLists != null) {
			for (DuePushUpdateView view : orderStatusLists) {
				if (view != null && (view instanceof CardChatActivity)
						&& view == this) {
					orderStatusViewsToRemove.add(view);
				}
			}
			orderStatusLists.removeAll(orderStatusViewsToRemove);
		}

		ArrayList<DuePushUpdateView> priceStatusLists = Dispatcher
				.getInstance().updateViewHashMap
				.get(PushMessage.PushType.ORDER_PRICE_CHANGE);
		ArrayList<DuePushUpdateView> priceViewsToRemove = new ArrayList<DuePushUpdateView>();
		if (priceStatusLists != null) {
			for (DuePushUpdateView view : priceStatusLists) {
				if (view != null && (view instanceof CardChatActivity)
						&& view == this) {
					priceViewsToRemove.add(view);
				}
			}
			priceStatusLists.removeAll(priceViewsToRemove);
		}
		
		
		mLocalBroadcastManager.unregisterReceiver(payResultReceiver);
	}

	/**
	 * Only a card with images and status 0 gets a thumbnail of its first image, sized 80x60 dp
	 * converted to pixels. A card without images gets the placeholder. Any status other than 0
	 * switches to child 1 and loads no image, even when images exist. The discount text is the
	 * number followed by a suffix.
	 */
	private void initCardShow(CardItem cardItem) {
		if (cardItem.cardImgs != null) {
			if (cardItem.status == 0) {
				picSwitcher.setDisplayedChild(0);
				ImageLoader.getInstance().displayImage(
						QiniuUtil.getInstance().getFileThumbnailUrl(
								cardItem.cardImgs[0],
								DisplayUtil.dip2px(80),
								DisplayUtil.dip2px(60)), shopIv);
			}
		} else {
			shopIv.setImageResource(R.drawable.load_empty);
		}

		// 下架情况
		if (cardItem.status != 0) {
			picSwitcher.setDisplayedChild(1);
		}

		shopNameTv.setText(cardItem.shopName);
		shopLocationTv.setText("地址: " + cardItem.shopLocation);

		discountTv.setText(cardItem.discount + "折");

	}

	/**
	 * Draws the order panel for the user's role. The card owner gets the owner layout: child 0
	 * while the status is below CONFIRM or equal to PAID, and child 1 with the amount due, modify
	 * and cancel at CONFIRM. Everyone else gets a pay button that is disabled and gray below
	 * CONFIRM or at PAID, and enabled with the amount at CONFIRM. Any other status leaves the
	 * panel as it was.
	 */
	private void initPayActionTv() {

		// owner part
		if (Global.userId
				.equals(currentDynamicDetail.cardItem.ownerId)) {
			// A ViewStub can be inflated only once, so the layout resource set just before
			// inflate() doubles as the "already inflated" marker. Once inflated, the other role's
			// layout can no longer be shown.
			if (orderProcessStub.getLayoutResource() == 0) {
				orderProcessStub.setLayoutResource(R.layout.order_owner_process);
				orderProcessStub.inflate();
				ownerProcessAnimator = (ViewAnimator) findViewById(R.id.owner_order_animator);
				modifyOrderMoneyBtn = (FButton) findViewById(R.id.order_change_money_btn);
				cancelOrderBtn = (FButton) findViewById(R.id.order_cancel_order_btn);
				orderProcessTv = (TextView) findViewById(R.id.order_pay_detail_tv);
				inputOrderMoneyBtn = (FButton) findViewById(R.id.order_input_money_btn);
			}

			if (currentDynamicDetail.orderStatus < Dynamic.OrderStatus.CONFIRM
					.getValue()
					|| currentDynamicDetail.orderStatus == Dynamic.OrderStatus.PAID
							.getValue()) {
				// The input-amount button advances OrderOperationManager with step 2, the same
				// step the modify button uses in the CONFIRM state.
				ownerProcessAnimator.setDisplayedChild(0);
				inputOrderMoneyBtn
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								OrderOperationManager.getInstance(
										CardChatActivity.this).goNextStep(
										2);// 改变折扣
							}
						});
			} else if (currentDynamicDetail.orderStatus == Dynamic.OrderStatus.CONFIRM
					.getValue()) {
				// 等待对方支付
				ownerProcessAnimator.setDisplayedChild(1);
				orderProcessTv.setText("等待对方支付￥"
						+ currentDynamicDetail.finalPayMoney);

				modifyOrderMoneyBtn
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								OrderOperationManager.getInstance(
										CardChatActivity.this).goNextStep(
										2);// 修改折

							}
						});
				cancelOrderBtn
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Passes the other party's id as borrow_uid, since this panel is
								// shown only to the card owner.
								httpInteract.cancelOrder(oppositeUid,
										cardId);
							}
						});

			}
		} else {
			if (currentDynamicDetail.orderStatus < Dynamic.OrderStatus.CONFIRM
					.getValue()
					|| currentDynamicDetail.orderStatus == Dynamic.OrderStatus.PAID
							.getValue()) {
				// The same guard appears in both lender branches because either state may be the
				// first one drawn.
				if (orderProcessStub.getLayoutResource() == 0) {
					orderProcessStub
							.setLayoutResource(R.layout.order_lender_process);
					orderProcessStub.inflate();
					orderLenderLayout = (LinearLayout) findViewById(R.id.order_lender_process_layout);
					payMoneyBtn = (FButton) findViewById(R.id.order_pay_money_btn);
				}

				// 灰色按钮状态
				payMoneyBtn.setEnabled(false);
				payMoneyBtn.setButtonColor(getResources().getColor(
						R.color.gray));
				if (currentDynamicDetail.orderStatus < Dynamic.OrderStatus.CONFIRM
						.getValue()) {
					payMoneyBtn.setText("需付款￥0");
				} else {
					payMoneyBtn.setText("交易完成");
				}

			}

			else if (currentDynamicDetail.orderStatus == Dynamic.OrderStatus.CONFIRM
					.getValue()) {
				if (orderProcessStub.getLayoutResource() == 0) {
					orderProcessStub
							.setLayoutResource(R.layout.order_lender_process);
					orderProcessStub.inflate();
					orderLenderLayout = (LinearLayout) findViewById(R.id.order_lender_process_layout);
					payMoneyBtn = (FButton) findViewById(R.id.order_pay_money_btn);
				}
				// Makes sure the lender panel is visible whenever payment is due.
				if (orderLenderLayout != null
						&& orderLenderLayout.getVisibility() != View.VISIBLE)
					orderLenderLayout.setVisibility(View.VISIBLE);

				payMoneyBtn.setEnabled(true);
				payMoneyBtn.setButtonColor(getResources().getColor(
						R.color.theme_pink));
				payMoneyBtn.setText("需支付￥"
						+ currentDynamicDetail.finalPayMoney);
				payMoneyBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						OrderOperationManager.getInstance(CardChatActivity.this).goNextStep(1);
					}
				});

			}

		}

	}

	/**
	 * Opens the dialer, via ACTION_DIAL, with the other party's number: a borrower gets the
	 * lender's phone and anyone else gets the borrower's. Without call permission, as reported by
	 * DeviceUtil, it shows a toast instead.
	 */
	class PhoneCallListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (DeviceUtil.isOpenCallPermission()) {
				String phone;
				if (currentUserType == OrderOperationManager.BORROWER_TYPE) {// borrower called lender
					phone = currentDynamicDetail.lendUser.userPhone;
				} else {
					phone = currentDynamicDetail.borrowUser.userPhone;
				}
				Intent intent = new Intent(Intent.ACTION_DIAL);
				Uri data = Uri.parse("tel:" + phone);
				intent.setData(data);
				CardChatActivity.this.startActivity(intent);
			} else {
				Toast.makeText(CardChatActivity.this, "请开启拨打电话权限",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Sends each picked image as its own message. It reads the EXIF rotation, measures the image,
	 * and shows a local "sending" message with a file URI. It then uploads compressed bytes, or
	 * the original file when "is_original" is set or compression returns null, and posts the
	 * uploaded file's URL through sendChatMessage. Each image is handled separately, so one failed
	 * upload does not stop the others.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 获取选择图片,一次性发送选择的多张图片
		if (requestCode == REQUEST_IMAGE) {
			if (resultCode == RESULT_OK) {
				mSelectPath = data
						.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);

				boolean isSendOriginalPic = data.getBooleanExtra(
						"is_original", false);

				// 为每张选定的图片拿到url
				for (int i = 0; i < mSelectPath.size(); i++) {
					String path = mSelectPath.get(i);
					Log.v(TAG, "path:-----" + path);

					int degree = 0;
					
					try {
						// If the EXIF data cannot be read, the IOException is caught and degree
						// stays 0, so the image is treated as unrotated.
						ExifInterface exif = new ExifInterface(path);
						String tag = ExifInterface.TAG_ORIENTATION;
						Log.v(TAG, "orientation: " + exif.getAttribute(tag));
						Log.v(TAG, "width: "
								+ exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
						Log.v(TAG, "height: "
								+ exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));
						
						int orientation = exif
								.getAttributeInt(
										ExifInterface.TAG_ORIENTATION,
										ExifInterface.ORIENTATION_NORMAL);
						switch (orientation) {
						case ExifInterface.ORIENTATION_ROTATE_180:
							degree = 180;
							break;
						case ExifInterface.ORIENTATION_ROTATE_90:
							degree = 90;
							break;
						case ExifInterface.ORIENTATION_ROTATE_270:
							degree = 270;
							break;
						}
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					
					

					// inJustDecodeBounds reads only the dimensions without decoding pixels. For a
					// photo stored as 4000x3000 with ROTATE_90, the swap below gives width 3000
					// and height 4000, the size as displayed.
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(path, options);
					int width = options.outWidth;
					int height = options.outHeight;
					if (degree == 90 || degree == 270) {
						int tem = width;
						width = height;
						height = tem;
					}
					// 先显示到界面，状态为发送中
					final ChatMessage justSendPic = new ChatMessage();
					justSendPic.from_userId = Global.userId;
					// The local file URI and picSizeInfo are kept on the message because
					// resendMessage turns the URI back into a path and builds the upload key from
					// these sizes.
					justSendPic.isLocalPic = true;
					justSendPic.picSizeInfo = new int[] { width, height };

					justSendPic.time = DateUtil
							.getCurrentTime("yyyy-MM-dd HH:mm:ss");
					justSendPic.chat_content_type = ChatMessage.ChatContentType.PICTURE
							.getValue();

					justSendPic.chat_content = Uri
							.fromFile(new File(mSelectPath.get(i))).toString(); // 显示

					Log.v(TAG, "content: ---" + justSendPic.chat_content);

					justSendPic.type = PushMessage.PushType.CHAT_CONTENT.getValue();
					justSendPic.userId = Global.userId;
					justSendPic.sendStatus = ChatMessage.sendingFlag;

					// 显示到聊天界面
					chatDataList.add(justSendPic);
					chatAdapter.notifyDataSetChanged();
					// Captured right after the add, while it is still the last index. The upload
					// finishes later, and sendChatMessage looks the message up at this index when
					// it runs.
					final int thisPicPosition = chatDataList.size() - 1;
					if (!isSendOriginalPic) {
						final byte[] bytes = ImageUtil
								.compressPicByPathAfterRotate(
										mSelectPath.get(i), width, height,
										degree);
						if (bytes != null) {
							// Reads ImageUtil.afterCompressedWidth and afterCompressedHeight right
							// after the compression call, so the key carries those sizes rather
							// than the measured width and height.
							String key = QiniuUtil.getInstance().generateKey(
									"pic",
									ImageUtil.afterCompressedWidth,
									ImageUtil.afterCompressedHeight);
							QiniuUtil.getInstance().uploadBytesDefault(bytes, key,
									new UpCompletionHandler() {
										@Override
										public void complete(String key,
												ResponseInfo info,
												JSONObject response) {
											if (info.isOK()) {
												Log.v(TAG,
														"pic Url:"
																+ QiniuUtil.getInstance().getFileUrl(key));
												httpInteract
														.sendChatMessage(
																QiniuUtil.getInstance().getFileUrl(
																		key),
																ChatMessage.ChatContentType.PICTURE
																		.getValue(),
																cardId,
																thisPicPosition,
																oppositeUid);
											} else {
												// An upload failure goes through the same handler as
												// a send failure, so it may be retried through
												// resendMessage, which re-uploads the original file.
												Message message = new Message();
												message.what = SEND_PIC_MSG_FAIL_WHAT;
												message.arg1 = thisPicPosition;
												sendMsgFinishHandler
														.sendMessage(message);
												Toast.makeText(
														IShareContext.mContext,
														"请检查网络",
														Toast.LENGTH_SHORT)
														.show();
											}

										}
									});

						} else {
							// When compression gives no bytes, the original file is uploaded with
							// a key built from the measured size.
							String key = QiniuUtil.getInstance().generateKey(
									"pic", width, height);
							sendOriginalPic(mSelectPath.get(i), key,
									thisPicPosition);
						}

					} else {
						String key = QiniuUtil.getInstance().generateKey(
								"pic", width, height);
						sendOriginalPic(mSelectPath.get(i), key,
								thisPicPosition);
					}

				}

			}

		}
	}

	/**
	 * 重发消息：图片的内容是本地文件地址，重新上传后再发送
	 */
	private void resendMessage(ChatMessage chatMessage, int position) {
		// A picture message still holds its local file URI, so getPath() gives back the file path,
		// and the key is rebuilt from the stored picSizeInfo. A resend always uploads the original
		// file, even if the first attempt sent compressed bytes. A text message is posted again
		// with the same content.
		if (chatMessage.chat_content_type == ChatMessage.ChatContentType.PICTURE.getValue()) {
			sendOriginalPic(Uri.parse(chatMessage.chat_content).getPath(), QiniuUtil.getInstance().generateKey(
					"pic", chatMessage.picSizeInfo[0], chatMessage.picSizeInfo[1]), position);
		} else {
			httpInteract.sendChatMessage(chatMessage.chat_content, chatMessage.chat_content_type, cardId, position, oppositeUid);
		}
	}

	/**
	 * 上传原图到七牛，成功后发送图片地址
	 */
	public void sendOriginalPic(String path, String key,
			final int thisPicPosition) {
		// On a successful upload it posts the file's URL as a picture message for thisPicPosition.
		// On failure it reports SEND_PIC_MSG_FAIL_WHAT with the same index and shows a network
		// toast.
		QiniuUtil.getInstance().uploadFileDefault(path, key,
				new UpCompletionHandler() {
					@Override
					public void complete(String key, ResponseInfo info,
							JSONObject response) {
						if (info.isOK()) {
							httpInteract.sendChatMessage(
									QiniuUtil.getInstance().getFileUrl(key),
									ChatMessage.ChatContentType.PICTURE
											.getValue(), cardId,
									thisPicPosition, oppositeUid);
						} else {
							Message message = new Message();
							message.what = SEND_PIC_MSG_FAIL_WHAT;
							message.arg1 = thisPicPosition;
							sendMsgFinishHandler.sendMessage(message);
							Toast.makeText(IShareContext.mContext, "请检查网络",
									Toast.LENGTH_SHORT).show();

						}

					}
				});
	}

	/**
	 * The action bar's home button follows the same exit path as the back key: it clears unread
	 * counts, sets result 0 and calls finishActivity.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
			httpInteract.clearUnReadChat(oppositeUid, cardId);

			Intent intent = new Intent(CardChatActivity.this,
					DynamicFragment.class);
			CardChatActivity.this.setResult(0, intent);

			finishActivity();
			break;
		}

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Filters pushes down to this conversation. A chat push is added only when it is for this
	 * card, comes from the other user and its server_id is not already in the list, since polling
	 * may have added it already. Order and price pushes that match the card and user pair trigger
	 * a detail refetch instead of applying the push's own fields.
	 */
	@Override
	public void updateView(PushMessage pushMessage) {
		if (pushMessage.type == PushMessage.PushType.CHAT_CONTENT.getValue()) {
			ChatMessage chatMessage = (ChatMessage) pushMessage;
			if (chatMessage.card_id == cardId
					&& (oppositeUid + "").equals(chatMessage.from_userId)) {
				Log.v(TAG, "chat update msg: " + chatMessage.chat_content);

				if (!chatIsInChatList(chatMessage.server_id)) {
					chatAdapter.chatMessageList.add(chatMessage);
					chatAdapter.notifyDataSetChanged();
				}

			}
		} else if (pushMessage.type == PushMessage.PushType.ORDER_STATE_CHANGE.getValue()) {
			Log.v(TAG, "update view due order state change");
			OrderStatusChangeMessage orderStatusChangeMessage = (OrderStatusChangeMessage) pushMessage;

			// && binds tighter than ||, so this accepts either order of the pair. For example,
			// borrowUid 5 and lendUid 9 match when Global.userId is "9" and oppositeUid is 5.
			boolean isAimCurrent = false;

			if (("" + orderStatusChangeMessage.borrowUid).equals(Global.userId)
					&& ("" + orderStatusChangeMessage.lendUid)
							.equals("" + oppositeUid)
					|| ("" + orderStatusChangeMessage.lendUid)
							.equals(Global.userId)
					&& ("" + orderStatusChangeMessage.borrowUid)
							.equals("" + oppositeUid)) {
				isAimCurrent = true;
			}

			// The refetch writes into the existing detail object, and the local handler redraws
			// the panel only after that write has finished.
			if (orderStatusChangeMessage.cardId == cardId && isAimCurrent) {
				Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						if (msg.what == GET_DYNAMIC_DETAIL_WHAT) {
							initPayActionTv();
						}
					}
				};

				// 必须重新获取dynamicDetail并write进去
				// initPayActionTv是在里面的handler来控制执行的
				httpInteract.getAndWriteIntoDynamicDetail(oppositeUid, cardId,
						handler);
			}
		} else if (pushMessage.type == PushMessage.PushType.ORDER_PRICE_CHANGE.getValue()) {
			// Uses the same pair test and the same refetch-then-redraw path as the order-state
			// case.
			PriceUpdateMessage priceUpdateMessage = (PriceUpdateMessage) pushMessage;
			boolean isAimCurrent = false;
			if (("" + priceUpdateMessage.borrowUid).equals(Global.userId)
					&& ("" + priceUpdateMessage.lendUid).equals("" + oppositeUid)
					|| ("" + priceUpdateMessage.lendUid).equals(Global.userId)
					&& ("" + priceUpdateMessage.borrowUid)
							.equals("" + oppositeUid)) {
				isAimCurrent = true;
			}

			if (priceUpdateMessage.cardId == cardId && isAimCurrent) {
				Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						if (msg.what == GET_DYNAMIC_DETAIL_WHAT) {
							initPayActionTv();
						}

					}
				};

				// 必须重新获取dynamicDetail并write进去
				// initPayActionTv是在里面的handler来控制执行的
				httpInteract.getAndWriteIntoDynamicDetail(oppositeUid, cardId,
						handler);
			}
		}
	}

	/**
	 * Called by OrderOperationManager after an order step, so the panel reflects the detail that
	 * the manager changed.
	 */
	@Override
	public void afterOrderOperateCallback() {
		initPayActionTv();
	}

	/**
	 * Builds the web-page share for the card. The title depends on whether the target is a moment
	 * and on the user's role. The text and the owner flag in the link depend on the role, with 1
	 * for a lender and 0 otherwise. Because currentUserType holds one of two values, the
	 * BORROWER_TYPE test for the title and the LENDER_TYPE test for the text always pick matching
	 * sides.
	 */
	@Override
	public Platform.ShareParams getShareParams(boolean isWechatMoment) {
		Platform.ShareParams sp = new Platform.ShareParams();
		CardItem cardItem = currentDynamicDetail.cardItem;
		if (isWechatMoment) {
			if (currentUserType == OrderOperationManager.BORROWER_TYPE) {// 借卡者

				sp.setTitle(String.format(
						getString(R.string.wechat_moment_borrow_share_title),
						cardItem.shopName, cardItem.discount));
			} else {
				sp.setTitle(String.format(
						getString(R.string.wechat_moment_lend_share_title),
						cardItem.shopName, cardItem.discount));

			}
		} else {
			sp.setTitle(getString(R.string.wechat_share_title));
		}

		sp.setShareType(Platform.SHARE_WEBPAGE);

		String text;

		
        String url = "http://www.app-server.example/share?id=" + cardId + "&city_id=" + Global.cityId;
        
		if (currentUserType == OrderOperationManager.LENDER_TYPE) {
			text = "我在卡帮分享了一张" + cardItem.shopName + "的" + cardItem.discount
					+ "折会员卡,有需要的可以上卡帮联系我哦!";
			url += "&owner=1";
		} else {
			text = "我在卡帮借到了一张" + cardItem.shopName + "的" + cardItem.discount
					+ "折会员卡,帮我省了很多钱";
			url += "&owner=0";
		}
		
		sp.setUrl(url);
		sp.setText(text);

		sp.setImageUrl(getString(R.string.wechat_share_icon));
		
		
		return sp;
	}

	/**
	 * Takes over the back key: on the first press (repeat count 0) it clears unread counts, sets
	 * result 0 and finishes through finishActivity. It returns false in that case, while
	 * auto-repeats and other keys go to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		// 监控/拦截/屏蔽返回键
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			httpInteract.clearUnReadChat(oppositeUid, cardId);

			Intent intent = new Intent(CardChatActivity.this,
					DynamicFragment.class);
			CardChatActivity.this.setResult(0, intent);
			finishActivity();
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Tears down in order: it closes the manager's dialog, ends the trusteeship set up by
	 * trusteeOrder, unregisters pushes and the receiver, pops the pair pushed in onCreate, zeroes
	 * the static ids and finishes. onDestroy calls unRegister again afterwards.
	 */
	private void finishActivity() {
		OrderOperationManager.getInstance(this).releaseDialog();
		OrderOperationManager.getInstance(this).endTrustee();
		unRegister();

		if (!Global.chatInfoStack.empty()) {
			Global.chatInfoStack.pop();
		}

		CardChatActivity.oppositeUid = 0;
		CardChatActivity.cardId = 0;
		finish();
	}

	/**
	 * Message codes for the Handlers in this class. Each handler checks only its own codes, so the
	 * values need to differ only within one handler.
	 */
	public final int SEND_TEXT_MSG_SUCCESS_WHAT = 1;
	public final int SEND_PIC_MSG_SUCCESS_WHAT = 2;
	public final int SEND_TEXT_MSG_FAIL_WHAT = 3;
	public final int SEND_PIC_MSG_FAIL_WHAT = 4;
	public final int GET_CARD_DETAIL_WHAT = 5;
	public final int GET_DYNAMIC_DETAIL_WHAT = 6;
	public final String TAG = "CardChatAcvitity";

	/**
	 * One counter shared by all messages, not kept per message. It is reset only by a manual
	 * resend, so a later message's failures continue from whatever count an earlier message left.
	 */
	private int resendCount;
	private final int resendCountMax = 2; // 文本发送重试次数

	// 处理消息发送结果，失败时在有网络的情况下自动重发
	Handler sendMsgFinishHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == SEND_TEXT_MSG_SUCCESS_WHAT
					|| msg.what == SEND_PIC_MSG_SUCCESS_WHAT) {
				int chatServerId = msg.arg1;
				int msgPosition = msg.arg2;

				ChatMessage chatMessage = chatDataList.get(msgPosition);
				// 发送成功
				chatMessage.sendStatus = ChatMessage.sendedFlag;
				chatMessage.server_id = chatServerId;

				int firstVisiblePosition = chatListView
						.getFirstVisiblePosition();
				int lastVisiblePosition = chatListView.getLastVisiblePosition();

				if (msgPosition >= firstVisiblePosition
						&& msgPosition <= lastVisiblePosition) {
					ChatListAdapter.ViewHolder viewHolder = (ChatListAdapter.ViewHolder) chatListView
							.getChildAt(msgPosition - firstVisiblePosition)
							.getTag();
					chatAdapter.updateMySendChatItem(msgPosition, viewHolder);
				}

			} else if (msg.what == SEND_TEXT_MSG_FAIL_WHAT
					|| msg.what == SEND_PIC_MSG_FAIL_WHAT) {
				int position = msg.arg1;
				ChatMessage chatMessage = chatDataList.get(position);

				// A failure with no network is not retried, because resending would fail the same
				// way.
				if (!DeviceUtil.isOpenNetwork()) {// 检查网络,网络没通则直接显示失败
					Toast.makeText(CardChatActivity.this, "请检查网络连接",
							Toast.LENGTH_SHORT).show();
					// 发送失败
					chatMessage.sendStatus = ChatMessage.unSendedFlag;

					int firstVisiblePosition = chatListView
							.getFirstVisiblePosition();
					int lastVisiblePosition = chatListView
							.getLastVisiblePosition();

					if (position >= firstVisiblePosition
							&& position <= lastVisiblePosition) {
						ChatListAdapter.ViewHolder viewHolder = (ChatListAdapter.ViewHolder) chatListView
								.getChildAt(
										position - firstVisiblePosition)
								.getTag();
						chatAdapter.updateMySendChatItem(position, viewHolder);
					}

				} else if (resendCount <= resendCountMax) {// 有网络，则再重发几次
					resendMessage(chatMessage, position);
					resendCount++;
				} else {// 重发次数用完，显示发送失败
					chatMessage.sendStatus = ChatMessage.unSendedFlag;

					int firstVisiblePosition = chatListView
							.getFirstVisiblePosition();
					int lastVisiblePosition = chatListView
							.getLastVisiblePosition();

					if (position >= firstVisiblePosition
							&& position <= lastVisiblePosition) {
						ChatListAdapter.ViewHolder viewHolder = (ChatListAdapter.ViewHolder) chatListView
								.getChildAt(
										position - firstVisiblePosition)
								.getTag();
						chatAdapter.updateMySendChatItem(position, viewHolder);
					}
				}
			}
		}

	};

	/**
	 * Loads up to 20 messages before lastChatId. Each item is inserted at index 0, so a reply [a,
	 * b, c] ends up as c, b, a ahead of the messages already shown. Items with no content, or
	 * whose server_id is already listed, are skipped. The first load, with isRefersh false, also
	 * dismisses the loading view, starts polling, scrolls to the end and picks the call-button
	 * behaviour.
	 */
	@Override
	public void getChatRecords(int cardId, String toUid, int lastChatId,
			final boolean isRefersh) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("card_id", "" + cardId));
		params.add(new BasicNameValuePair("to_uid", toUid));
		params.add(new BasicNameValuePair("last_chatid", "" + lastChatId));
		params.add(new BasicNameValuePair("page_size", "" + 20));
		params.add(new BasicNameValuePair("card_type", ""
				+ CardConstances.CardClass.SHARECARD.getValue()));
		HttpTask.startAsyncDataPostRequest("https://www.app-server.example/chat/Get_Chat_New_C", params,
				new IShareHttpDataResponse() {
					@Override
					public void onRecvOK(HttpRequestBase request, String result) {
						super.onRecvOK(request, result);
						try {
							if (status == 0) {
								JSONArray dataArray = responseJsonObject
										.getJSONArray("data");
								for (int i = 0; i < dataArray.length(); i++) {
									JSONObject data = dataArray
											.getJSONObject(i);
									ChatMessage chatMessage = JsonObjectUtil
											.parseJsonToChatMsg(data);
									chatMessage.sendStatus = ChatMessage.sendedFlag;

									// Blank or missing content and messages already listed by
									// server_id are dropped, so overlapping pages and polled items
									// never show twice.
									if (chatMessage == null
											|| "".equals(chatMessage.chat_content)
											|| chatMessage.chat_content == null) {
										continue;
									} else {
										if (!chatIsInChatList(chatMessage.server_id)) {
											chatDataList.add(0, chatMessage);
										} else {
											// 已在聊天列表中的消息则忽略
											continue;
										}
									}
								}

								if (isRefersh) {
									// 拉下刷新回复完成
									chatPullToRefreshListView
											.onPullDownRefreshComplete();
								}

								// An empty page leaves the adapter alone. A page whose items were
								// all skipped still triggers a refresh.
								if (dataArray.length() > 0) {
									chatAdapter.notifyDataSetChanged();
								}

								// Polling starts only after this first full page, so polled
								// messages are appended after the history instead of mixing with
								// it.
								if (!isRefersh) {
									LoadingViewManager.getInstance()
											.dissmissLoadingView();

									// 从第一次得到完整历史聊天记录后才开启轮询
									startGetNewestMsgTiming();

									chatListView.setSelection(chatDataList
											.size() - 1);

									// 第一次进来的时候，若没聊天记录，且orderStatus小于confirm，且是borrow user
									// 则填入默认文字，且有聊天记录之后才能拨打电话

									if (chatDataList.size() == 0
											&& currentDynamicDetail.orderStatus < Dynamic.OrderStatus.CONFIRM
													.getValue()
											&& Global.userId
													.equals(currentDynamicDetail.borrowUser.userId)) {
										msgEt.setText("亲，我想借你这的卡用一下。");

										callPhoneIv
												.setOnClickListener(new View.OnClickListener() {

													@Override
													public void onClick(
															View v) {
														if (DeviceUtil
																.isOpenCallPermission()) {
															Toast.makeText(
																	IShareContext.mContext,
																	"为了减少对卡主的骚扰，必须有聊天记录之后才能拨打电话",
																			Toast.LENGTH_LONG)
																			.show();
														} else {
															Toast.makeText(
																	CardChatActivity.this,
																	"请开启拨打电话权限",
																		Toast.LENGTH_LONG)
																		.show();
														}
													}

												});

									} else {
										callPhoneIv
												.setOnClickListener(phoneCallListener);
									}

								}

							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});
	}

	/**
	 * Overrides ChatActivity's polling request. It fetches messages after lastChatId together with
	 * the current order. The chat array is read from its last element to its first and appended,
	 * so [a, b, c] is added as c, b, a. Duplicates by server_id and blank content are skipped. Any
	 * difference in order id, status or pay is then copied into currentDynamicDetail and redrawn.
	 */
	@Override
	public void pollingChat(int cardId, String toUId, int lastChatId) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("card_id", "" + cardId));
		params.add(new BasicNameValuePair("to_uid", toUId));
		params.add(new BasicNameValuePair("last_chatid", "" + lastChatId));

		params.add(new BasicNameValuePair("card_type", ""
				+ CardConstances.CardClass.SHARECARD.getValue()));
		HttpTask.startAsyncDataPostRequest("https://www.app-server.example/chat/Chat_Polling_C", params,
				new IShareHttpDataResponse() {
					@Override
					public void onRecvOK(HttpRequestBase request, String result) {
						super.onRecvOK(request, result);
						try {
							if (status == 0) {
								if (JsonObjectUtil.isNotEmptyValue("data",
										responseJsonObject)) {

									Log.v(TAG, "polling chat result: " + result);

									JSONObject dataObject = responseJsonObject
											.getJSONObject("data");

									if (JsonObjectUtil.isNotEmptyValue("chat",
											dataObject)) {
										JSONArray chatArray = dataObject
												.getJSONArray("chat");

										if (chatArray.length() > 0) {
											for (int i = chatArray.length() - 1; i >= 0; i--) {
												ChatMessage chatMessage = JsonObjectUtil
														.parseJsonToChatMsg(chatArray
																.getJSONObject(i));

												// 不重复加且不为空才加
												if (!chatIsInChatList(chatMessage.server_id)
														&& chatMessage.chat_content != null
														&& !""
																.equals(chatMessage.chat_content
																		.trim())) {
													chatMessage.sendStatus = ChatMessage.sendedFlag;
													chatDataList
															.add(chatMessage);

													Log.v(TAG,
															"polling add:"
																	+ chatMessage.chat_content);
												}
											}

											chatAdapter.notifyDataSetChanged();
										}
									}

									// 如果订单状态有所改变，才重新设定
									int orderId = 0;
									int orderStatus = 0;

									double pay = 0;
									if (JsonObjectUtil.isNotEmptyValue("order",
											dataObject)) {
										JSONObject orderObject = dataObject
												.getJSONObject("order");

										if (JsonObjectUtil.isNotEmptyValue(
												"order_id", orderObject)) {
											orderId = orderObject
													.getInt("order_id");
										}
										if (JsonObjectUtil.isNotEmptyValue(
												"status", orderObject)) {
											orderStatus = orderObject
													.getInt("status");
										}

										if (JsonObjectUtil.isNotEmptyValue(
												"pay", orderObject)) {
											pay = orderObject.getDouble("pay");
										}

									}

									// Redraws only on change. For example, a stored pay of 30.0
									// with a polled pay of 30.0 and a new status updates all three
									// fields and redraws once, while identical values leave the
									// panel alone.
									if (currentDynamicDetail.orderId != orderId
											|| currentDynamicDetail.orderStatus != orderStatus
											|| currentDynamicDetail.finalPayMoney != pay) {
										currentDynamicDetail.orderId = orderId;
										currentDynamicDetail.orderStatus = orderStatus;
										currentDynamicDetail.finalPayMoney = pay;
										initPayActionTv();

									}

								}
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}
}
