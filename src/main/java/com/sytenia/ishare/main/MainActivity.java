package com.sytenia.ishare.main;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import com.sytenia.ishare.IShareActivity;
import com.sytenia.ishare.IShareContext;
import com.sytenia.ishare.R;
import com.sytenia.ishare.dynamic.DynamicFragment;
import com.sytenia.ishare.http.HttpTask;
import com.sytenia.ishare.usercenter.MeFragment;
import com.sytenia.ishare.utils.JsonObjectUtil;
import com.sytenia.ishare.utils.widget.NumberDotView;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The start screen: the dynamics tab and the user's tab, with the count of unread chats on the
 * dynamics tab.
 */
public class MainActivity extends IShareActivity {
	public static int totalUnReadCount;

	private Fragment dynamicFragment;
	private Fragment meFragment;
	private NumberDotView unreadDotView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		IShareContext.getInstance().createActionbar(this, false, getString(R.string.app_name));
		unreadDotView = (NumberDotView) findViewById(R.id.main_unread_dot);
		dynamicFragment = new DynamicFragment();
		meFragment = new MeFragment();
		getFragmentManager().beginTransaction().add(R.id.main_container, dynamicFragment)
				.add(R.id.main_container, meFragment).hide(meFragment).commit();
		findViewById(R.id.main_tab_dynamic).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getFragmentManager().beginTransaction().show(dynamicFragment).hide(meFragment).commit();
			}
		});
		findViewById(R.id.main_tab_me).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getFragmentManager().beginTransaction().show(meFragment).hide(dynamicFragment).commit();
			}
		});
		performUnReadCount();
	}

	/**
	 * Shows totalUnReadCount on the dynamics tab, or nothing when it is 0.
	 */
	public void performUnReadCount() {
		unreadDotView.setNumber(totalUnReadCount);
		unreadDotView.setVisibility(totalUnReadCount > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Asks the server for the number of unread chats and shows it.
	 */
	public void getUnReadCount() {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("chat_id", "0"));
		HttpTask.startAsyncDataPostRequest("http://www.app-server.example/dynamic/Dynamic_Polling_C", params, new IShareHttpDataResponse() {
			@Override
			public void onRecvOK(HttpRequestBase request, String result) {
				super.onRecvOK(request, result);
				try {
					if (status == 0) {
						JSONObject data = responseJsonObject.getJSONObject("data");
						if (JsonObjectUtil.isNotEmptyValue("unread", data)) {
							totalUnReadCount = data.getInt("unread");
							performUnReadCount();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
