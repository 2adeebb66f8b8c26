/*
 * onCreate binds three views to open RegisterActivity, VerificationCodeLoginActivity and
 * AgreementActivity, and binds the WeChat button to show VisitorLoginDialogFragment. A local
 * broadcast receiver for "UPDATE_MEFRAGMENT" waits for sign-in. When it fires, MainActivity starts
 * in a cleared task and this screen finishes. The receiver is unregistered in onDestroy.
 */
package com.sytenia.ishare.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;

import com.sytenia.ishare.IShareActivity;
import com.sytenia.ishare.IShareContext;
import com.sytenia.ishare.R;
import com.sytenia.ishare.main.MainActivity;
import com.sytenia.ishare.main.VisitorLoginDialogFragment;

/**
 * Where a visitor signs in: sign-up, login with an SMS code, WeChat login, and the agreement.
 * When the WeChat login has signed the user in, the app continues at MainActivity.
 */
public class LoginActivity extends IShareActivity {
	private BroadcastReceiver signedInReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent main = new Intent(LoginActivity.this, MainActivity.class);
			// NEW_TASK with CLEAR_TASK removes every activity already in the task, so pressing
			// back in MainActivity does not return here or to the screens below.
			main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(main);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		IShareContext.getInstance().createActionbar(this, true, "登录");
		open(R.id.login_register_btn, RegisterActivity.class);
		open(R.id.login_code_btn, VerificationCodeLoginActivity.class);
		open(R.id.login_agreement_tv, AgreementActivity.class);
		findViewById(R.id.login_wechat_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new VisitorLoginDialogFragment().show(getFragmentManager(), VisitorLoginDialogFragment.TAG);
			}
		});
		// Registered from onCreate until onDestroy, so the broadcast is handled even while a
		// screen opened from here is in front.
		LocalBroadcastManager.getInstance(this).registerReceiver(signedInReceiver, new IntentFilter("UPDATE_MEFRAGMENT"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(signedInReceiver);
	}

	/**
	 * Makes a click on the view with viewId start screen. The view must exist in activity_login,
	 * or findViewById returns null.
	 */
	private void open(int viewId, final Class<?> screen) {
		findViewById(viewId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, screen));
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
