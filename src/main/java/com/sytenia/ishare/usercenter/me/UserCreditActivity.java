package com.sytenia.ishare.usercenter.me;

import android.os.Bundle;
import android.view.MenuItem;

import com.sytenia.ishare.IShareActivity;
import com.sytenia.ishare.IShareContext;
import com.sytenia.ishare.R;

/**
 * Opened from a credit push: tells the user that the credit check has changed.
 */
public class UserCreditActivity extends IShareActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_credit);
		IShareContext.getInstance().createActionbar(this, true, "信用认证");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
