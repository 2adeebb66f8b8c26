/*
 * Sets up the screen with an action bar titled for credit checking, posts the same user request
 * the user tab uses, and writes into the text view whether check_credit is 1. The home arrow
 * closes the screen.
 */
package com.sytenia.ishare.usercenter.me;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.sytenia.ishare.IShareActivity;
import com.sytenia.ishare.IShareContext;
import com.sytenia.ishare.R;
import com.sytenia.ishare.http.HttpTask;
import com.sytenia.ishare.main.IShareHttpDataResponse;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;

/**
 * Opened from a credit push: shows whether the signed-in user's credit is checked, as the server
 * has it.
 */
public class UserCreditActivity extends IShareActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_credit);
		IShareContext.getInstance().createActionbar(this, true, "信用认证");
		final TextView creditTv = (TextView) findViewById(R.id.user_credit_tv);
		HttpTask.startAsyncDataPostRequest("https://www.service.example/user/Get_User_C", new ArrayList<BasicNameValuePair>(), new IShareHttpDataResponse() {
			@Override
			public void onRecvOK(HttpRequestBase request, String result) {
				super.onRecvOK(request, result);
				if (status == 0) {
					// optInt gives 0 when the key is absent, so only an explicit 1 counts as
					// checked.
					boolean checked = responseJsonObject.optJSONObject("data").optInt("check_credit") == 1;
					creditTv.setText(checked ? R.string.credit_checked : R.string.credit_not_check);
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow finishes the screen, and the item is still passed on to super.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
