/*
 * Shows the current user's collected cards in a list. On creation the activity posts one request
 * that asks for page 1 with the largest int page size and sends the user's current longitude and
 * latitude. The response callback parses the returned JSON array into CardItem objects, appends
 * them to the shared dataList and notifies the adapter. Tapping a row opens CardDetailActivity
 * with that item and a marker naming this screen as the sender. Non-success statuses and JSON
 * failures are shown as toasts, while transport errors are only logged.
 */
package com.sytenia.ishare.usercenter.me;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.sytenia.ishare.IShareActivity;
import com.sytenia.ishare.IShareContext;
import com.sytenia.ishare.R;
import com.sytenia.ishare.http.HttpCode;
import com.sytenia.ishare.http.HttpDataResponse;
import com.sytenia.ishare.http.HttpTask;
import com.sytenia.ishare.model.CardItem;
import com.sytenia.ishare.sharedcard.CardDetailActivity;
import com.sytenia.ishare.sharedcard.CardListItemAdapter;
import com.sytenia.ishare.utils.JsonObjectUtil;
import com.sytenia.ishare.utils.widget.snackbar.SnackController;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardICollectActivity extends IShareActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card_ishare);
		IShareContext.getInstance().createActionbar(this, true, "我的收藏");
		// The list is created before both the request and the adapter because they share this one
		// instance: the callback appends to it and the adapter renders it.
		dataList = new ArrayList<CardItem>();
		mCollectionListView = (ListView) findViewById(R.id.usenter_ishare_listview);
		httpInteract = new HttpInteract();
		// This only starts the asynchronous request; its callback later fills dataList and
		// notifies the adapter assigned just below.
		httpInteract.getICollections();

		cardICollectAdapter = new CardListItemAdapter(dataList, this);
		mCollectionListView.setAdapter(cardICollectAdapter);
		mCollectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(CardICollectActivity.this,
						CardDetailActivity.class);
				// The position indexes dataList directly, since the adapter is backed by that same
				// list.
				intent.putExtra("PARAMETER_CARD_ITEM",
						dataList.get(position));
				intent.putExtra("PARAMETER_WHO_SEND",
						CardICollectActivity.CARDCOLLECT_TO_DETAIL);
				startActivity(intent);
			}
		});
	}

	/**
	 * Passed as the PARAMETER_WHO_SEND extra to identify this screen as the sender.
	 */
	public static final String CARDCOLLECT_TO_DETAIL = "CARDCOLLECT_TO_DETAIL";

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Home finishes the activity, and every item, home included, is still passed to the
		// superclass.
		case android.R.id.home:
			this.finish();
		}
		return super.onOptionsItemSelected(item);
	}

	HttpInteract httpInteract;
	private CardListItemAdapter cardICollectAdapter;
	private ListView mCollectionListView;
	private ArrayList<CardItem> dataList;
	public static final String TAG = "cardicollectactivity";

	class HttpInteract {

		public void getICollections() {
			List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
			// Page 1 with a page size of Integer.MAX_VALUE (2147483647) requests every collection
			// in a single response.
			nameValuePairs.add(new BasicNameValuePair("page_num", "1"));
			nameValuePairs.add(new BasicNameValuePair("page_size",
					"2147483647"));
			nameValuePairs.add(new BasicNameValuePair("longitude",
					IShareContext.getInstance().getCurrentUserLocation().longitude+""));
			nameValuePairs.add(new BasicNameValuePair("latitude",
					IShareContext.getInstance().getCurrentUserLocation().latitude+""));
			Log.v(TAG,"longitude"+"+"+"latitude"+IShareContext.getInstance().getCurrentUserLocation().longitude+"+"+
			IShareContext.getInstance().getCurrentUserLocation().latitude);
			HttpTask.startAsyncDataPostRequest("https://app.example/collection/Get_Collection_C",
					nameValuePairs, new HttpDataResponse() {

						@Override
						public void onRecvOK(HttpRequestBase request,
								String content) {
							Log.v(TAG,"result"+content);
							JSONObject dataArrayjsonObject;
							try {
								dataArrayjsonObject = new JSONObject(content);
								int status = dataArrayjsonObject
										.getInt("status");
								// Status 0 carries the data array, status 2 shows the
								// not-logged-in toast, and any other value shows the unknown-error
								// toast.
								if (status == 0) {
									JSONArray dataObject = dataArrayjsonObject
											.getJSONArray("data");
									// An empty array shows a six-second snackbar; the loop then
									// adds nothing, but notifyDataSetChanged still runs.
									if (dataObject.length() == 0) {
										new SnackController.Builder(
												CardICollectActivity.this)
												.withMessage("亲,您没有收藏的卡")
												.withDuration((short) 6000)
												.isComeInImmediate(true).show();
									}

									for (int i = 0; i < dataObject.length(); i++) {
										CardItem mCardItem = JsonObjectUtil
												.parseJsonObjectToCardItem(dataObject
														.getJSONObject(i));

										// Items are appended rather than replacing the list's
										// earlier contents.
										dataList.add(mCardItem);
									}
									cardICollectAdapter.notifyDataSetChanged();
								} else if (status == 2) {
									Toast.makeText(CardICollectActivity.this,
											R.string.not_login,
											Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(CardICollectActivity.this,
											R.string.unknown_error,
											Toast.LENGTH_LONG).show();
								}
							} catch (JSONException e) {
								// A missing status or data key, or malformed content, ends up
								// here; items parsed before the failure stay in dataList without
								// the adapter being notified.
								e.printStackTrace();
								Toast.makeText(CardICollectActivity.this,
										R.string.unknown_error,
										Toast.LENGTH_LONG).show();
							}

						}

						@Override
						public void onRecvError(HttpRequestBase request,
								HttpCode retCode) {
							// Transport failures are only logged, and the user sees no message.
							Log.v(TAG,"retCode"+retCode);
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
	}

}
