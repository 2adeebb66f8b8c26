/*
 * Shows a paged list of cards for the scheme passed in the launching intent, loaded from a promo
 * server endpoint. onCreate reads the scheme, builds the pull-to-refresh list around the shared
 * dataList, and asks for page 1 when the scheme is non-empty. Pull-down refresh and load-more set
 * the shared gestureType and pageNumber before each request. The HttpInteract response callback
 * reads those same fields to decide whether to clear the list and which gesture to complete.
 * Tapping a card opens its detail screen.
 */
package com.sytenia.ishare.sharedcard;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.sytenia.ishare.IShareActivity;
import com.sytenia.ishare.IShareContext;
import com.sytenia.ishare.R;
import com.sytenia.ishare.http.HttpCode;
import com.sytenia.ishare.http.HttpDataResponse;
import com.sytenia.ishare.http.HttpTask;
import com.sytenia.ishare.model.CardItem;
import com.sytenia.ishare.utils.DeviceUtil;
import com.sytenia.ishare.utils.JsonObjectUtil;
import com.sytenia.ishare.utils.WidgetController;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchemeCardActivity extends IShareActivity{
	
	public static String PARAMETER_SCHEME = "PARAMETER_SCHEME";
	//用来加载数据的容器
	public FrameLayout container;
	//展示数据的列表
	public ListView cardListView;
	PullToRefreshListView pullToRefreshListView;
	//展示数据的列表对应的数据
	public ArrayList<CardItem> dataList;
	public CardListItemAdapter cardListItemAdapter;
	
	private int pageNumber = 1;
	private int pageSize = 12;
	public static final int REFRESH_GESTURE = 1;
	public static final int LOAD_MORE_GESTURE = 2;
	/**
	 * Starts at 0, matching neither constant, so the first load from onCreate appends to the empty
	 * list and completes with the pull-up branch.
	 */
	private int gestureType;
	String schemeStr = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 setContentView(R.layout.activity_scheme);
		//获取用来加载数据的容器
		container = (FrameLayout)findViewById(R.id.container);
		//初始化data
		dataList = new ArrayList<CardItem>();
		//初始化和服务器交互的对象
		httpInteract =  new HttpInteract();
		
		// The list and its adapter are built before the first request because the response
		// callback writes into both.
		pullToRefreshListView = new PullToRefreshListView(this);
		initPullToRefreshListView(pullToRefreshListView);
		//获取要显示的scheme
		if(getIntent().hasExtra(PARAMETER_SCHEME)){
			schemeStr = getIntent().getStringExtra(PARAMETER_SCHEME);
		}
		// With no extra in the intent, schemeStr stays empty, no request is made and the list
		// stays blank.
		if(!schemeStr.equals("")){
			httpInteract.loadData(schemeStr,pageNumber);
		}
		container.addView(pullToRefreshListView);
	}
	
	public void initPullToRefreshListView(PullToRefreshListView pullToRefreshListView) {
		//禁用上拉刷新
		pullToRefreshListView.setPullLoadEnabled(false);
		//启用滚动到最底部自动加载更多操作
		pullToRefreshListView.setScrollLoadEnabled(true);

		cardListView = pullToRefreshListView.getRefreshableView();
		cardListItemAdapter = new CardListItemAdapter(dataList,this);
		cardListView.setAdapter(cardListItemAdapter);
		
		WidgetController.getInstance().removeListViewDefaultPressedBackground(cardListView, IShareContext.mContext);
		WidgetController.getInstance().fadeListViewEdgeColor(cardListView);
		cardListView.setDividerHeight(0);
		
		cardListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only positions that index into dataList open a detail screen. Any other position
				// is ignored.
				if(position>=0 && position<dataList.size()){
					Intent intent = new Intent(IShareContext.mContext,CardDetailActivity.class);
					intent.putExtra("PARAMETER_CARD_ITEM", dataList.get(position));
					intent.putExtra("PARAMETER_WHO_SEND", "INTENT_ITEM_TO_DETAIL");
					startActivity(intent);
				}
			}
		});
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (!DeviceUtil.isOpenNetwork()) {
					Toast.makeText(IShareContext.mContext, "网络已经断开", Toast.LENGTH_SHORT).show();
					pullToRefreshListView.onPullDownRefreshComplete();
				} else {
					gestureType = REFRESH_GESTURE;
					// A refresh restarts at page 1, and the successful response clears dataList
					// before adding the new cards.
					pageNumber = 1;
					httpInteract.loadData(schemeStr,pageNumber);
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (!DeviceUtil.isOpenNetwork()) {
					Toast.makeText(IShareContext.mContext, "网络已经断开", Toast.LENGTH_SHORT).show();
					pullToRefreshListView.onPullUpRefreshComplete();
				} else {
					gestureType = LOAD_MORE_GESTURE;
					// The page is advanced before the request. loadFailed steps it back, so a
					// failed load of page 3 leaves pageNumber at 2.
					pageNumber++;
					httpInteract.loadData(schemeStr,pageNumber);
				}
			}
		});
		
	}
	
	private HttpInteract httpInteract;
	
	//和服务器交互的类
	class HttpInteract{
		
		public void loadData(String scheme,int pageNum){
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The current user location is sent as text with each page request, and page_size is
			// always 12.
			params.add(new BasicNameValuePair("longitude", ""+IShareContext.getInstance().getCurrentUserLocation().longitude));
			params.add(new BasicNameValuePair("latitude", ""+IShareContext.getInstance().getCurrentUserLocation().latitude));
			params.add(new BasicNameValuePair("page_num", ""+pageNum));
			params.add(new BasicNameValuePair("page_size", ""+pageSize));
			
			HttpTask.startAsyncDataGetRequset("https://www.promo-service.example/card/Promo_Card_C", params, scheme,new HttpDataResponse(){
				@Override
				public void onRecvOK(HttpRequestBase request, String httpResult) {
					try {
						JSONObject jsonObject = new JSONObject(httpResult);
						int status = jsonObject.getInt("status");
						// Only status 0 touches the list. Any other status leaves the data as it was.
						if(status == 0){
							String title = "";
							if(JsonObjectUtil.isNotEmptyValue("title", jsonObject)){
								title = jsonObject.getString("title");
							}
							// The action bar title comes from the response and is empty when the
							// field is absent. It is rebuilt on every successful page.
							IShareContext.getInstance().createActionbar(SchemeCardActivity.this, true, title);
							if(gestureType == REFRESH_GESTURE) {
								dataList.clear();
							}
							JSONArray dataArray = jsonObject.getJSONArray("data");
							for(int i=0;i<dataArray.length();i++){
								JSONObject card = dataArray.getJSONObject(i);
								CardItem cardItem = JsonObjectUtil.parseJsonObjectToCardItem(card);
								dataList.add(cardItem);
							}
							cardListItemAdapter.notifyDataSetChanged();
							if(gestureType == REFRESH_GESTURE) {
								pullToRefreshListView.onPullDownRefreshComplete();
							} else {//LOAD_MORE_GESTURE
								pullToRefreshListView.onPullUpRefreshComplete();
							}
							// Load-more stays enabled while a page returns any cards. For example,
							// a page of 12 or even 1 card keeps it on, and only an empty page
							// turns it off.
							boolean hasMoreData = dataArray.length()==0?false:true;
							pullToRefreshListView.setHasMoreData(hasMoreData);
						} else {
							loadFailed();
						}
					} catch (JSONException e) {
						// A body without status or data, or one that is not JSON, is handled like
						// a server failure.
						e.printStackTrace();
						loadFailed();
					}
				}
				@Override
				public void onRecvError(HttpRequestBase request, HttpCode httpResult) {
					// A transport error shows a toast and then completes the gesture through
					// loadFailed.
					Toast.makeText(IShareContext.mContext, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
					loadFailed();
				}
				@Override
				public void onReceiving(HttpRequestBase request, int curByteSize,
						int totalByteSize) {}
				@Override
				public void onRecvCancelled(HttpRequestBase request) {}
			});
			
		}

		// A failed page completes its gesture, and the next load-more asks for the same page again.
		private void loadFailed(){
			if(gestureType == REFRESH_GESTURE) {
				pullToRefreshListView.onPullDownRefreshComplete();
			} else {
				// When gestureType is still 0 from the first load, pageNumber is not decremented
				// and only the pull-up completion is sent.
				if(gestureType == LOAD_MORE_GESTURE) {
					pageNumber--;
				}
				pullToRefreshListView.onPullUpRefreshComplete();
			}
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean resultBoolean = false;
		// The home button closes the screen. Any other item goes to the parent's handling.
		if (id == android.R.id.home) {
			finish();
			resultBoolean = true;
		}
		if(!resultBoolean){
			resultBoolean = super.onOptionsItemSelected(item);
		}
		return resultBoolean; 
	} 
	
}
