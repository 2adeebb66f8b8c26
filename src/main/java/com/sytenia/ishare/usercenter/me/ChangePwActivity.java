/*
 * Lets the user change their password. onCreate binds three text fields and a submit layout. The
 * layout's click handler reads the fields and validates them with checkInfoValidity. Valid input
 * goes to HttpInteract, which posts MD5 hashes of the old and new passwords asynchronously. The
 * response callback closes the activity only when the status is 0, and the action bar's home item
 * also closes it.
 */
package com.sytenia.ishare.usercenter.me;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.sytenia.ishare.IShareActivity;
import com.sytenia.ishare.IShareContext;
import com.sytenia.ishare.R;
import com.sytenia.ishare.http.HttpTask;
import com.sytenia.ishare.main.IShareHttpDataResponse;
import com.sytenia.ishare.utils.MD5;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;

public class ChangePwActivity extends IShareActivity{
	LinearLayout submitLayout;
	EditText originalPwEt;
	EditText newPwEt;
	EditText confirmPwEt;
	MClickListener mClickListener;
	HttpInteract httpInteract;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_pw_activity);
		IShareContext.getInstance().createActionbar(this, true, "修改密码");
		submitLayout = (LinearLayout) findViewById(R.id.submit_new_pw_layout);
		originalPwEt = (EditText) findViewById(R.id.original_pw_et);
		newPwEt = (EditText) findViewById(R.id.new_pw_et);
		confirmPwEt = (EditText) findViewById(R.id.confirm_pw_et);
		mClickListener = new MClickListener();
		httpInteract = new HttpInteract();
		
		// Only submitLayout gets this listener, so the id check in onClick matches the current
		// wiring.
		submitLayout.setOnClickListener(mClickListener);
		
	}

	
	class MClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.submit_new_pw_layout) {
				String oldPwd = originalPwEt.getText().toString();
				String newPwd = newPwEt.getText().toString();
				String confirmPwd = confirmPwEt.getText().toString();
				// A mismatched or short new password produces two toasts: checkInfoValidity shows
				// its specific message, then the generic one below is shown too.
				if(checkInfoValidity(oldPwd, newPwd, confirmPwd)) {
					httpInteract.submitChangePw(oldPwd, newPwd);
				} else {
					Toast.makeText(IShareContext.mContext, "您的输入不合法", Toast.LENGTH_LONG).show();
				}
			}
			
		}
		
	}
	
	/**
	 * Returns true only when all three values are non-null and non-empty, the new password equals
	 * the confirmation, and its length is at least 6. For example, "abc123" passes and "abc12"
	 * fails. Empty fields return false without a toast of their own.
	 */
	public boolean checkInfoValidity(
			String oldPw, 
			String newPw, 
			String confirmPw
	) {
		boolean isOk = false;
		if(oldPw == null || newPw == null || newPw == null || confirmPw == null ||
				"".equals(oldPw) || "".equals(newPw) || "".equals(confirmPw)) {
			return isOk;
		}
		
		if(!newPw.equals(confirmPw)) {
			Toast.makeText(IShareContext.mContext, "两次输入的新密码不相同", Toast.LENGTH_LONG).show();
		} else if(newPw.length() < 6) {
			Toast.makeText(IShareContext.mContext, "新密码的长度要大于6", Toast.LENGTH_LONG).show();
		} else {
			isOk = true;
		}
		
		return isOk;
	}
	
	class HttpInteract {
		public void submitChangePw(String oldPw, String newPw) {
			StringBuilder url = new StringBuilder("https://app.example/user/Update_Pwd_C");
			List<BasicNameValuePair> datas = new ArrayList<BasicNameValuePair>();
			// Both passwords leave the device only as MD5 hashes, never as the typed text.
			datas.add(new BasicNameValuePair("old_pwd", MD5.md5(oldPw)));
			datas.add(new BasicNameValuePair("new_pwd", MD5.md5(newPw)));
			// The post runs asynchronously, so the activity is closed when the response arrives,
			// not on click.
			HttpTask.startAsyncDataPostRequest(url.toString(), datas, new IShareHttpDataResponse(){
				@Override
				public void onRecvOK(HttpRequestBase request, String jsonData) {
					super.onRecvOK(request, jsonData);
					// status is read only after super.onRecvOK has handled the response. 0 closes
					// the screen and -1 reports a wrong password. Any other value shows nothing
					// and leaves the screen open.
					if(0 == status) {
						Toast.makeText(IShareContext.mContext, "密码修改成功", Toast.LENGTH_LONG).show();
						ChangePwActivity.this.finish();
					} else if(-1 == status) {
						Toast.makeText(IShareContext.mContext, "密码错误", Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			this.finish();
		}
		// Returns true for every menu item, so each selection is reported as handled, not only
		// home.
		return true;
	}
	
	
}
