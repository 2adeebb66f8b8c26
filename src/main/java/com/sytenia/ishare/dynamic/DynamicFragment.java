/*
 * Shows either the user's own order dynamics or a list of nearby orders, depending on the "type"
 * field the server returns, along with a ticker of nearby-order strings that advances on a timer.
 * onCreateView builds two pull-to-refresh lists and starts a pull-down refresh on the own-activity
 * list, whose listener calls HttpInteract.loadData. The response fills myActivityDataList or
 * nearbyDynamicDataList, then sends a message to getOrderListHandler, which makes the matching
 * container visible and notifies its adapter. While the fragment is started, pollingRunnable
 * re-posts itself every five seconds and asks for dynamics newer than the first entry, moving them
 * to the top. Chat and order-status pushes arrive through updateView, which either patches one row
 * in place or reloads from chatId 0.
 */
package com.sytenia.ishare.dynamic;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sytenia.ishare.Global;
import com.sytenia.ishare.IShareContext;
import com.sytenia.ishare.IShareFragment;
import com.sytenia.ishare.R;
import com.sytenia.ishare.chat.CardChatActivity;
import com.sytenia.ishare.chat.Dispatcher;
import com.sytenia.ishare.chat.DuePushUpdateView;
import com.sytenia.ishare.http.HttpCode;
import com.sytenia.ishare.http.HttpDataResponse;
import com.sytenia.ishare.http.HttpTask;
import com.sytenia.ishare.main.IShareHttpDataResponse;
import com.sytenia.ishare.main.MainActivity;
import com.sytenia.ishare.model.Dynamic;
import com.sytenia.ishare.model.Message.ChatMessage;
import com.sytenia.ishare.model.Message.OrderStatusChangeMessage;
import com.sytenia.ishare.model.Message.PushMessage;
import com.sytenia.ishare.model.User;
import com.sytenia.ishare.sharedcard.PullToRefreshBase;
import com.sytenia.ishare.sharedcard.PullToRefreshListView;
import com.sytenia.ishare.utils.DeviceUtil;
import com.sytenia.ishare.utils.DisplayUtil;
import com.sytenia.ishare.utils.JsonObjectUtil;
import com.sytenia.ishare.utils.WidgetController;
import com.sytenia.ishare.utils.view.MyScrollView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicFragment extends IShareFragment implements DuePushUpdateView {

	/**
	 * Message code that loadData sends to getOrderListHandler once a successful response has been
	 * merged into a list; the handler ignores any other code.
	 */
	private final int GET_ORDER_LIST_WHAT = 1;
	
	private HttpInteract httpInteract;
	private final String TAG = "OrderFragment";
	
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	
	private FrameLayout myActivityContainerLayout;
	private FrameLayout nearbyPullViewContainerLayout;
	private PullToRefreshListView myPullToRefreshView;
	private PullToRefreshListView nearbyPullToRefreshView;
	private ListView myActivityListView;
	private ListView nearbyActivityListView;
	private NearbyOrderListAdapter nearbyOrderListAdapter; 
	/**
	 * Own-activity entries, shared by reference with myActivityAdapter; list index equals row
	 * position, and polling inserts newer entries at index 0.
	 */
	ArrayList<Dynamic> myActivityDataList = new ArrayList<Dynamic>();
	/**
	 * Nearby entries, read straight from this field by NearbyOrderListAdapter, so a clear or add
	 * shows up after the next notifyDataSetChanged.
	 */
	ArrayList<Dynamic> nearbyDynamicDataList = new ArrayList<Dynamic>();
	private DynamicAdapter myActivityAdapter;
	/**
	 * Only ever written false, when an own-activity page comes back empty; a non-empty page passes
	 * a literal true to setHasMoreData instead of resetting this field.
	 */
	private boolean borrowHasMoreData = true;
	/**
	 * 1 means nearby list, 2 means own activity, taken from the "type" of each loadData response;
	 * it stays 0 until the first response, so the handler and the chat-push branch do nothing
	 * before then.
	 */
	private int activityType;
	private LinearLayout nearbyLayout;
	private final int pageSize = 12;
	private int lastClickPosition = -1 ;
	
	private MyScrollView scrollView;
	/**
	 * Parallel to scrollTimeList: entry i is shown at time i * 3000 ms on the ticker clock.
	 */
	private List<String> scrollList = new ArrayList<String>();
	private List<Long> scrollTimeList = new ArrayList<Long>();
	/**
	 * Ticker clock in milliseconds, advanced by 3000 on each Timer tick and never reset.
	 */
	private Long time = (long) 0;
	private final Long SCOLLVIEW_INTERVAL_TIME = (long) 3000;
	private final int POLLING_INTERVAL_TIME = 5000; //5秒
	
	/**
	 * Runs the ticker task on its own thread; onDestroy cancels it and sets it to null.
	 */
	Timer timer = new Timer();
	/**
	 * Side output of dynamicIsInList, holding the index of the match; it is meaningful only right
	 * after that method returns true.
	 */
	int foundDynamicIndex; //当返回已有的order时找到该order的索引
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		init(TAG);
		LayoutInflater lf = LayoutInflater.from(IShareContext.mContext);
		httpInteract = new HttpInteract();
		View	view = lf.inflate(R.layout.fragment_order, null);
		scrollView = (MyScrollView) view.findViewById(R.id.scrollView);
		nearbyLayout = (LinearLayout) view.findViewById(R.id.order_nearby_container_layout);
		nearbyPullViewContainerLayout = (FrameLayout) view.findViewById(R.id.order_nearby_pullview_container_layout);
		myActivityContainerLayout = (FrameLayout) view.findViewById(R.id.order_my_activity_container_layout);
		myPullToRefreshView = new PullToRefreshListView(IShareContext.mContext);
		nearbyPullToRefreshView = new PullToRefreshListView(IShareContext.mContext);
		// Must run after scrollView has been looked up, because it hands the ticker lists to that
		// view.
		initScrollView();
		initNearbyPullToRefreshView(nearbyPullToRefreshView);
		initMyPullToRefreshView(myPullToRefreshView);
		// Only the own-activity list is attached here; the nearby pull view is added later by
		// getOrderListHandler, and only when a response has type 1.
		myActivityContainerLayout.addView(myPullToRefreshView,0);
		// Starts the first pull-down refresh, which reaches loadData(0) through the listener set
		// in initMyPullToRefreshView.
		myPullToRefreshView.doPullRefreshing(true,500);
		// Registers for chat and order-state pushes, which are delivered to updateView; onDestroy
		// removes both registrations.
		Dispatcher.getInstance().addToDispatcherUpdateViewMap(PushMessage.PushType.CHAT_CONTENT, this);
		Dispatcher.getInstance().addToDispatcherUpdateViewMap(PushMessage.PushType.ORDER_STATE_CHANGE, this);
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Polling runs only between onStart and onStop, so no requests are sent while the fragment
		// is stopped.
		startPollingDynamicList();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		stopPollingDynamicList();
	}
	
	public void startPollingDynamicList () {
		// The first poll runs one interval after this call; after that, pollingRunnable schedules
		// each following run itself.
		timerHandler.postDelayed(pollingRunnable, POLLING_INTERVAL_TIME);
	}
	
	public void stopPollingDynamicList () {
		// Removing the pending callback breaks the self-reposting chain, so no further polls run
		// until startPollingDynamicList is called again.
		if (timerHandler != null && pollingRunnable != null ) 
			timerHandler.removeCallbacks(pollingRunnable);
	}
	
	/**
	 * Attaches the current (at first empty) lists to the ticker, requests fresh strings and starts
	 * the clock that advances the ticker.
	 */
	public void initScrollView () {
		scrollView.setLrcs(scrollList);
		scrollView.setTimes(scrollTimeList);
		getNearOrder();
		updateScrollView();
	}
	
	/**
	 * Posts the current location; on status 0, each string in data.list gets a start time 3000 ms
	 * after the previous one. For example, three strings get times 0, 3000 and 6000. Any other
	 * status is ignored, parse errors are only logged, and a transport error shows a toast.
	 */
	public void getNearOrder () {
		List<BasicNameValuePair> paramsList = new ArrayList<BasicNameValuePair>();
		paramsList.add(new BasicNameValuePair("longitude", IShareContext.getInstance().getCurrentUserLocation().longitude + ""));
		paramsList.add(new BasicNameValuePair("latitude", IShareContext.getInstance().getCurrentUserLocation().latitude + ""));
		String url = "https://www.app-server.example/order/Get_Near_Order_List_C";
		HttpTask.startAsyncDataPostRequest(url, paramsList, new HttpDataResponse() {
			@Override
			public void onRecvOK(HttpRequestBase request, String result) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					int status = jsonObject.getInt("status");
					if (status == 0) {
						JSONArray dataList = jsonObject.getJSONObject("data").getJSONArray("list");
						Long tmpTime = (long) 0;
						List<String> tmpScrollList = new ArrayList<String>();
						List<Long> tmpScrollTimeList = new ArrayList<Long>();
						for (int i = 0; i < dataList.length(); i++) {
							tmpScrollList.add(dataList.getString(i));
							tmpScrollTimeList.add(tmpTime);
							tmpTime += SCOLLVIEW_INTERVAL_TIME;
						}
						// New list objects replace the fields instead of being changed in place,
						// so the next two lines must hand the new references to scrollView.
						scrollList = tmpScrollList;
						scrollTimeList = tmpScrollTimeList;
						scrollView.setLrcs(scrollList);
						scrollView.setTimes(scrollTimeList);
					}
				} catch (Exception e) {
					Log.v(TAG, e.toString());
					e.printStackTrace();
				}
			}

			@Override
			public void onRecvError(HttpRequestBase request, HttpCode retCode) {
				Toast.makeText(IShareContext.mContext, "服务器错误", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onRecvCancelled(HttpRequestBase request) {}

			@Override
			public void onReceiving(HttpRequestBase request, int dataSize,
					int downloadSize) {}
		});
	}
	
	public void updateScrollView() {
		// Fixed-delay schedule: the first tick comes after 3000 ms, and each tick moves the clock
		// to 3000, 6000, 9000 and so on before passing it to changeCurrent.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				time += SCOLLVIEW_INTERVAL_TIME;
				scrollView.changeCurrent(time);
			}
		}, SCOLLVIEW_INTERVAL_TIME, SCOLLVIEW_INTERVAL_TIME);
	}
	
	/**
	 * Scroll loading is turned on and pull loading is turned off. Pull-down pages from the last
	 * nearby entry's chatId and simply completes when the list is empty. Pull-up only fetches the
	 * ticker strings again through getNearOrder.
	 */
	public void initNearbyPullToRefreshView(final PullToRefreshListView mPullToRefreshView) {
		mPullToRefreshView.setPullLoadEnabled(false);
		mPullToRefreshView.setScrollLoadEnabled(true);
        nearbyActivityListView = mPullToRefreshView.getRefreshableView();
        nearbyOrderListAdapter = new NearbyOrderListAdapter(IShareContext.mContext);
        nearbyActivityListView.setAdapter(nearbyOrderListAdapter);
		WidgetController.getInstance().removeListViewDefaultPressedBackground(nearbyActivityListView, IShareContext.mContext);
		WidgetController.getInstance().fadeListViewEdgeColor(nearbyActivityListView);
		 // Set a listener to be invoked when the list should be refreshed.
		mPullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (!DeviceUtil.isOpenNetwork()) {
					Toast.makeText(IShareContext.mContext, "网络已经断开", Toast.LENGTH_LONG).show();
					mPullToRefreshView.onPullDownRefreshComplete();
				}
				else {
					// The last entry's chatId acts as the paging cursor sent to loadData.
					int size = nearbyDynamicDataList.size();
					if (size > 0)
						httpInteract.loadData(nearbyDynamicDataList.get(size-1).chatId);
					else
						mPullToRefreshView.onPullDownRefreshComplete();
				}
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				getNearOrder();
			}
		});
	}

	/**
	 * Sets up the own-activity list. A row click clears that row's unread badge and opens
	 * CardChatActivity with request code 1. Pull-down reloads from chatId 0, and pull-up pages
	 * from the last entry's chatId. With no network, a toast is shown and the pending refresh is
	 * completed right away, so the spinner stops.
	 */
	public void initMyPullToRefreshView(final PullToRefreshListView mPullView) {
		mPullView.setPullLoadEnabled(false);
		mPullView.setScrollLoadEnabled(true);
		myActivityListView = mPullView.getRefreshableView();
		WidgetController.getInstance().removeListViewDefaultPressedBackground(myActivityListView, IShareContext.mContext);
		myActivityAdapter = new DynamicAdapter(IShareContext.mContext, myActivityDataList);
        myActivityListView.setAdapter(myActivityAdapter);
		WidgetController.getInstance().fadeListViewEdgeColor(myActivityListView);
		Drawable drawable = new ColorDrawable(getResources().getColor(R.color.window_background));
		myActivityListView.setDivider(drawable);
		myActivityListView.setDividerHeight(DisplayUtil.dip2px(1.0F));
		myActivityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Positions outside the data list, such as a footer row, are ignored.
				if (position < 0 || position >= myActivityDataList.size() )
					return; 
				lastClickPosition = position;
				Dynamic dynamic = myActivityDataList.get(position);
				if (dynamic.unReadCount != 0) {
					dynamic.unReadCount = 0;
					// Redraws only this row; this works because the clicked row is on screen.
					updateListViewItem(position, dynamic);
				}
				Intent intent = new Intent(IShareContext.mContext,CardChatActivity.class);
				intent.putExtra("PARAMENTER_CARDID", dynamic.cardId);
				int oppositeUid;
				// The user id is compared as a string. For example, if Global.userId is "42",
				// borrowUid is 42 and lendUid is 7, the chat opens with 7; otherwise it opens with
				// the borrower.
				if (Global.userId.equals(dynamic.borrowUid +"")) {
					oppositeUid = dynamic.lendUid;
				} else {
					oppositeUid = dynamic.borrowUid;
				}
				intent.putExtra("PARAMETER_OPPOSITE_UID", oppositeUid);
				startActivityForResult(intent,1); 
			}
		});
		mPullView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (!DeviceUtil.isOpenNetwork()) {
					Toast.makeText(IShareContext.mContext, "网络已经断开", Toast.LENGTH_LONG).show();
					mPullView.onPullDownRefreshComplete();
				}
				else {
					// chatId 0 asks for the first page, and the response clears the target list
					// before filling it.
					httpInteract.loadData(0);
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (!DeviceUtil.isOpenNetwork()) {
					Toast.makeText(IShareContext.mContext, "网络已经断开", Toast.LENGTH_LONG).show();
					mPullView.onPullUpRefreshComplete();
				}
				else {
					int size = myActivityDataList.size();
					// Paging falls back to a full first-page load when the list is empty.
					if (size > 0)
						httpInteract.loadData(myActivityDataList.get(size-1).chatId);
					else
						httpInteract.loadData(0);
				}
			}
		});
	}
	
	/**
	 * Shows the current time as month-day hour:minute, using the "MM-dd HH:mm" pattern of
	 * mDateFormat.
	 */
	private void setLastUpdateTime(PullToRefreshListView pullToRefreshListView) {
		String text = formatDateTime(System.currentTimeMillis());
		pullToRefreshListView.setLastUpdatedLabel(text);
	}
	
	private String formatDateTime(long time) {
		// A time of 0 produces an empty label instead of a formatted date.
		return (0 == time) ? "" : mDateFormat.format(new Date(time));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Refreshes the unread total only when the chat screen returned an intent and the fragment
		// is still attached; the cast assumes the host is MainActivity.
		if (data != null) 
			if (getActivity() != null)
				((MainActivity)getActivity()).getUnReadCount();
	}
	
	/**
	 * Adapter over the outer nearbyDynamicDataList field. getItem and getItemId both return the
	 * position itself, not the entry.
	 */
	class NearbyOrderListAdapter extends BaseAdapter {
		Context mContext;
		LayoutInflater layoutInflater;
		
		public NearbyOrderListAdapter(Context context) {
			mContext = context;
			layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return nearbyDynamicDataList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Row views are inflated once and then reused, so every field is set again on each
			// call.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.visitor_order_item, null);
			}
			TextView shopNameTv = (TextView) convertView.findViewById(R.id.visitor_order_item_shopname_tv);
			TextView discountTv = (TextView) convertView.findViewById(R.id.visitor_order_item_discount_tv);
			TextView shopDistanceTv = (TextView) convertView.findViewById(R.id.visitor_order_item_shop_distance_tv);
			TextView borrowerTv = (TextView) convertView.findViewById(R.id.visitor_order_item_borrower_name_tv);
			TextView lenderTv = (TextView) convertView.findViewById(R.id.visitor_order_item_lender_name_tv);
			TextView statusTv = (TextView) convertView.findViewById(R.id.visitor_order_item_status_tv);
			Dynamic dynamic = null;
			if (nearbyDynamicDataList != null && position >= 0 && position < nearbyDynamicDataList.size()) {
				dynamic = nearbyDynamicDataList.get(position);
			}
			if (dynamic != null) {
				shopNameTv.setText(dynamic.shopName);
				discountTv.setText(dynamic.discount + "折");
				shopDistanceTv.setText(dynamic.shopDistance + "km");
				String borrowUserName = dynamic.borrowNickName;
				if(borrowUserName!=null)
				{
					// Names of two or more characters are masked to their first character plus
					// "**", so "Alice" becomes "A**"; a one-character name is shown unchanged.
					if(borrowUserName.length()>=2)//判读借卡人昵称长度大于等于2
					{
						borrowUserName=borrowUserName.substring(0, 1)+"**";
					}
					borrowerTv.setText(borrowUserName);
				}
				
			}
			String lendUserName = dynamic.lendNickName;
			
			if(lendUserName!=null)
			{
				if(lendUserName.length()>=2)//判读出借人昵称长度大于等于2
				{
					lendUserName=lendUserName.substring(0, 1)+"**";
				}
				lenderTv.setText(lendUserName);
			}
			// Order status text comes from Dynamic.OrderStatus.getName, using the numeric
			// orderStatus.
			statusTv.setText(Dynamic.OrderStatus.getName(dynamic.orderStatus));
			return convertView;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v(TAG,"on destory");
		// Matches are collected first and then removed with removeAll, because removing from the
		// dispatcher list while iterating over it with for-each would throw
		// ConcurrentModificationException.
		ArrayList<DuePushUpdateView> views = Dispatcher.getInstance().updateViewHashMap.get(PushMessage.PushType.CHAT_CONTENT);
		ArrayList<DuePushUpdateView> _tem = new ArrayList<DuePushUpdateView>();
		if (views != null) {
			for (DuePushUpdateView view : views) {
				if (view instanceof DynamicFragment) {
					if (view == this) {
						_tem.add(view);
					}
				}
			}
			views.removeAll(_tem);
		}
		
		
		views = Dispatcher.getInstance().updateViewHashMap.get(PushMessage.PushType.ORDER_STATE_CHANGE);
		_tem = new ArrayList<DuePushUpdateView>();
		if (views != null) {
			for (DuePushUpdateView view : views) {
				if (view == this) {
					_tem.add(view);
				}
			}
			views.removeAll(_tem);
		}
		
		// Stops the ticker thread; timer is set to null so the cancel runs only once.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * A Handler created with no looper argument delivers on the thread that constructed the
	 * fragment. Type 2 shows the own-activity list and hides the nearby layout. Type 1 shows the
	 * nearby layout and sets the own-activity list to INVISIBLE, so it keeps its space. Any other
	 * type changes nothing.
	 */
	private Handler getOrderListHandler = new Handler () {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == GET_ORDER_LIST_WHAT) {
				if (activityType == 2) {
					if (myActivityContainerLayout.getVisibility() != View.VISIBLE) {
						myActivityContainerLayout.setVisibility(View.VISIBLE);
						nearbyLayout.setVisibility(View.GONE);
						myActivityAdapter.notifyDataSetChanged();
					} 
					else {
						myActivityAdapter.notifyDataSetChanged();
					}
				} else if (activityType == 1) {
					if (nearbyLayout.getVisibility() != View.VISIBLE) {
					    nearbyLayout.setVisibility(View.VISIBLE);
					    myActivityContainerLayout.setVisibility(View.INVISIBLE);
					    // The nearby pull view is added only once; adding a view that already has
					    // a parent would throw IllegalStateException.
					    if (nearbyPullToRefreshView.getParent() == null) {
					        nearbyPullViewContainerLayout.addView(nearbyPullToRefreshView,0);
					    }
				    } 
				    nearbyOrderListAdapter.notifyDataSetChanged();
				}
			}
		}
	};
	
	
	/**
	 * Groups the two dynamic requests. Both read and modify the fragment's lists and views through
	 * the outer instance.
	 */
	class HttpInteract {
		
		/**
		 * Asks for dynamics newer than chatId. status and responseJsonObject are inherited fields
		 * that the super.onRecvOK call fills in before they are read. The unread total is pushed
		 * to MainActivity only when it differs from the stored value.
		 */
		public void pollDynamic(int chatId) {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("chat_id", chatId+""));
			HttpTask.startAsyncDataPostRequest("https://www.app-server.example/dynamic/Dynamic_Polling_C",params, new IShareHttpDataResponse() {
				@Override
				public void onRecvOK(HttpRequestBase request, String result) {
					super.onRecvOK(request, result);
					if (status == 0) {
						try {
							if (JsonObjectUtil.isNotEmptyValue("data", responseJsonObject)) {
								JSONObject dataObject = responseJsonObject.getJSONObject("data");
								if (JsonObjectUtil.isNotEmptyValue("unread", dataObject)) {
									int totalUnRead = dataObject.getInt("unread");
									MainActivity parentActivity = (MainActivity)getActivity();
									if (parentActivity != null && MainActivity.totalUnReadCount != totalUnRead) {
										MainActivity.totalUnReadCount = totalUnRead;
										parentActivity.performUnReadCount();
									}
								}
								if (JsonObjectUtil.isNotEmptyValue("list",dataObject)) {
									JSONArray dataListArray = dataObject.getJSONArray("list");
									// Each item goes to index 0 in array order, so the last array
									// element ends up on top; for example, an array [A, B] puts B
									// first and A second. A known entry is first removed at
									// foundDynamicIndex, which the dynamicIsInList call just
									// before has set.
									for (int i=0; i<dataListArray.length();i++) {
										JSONObject itemObject = dataListArray.getJSONObject(i);
										Dynamic dynamic = JsonObjectUtil.parseJsonToDynamic(itemObject);
										if (dynamicIsInList(myActivityDataList,dynamic)) {
											myActivityDataList.remove(foundDynamicIndex);
											myActivityDataList.add(0, dynamic);
										} else {
											myActivityDataList.add(0,dynamic);
										}
									}
									// The adapter is notified only when at least one item arrived,
									// so empty polls cause no redraw.
									if (dataListArray.length() > 0) 
										myActivityAdapter.notifyDataSetChanged();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
		
		/**
		 * Requests one page of 12 entries near the user, starting after chatId (0 means from the
		 * start). The response's type picks the target list. A chatId of 0 clears that list first,
		 * while a later page only appends entries not already present. The matching refresh is
		 * then completed. Status 2 shows the not-logged-in toast, any other non-zero status shows
		 * an unknown-error toast, and both, like exceptions and transport errors, end in
		 * loadFailed.
		 */
		public void loadData(int chatId) {
			List<BasicNameValuePair> paramsList = new ArrayList<BasicNameValuePair>();
			paramsList.add(new BasicNameValuePair("page_size", ""+pageSize));
			paramsList.add(new BasicNameValuePair("longitude", IShareContext.getInstance().getCurrentUserLocation().longitude + ""));
			paramsList.add(new BasicNameValuePair("latitude", IShareContext.getInstance().getCurrentUserLocation().latitude + ""));
			paramsList.add(new BasicNameValuePair("chat_id", chatId+""));
			String url = "https://www.app-server.example/dynamic/Get_Dynamic_C";
			HttpTask.startAsyncDataPostRequest(url, paramsList, new HttpDataResponse() {
				@Override
				public void onRecvOK(HttpRequestBase request, String result) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						int status = jsonObject.getInt("status");
						Log.v(TAG,"result" + result);
						if (status == 0) {
							JSONObject dataObject = jsonObject.getJSONObject("data");
							// Overwritten by every response, so a later response can switch which
							// list is displayed.
							activityType = dataObject.getInt("type");
							if (JsonObjectUtil.isNotEmptyValue("unread", dataObject)) {
								int unReadCount = dataObject.getInt("unread");
								MainActivity.totalUnReadCount = unReadCount;
								if ( getActivity() != null ) {
									((MainActivity)getActivity()).performUnReadCount();
								}
							}
							JSONArray dataList = dataObject.getJSONArray("list");
							if (chatId == 0) {
								if (activityType == 1) {
									nearbyDynamicDataList.clear();
								} else if (activityType == 2) {
									myActivityDataList.clear();
								}
							}
							for (int i=0; i<dataList.length();i++) {
								JSONObject item = dataList.getJSONObject(i);
								Dynamic dynamic = JsonObjectUtil.parseJsonToDynamic(item);
								if (activityType == 2) {
								    if (chatId == 0)
								    	myActivityDataList.add(dynamic);
								    else {
								    	// Deduplication uses lend uid, borrow uid and card id, not
								    	// chatId, so an entry that is already listed keeps its old
								    	// data and position.
								    	if (!dynamicIsInList(myActivityDataList, dynamic)) {
								    		myActivityDataList.add(dynamic);
								    	}
								    }
							    } 
								else if (activityType == 1) {
									if (chatId == 0)
										nearbyDynamicDataList.add(dynamic);
									else {
										if (!dynamicIsInList(nearbyDynamicDataList, dynamic)) {
											nearbyDynamicDataList.add(dynamic);
										}
									}
								}
							}
							
							// Lists are changed before this message is sent, and the UI update
							// runs in getOrderListHandler.
							getOrderListHandler.sendEmptyMessage(GET_ORDER_LIST_WHAT);
							if (activityType == 2) {
								// chatId 0 came from a pull-down, so the pull-down is completed
								// and the update time is stamped; any other chatId came from a
								// pull-up.
								if (chatId == 0) {
									setLastUpdateTime(myPullToRefreshView);
									myPullToRefreshView.onPullDownRefreshComplete();
								}else {
									Log.e(TAG,"onPullDownRefreshComplete");
									myPullToRefreshView.onPullUpRefreshComplete();
								}
								if (dataList.length() == 0) 
								{
									borrowHasMoreData = false; 
									myPullToRefreshView.setHasMoreData(borrowHasMoreData);
								} else {
									myPullToRefreshView.setHasMoreData(true);
								}
								// On a first page whose last row is already visible, the footer is
								// hidden because the list does not scroll far enough to need it.
								if (chatId == 0 && myPullToRefreshView.isLastItemVisible()) {
									Log.v(TAG,"hideFooter");
									myPullToRefreshView.hideFooter();
								}
								else if (chatId == 0 && !myPullToRefreshView.isLastItemVisible()) {
									myPullToRefreshView.showFooter();
								}
							} else if (activityType == 1) {
								if (chatId == 0) {
									setLastUpdateTime(nearbyPullToRefreshView);
									nearbyPullToRefreshView.onPullDownRefreshComplete();
								}else {
									nearbyPullToRefreshView.onPullUpRefreshComplete();
								}
								// The nearby list always reports no more data after a load.
								nearbyPullToRefreshView.setHasMoreData(false);
							}
							
						} else if (status == 2) {
							Toast.makeText(IShareContext.mContext, R.string.not_login, Toast.LENGTH_LONG).show();
							loadFailed();
						}
						else
						{
							Toast.makeText(IShareContext.mContext, R.string.unknown_error, Toast.LENGTH_LONG).show();
							loadFailed();
						}
						
					} catch (Exception e ) {
						Log.v(TAG, e.toString());
						e.printStackTrace();
						loadFailed();
					}
				}
				@Override
				public void onRecvError(HttpRequestBase request, HttpCode retCode) {
					Toast.makeText(IShareContext.mContext, "服务器错误", Toast.LENGTH_SHORT).show();
					loadFailed();
				}
				@Override
				public void onRecvCancelled(HttpRequestBase request) {}
				@Override
				public void onReceiving(HttpRequestBase request, int dataSize,
						int downloadSize) {}
			});
		}

		// A failed load completes whichever pull started it.
		private void loadFailed() {
			myPullToRefreshView.onPullDownRefreshComplete();
			myPullToRefreshView.onPullUpRefreshComplete();
			nearbyPullToRefreshView.onPullDownRefreshComplete();
			nearbyPullToRefreshView.onPullUpRefreshComplete();
		}
	 }


	/**
	 * A chat push triggers a full reload only when the own-activity list is shown, is not empty,
	 * and the push's server_id is newer than the top entry. For example, with a top chatId of 120,
	 * server_id 125 reloads and 118 is ignored. An order-state push updates the first entry
	 * matching card, lender and borrower, or triggers a full reload when nothing matches.
	 */
	@Override
	public void updateView(PushMessage pushMessage) {
		if (pushMessage.type == PushMessage.PushType.CHAT_CONTENT.getValue()) {
			if (myActivityDataList != null && activityType == 2) {
				ChatMessage chatPushMessage = (ChatMessage) pushMessage;
				if (myActivityDataList.size() > 0) {
					int newestChatId = myActivityDataList.get(0).chatId;
					if (chatPushMessage.server_id > newestChatId) 
						httpInteract.loadData(0);
				}
			}
		} else if (pushMessage.type == PushMessage.PushType.ORDER_STATE_CHANGE.getValue()) {
				OrderStatusChangeMessage orderStatusChangeMessage = (OrderStatusChangeMessage) pushMessage;
				boolean flag = false;
				for (int i=0; i<myActivityDataList.size(); i++) {
					if (myActivityDataList != null && myActivityDataList.get(i) != null) {
					    Dynamic dynamic = myActivityDataList.get(i);
					    if (dynamic.cardId == orderStatusChangeMessage.cardId && dynamic.lendUid == orderStatusChangeMessage.lendUid
							  && dynamic.borrowUid == orderStatusChangeMessage.borrowUid) {
					    	flag = true;
					    	int firstVisiblePosition = myActivityListView.getFirstVisiblePosition();
					    	int lastVisiblePosition = myActivityListView.getLastVisiblePosition();
					    	// Only an on-screen row has a child view to redraw; an off-screen row
					    	// just keeps the new status and picks it up in its next getView.
					    	if (i >= firstVisiblePosition && i <= lastVisiblePosition ) {
					    	    myActivityDataList.get(i).orderStatus = orderStatusChangeMessage.orderStatus.getValue();	
								updateListViewItem(i, myActivityDataList.get(i));
					    	} else {
					    		myActivityDataList.get(i).orderStatus = orderStatusChangeMessage.orderStatus.getValue();
					    	}
					    	break;
					    }
					}
				}
				if (!flag) {
					httpInteract.loadData(0);
				}
		}
	}
	
	/**
	 * The child index is relative to the first visible row; for example, item 7 with first visible
	 * position 5 uses child 2. The row's ShareViewHolder tag is set by DynamicAdapter, and the
	 * counterpart user is chosen the same way as in the click handler.
	 */
	public void updateListViewItem(int itemIndex, Dynamic dynamic) {
		User showUser = new User();
		int firstVisiblePosition = myActivityListView.getFirstVisiblePosition();
		View view = myActivityListView.getChildAt(itemIndex - firstVisiblePosition);
		Log.v(TAG,"view :"+itemIndex + "  " + view);
		if (Global.userId.equals(dynamic.borrowUid +"")) {
			showUser.userName = dynamic.lendNickName;
			showUser.avatar = dynamic.lendAvatar;
		} else {
			showUser.userName = dynamic.borrowNickName;
			showUser.avatar = dynamic.borrowAvatar;
		}
		//  更新便捷share item
	    Log.v(TAG, "update share  view position:"+itemIndex);
	    ShareViewHolder shareViewHolder = (ShareViewHolder) view.getTag();
	    myActivityAdapter.createShareItem(showUser, dynamic, shareViewHolder);
	}
	
	/**
	 * Posts pollingRunnable on the thread that constructed the fragment.
	 */
	Handler timerHandler = new Handler();
	
	public Runnable pollingRunnable = new Runnable() {
		@Override
		public void run() {
		    // The cursor is the chatId of the top (newest) entry, or 0 when the list is empty.
		    int lastChatId = 0;
		    if (myActivityDataList.size() > 0) 
		    	lastChatId = myActivityDataList.get(0).chatId;
			httpInteract.pollDynamic(lastChatId);
			// Re-posting from inside run keeps the five-second cycle going until
			// stopPollingDynamicList removes it.
			timerHandler.postDelayed(pollingRunnable, POLLING_INTERVAL_TIME);
		}
	};
	
	/**
	 * Linear scan where identity is lend uid, borrow uid and card id. On the first match it writes
	 * the index to foundDynamicIndex and returns true; on no match the field keeps its previous
	 * value.
	 */
	private boolean dynamicIsInList (ArrayList<Dynamic> dynamicList, Dynamic newDynamic) {
		for (int i=0; i<dynamicList.size(); i++) {
			Dynamic dynamic = dynamicList.get(i);
			if (dynamic.lendUid == newDynamic.lendUid && dynamic.borrowUid == newDynamic.borrowUid &&
					dynamic.cardId == newDynamic.cardId) {
				foundDynamicIndex = i;
				return true;
			}
		}
		return false;
	}
	
}
