/*
 * Hosts DynamicFragment and MeFragment in one container; both are added once and switched by
 * hiding and showing, so each keeps its state across tab changes. The unread count lives in the
 * static totalUnReadCount: getUnReadCount fetches it from the server, and performUnReadCount draws
 * it on the dot view. onCreate registers with Dispatcher for OFF_LINE pushes, which updateView
 * handles by turning the user into a visitor and opening LoginActivity. onDestroy removes that
 * registration.
 */
package com.sytenia.ishare.main;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.sytenia.ishare.Global;
import com.sytenia.ishare.IShareActivity;
import com.sytenia.ishare.IShareContext;
import com.sytenia.ishare.R;
import com.sytenia.ishare.SPManager;
import com.sytenia.ishare.chat.Dispatcher;
import com.sytenia.ishare.chat.DuePushUpdateView;
import com.sytenia.ishare.dynamic.DynamicFragment;
import com.sytenia.ishare.http.HttpTask;
import com.sytenia.ishare.login.LoginActivity;
import com.sytenia.ishare.model.Message.OFFLineMessage;
import com.sytenia.ishare.model.Message.PushMessage;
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
 * dynamics tab. A push that the account signed in elsewhere signs the user out.
 */
public class MainActivity extends IShareActivity implements DuePushUpdateView {
	/**
	 * Static and public, so it outlives this activity and other code can set it before
	 * performUnReadCount draws it. It starts at 0.
	 */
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
		// Both fragments are added here with MeFragment hidden, so the tab clicks only toggle
		// visibility and neither fragment is recreated.
		getFragmentManager().beginTransaction().add(R.id.main_container, dynamicFragment)
				.add(R.id.main_container, meFragment).hide(meFragment).commit();
		findViewById(R.id.main_tab_dynamic).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().beginTransaction().show(dynamicFragment).hide(meFragment).commit();
			}
		});
		findViewById(R.id.main_tab_me).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().beginTransaction().show(meFragment).hide(dynamicFragment).commit();
			}
		});
		// Draws the count already stored; nothing is fetched here.
		performUnReadCount();
		Dispatcher.getInstance().addToDispatcherUpdateViewMap(PushMessage.PushType.OFF_LINE, this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Dispatcher.getInstance().updateViewHashMap.get(PushMessage.PushType.OFF_LINE).remove(this);
	}

	/**
	 * The account signed in on another device: the user becomes a visitor and is sent to sign in.
	 */
	@Override
	public void updateView(PushMessage receivedMessage) {
		// The key is cleared both in memory and in storage, so later requests and a restart no
		// longer carry the old key. Global.userId is left as it is.
		PermissionJudge.getInstance().saveUserTypeToVisitor();
		Global.key = null;
		SPManager.getInstance().saveUserKey(null);
		// The cast relies on OFF_LINE pushes arriving as OFFLineMessage; offLineTime is shown
		// exactly as received.
		Toast.makeText(this, "您的账号于" + ((OFFLineMessage) receivedMessage).offLineTime + "在另一台设备登录", Toast.LENGTH_LONG).show();
		// LoginActivity opens on top, and this screen stays in the back stack.
		startActivity(new Intent(this, LoginActivity.class));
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
		// chat_id "0" is sent as given; HttpTask adds uid and key.
		params.add(new BasicNameValuePair("chat_id", "0"));
		HttpTask.startAsyncDataPostRequest("https://www.app-server.example/dynamic/Dynamic_Polling_C", params, new IShareHttpDataResponse() {
			@Override
			public void onRecvOK(HttpRequestBase request, String result) {
				// Runs before status and responseJsonObject are read below.
				super.onRecvOK(request, result);
				try {
					// Only status 0 with an "unread" value updates the count. For example, data
					// {"unread":3} sets totalUnReadCount to 3 and shows the dot with 3. Any other
					// case leaves the old count and dot unchanged.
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
