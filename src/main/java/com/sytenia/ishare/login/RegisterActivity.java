/*
 * Registers a new account from a phone number, password and SMS code. onCreate binds the form and
 * wires the code button to ConfirmCodeController with a 60-second MTimer. The submit button runs
 * register only once checkInfo returns 0. register posts the form asynchronously. On status 0 its
 * callback stores uid and key in Global and SPManager, sets the push alias and records the phone,
 * then opens MainActivity and closes this screen. Other statuses and network errors only show a
 * toast.
 */
package com.sytenia.ishare.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.sytenia.ishare.Global;
import com.sytenia.ishare.IShareActivity;
import com.sytenia.ishare.IShareContext;
import com.sytenia.ishare.R;
import com.sytenia.ishare.SPManager;
import com.sytenia.ishare.http.HttpCode;
import com.sytenia.ishare.http.HttpDataResponse;
import com.sytenia.ishare.http.HttpTask;
import com.sytenia.ishare.main.MainActivity;
import com.sytenia.ishare.utils.CheckInfoValidity;
import com.sytenia.ishare.utils.ConfirmCodeController;
import com.sytenia.ishare.utils.DeviceUtil;
import com.sytenia.ishare.utils.JPushUtil;
import com.sytenia.ishare.utils.JsonObjectUtil;
import com.sytenia.ishare.utils.MD5;

import info.hoang8f.widget.FButton;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends IShareActivity {
	
	public static final int REGISTER_INTENT			= 1;
	public static final int FORGET_PASSWORD_INTENT	= 0;
	public static final String WHO_COME_INTENT_EXTRA = "WHO_COME_INTENT_EXTRA";
	
	private String TAG = "RegisterActivity";
	private EditText phoneEt;
	private EditText pwEt;
	private EditText validateCodeEt;
	private Button getCodeBtn;
	private FButton registerBtn;
	
	private ConfirmCodeController confirmCodeController;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		
		phoneEt = (EditText)findViewById(R.id.register_phone_et);
		pwEt = (EditText)findViewById(R.id.register_pw_et);
		validateCodeEt = (EditText)findViewById(R.id.register_validate_code_et);
		getCodeBtn = (Button)findViewById(R.id.register_get_confirm_btn);
		registerBtn = (FButton)findViewById(R.id.register_btn);
		// The countdown lasts 60 000 ms and ticks every 1 000 ms, so the code button shows about
		// 60 seconds of remaining time; the timer is handed to ConfirmCodeController along with
		// this activity.
		confirmCodeController = ConfirmCodeController.getInstance(this, new MTimer(60*1000, 1*1000));
		getCodeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the idle label passes this check, so clicks while onTick's countdown text
				// is shown do nothing until onFinish restores the label.
				if(getCodeBtn.getText().toString().equals("获取验证码")){
					String phone = phoneEt.getText().toString();
					// The number is validated before any code is requested; an invalid one gets
					// only a toast and no request.
					if(CheckInfoValidity.getInstance().phonePatternMatch(phone)){
						confirmCodeController.sendConfirmCode(phone, true);
					}
					else{
						Toast.makeText(RegisterActivity.this, "请输入正确的手机号", Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		IShareContext.getInstance().createActionbar(this, true, "注册");

		registerBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Log.v(TAG, "arrive out click");
				// register runs only when checkInfo returns 0; on 1 or 2 the toast shown by
				// checkInfo is the only feedback.
				if(checkInfo() == 0)
					register();
			}
		});
	}

	/**
	 * 
	 * @return int :error type 
	 * 				1 		: 手机号码格式错误
	 * 				2 		: 密码小于6位
	 * 				0 		: 正确
	 */
	private int checkInfo(){
		// Checks run phone first, so a bad phone reports 1 even if the password is also short; a
		// valid phone with password "abc12" (5 chars) gives 2. The length is measured on the
		// untrimmed text.
		String pwd = pwEt.getText().toString();
		int ret = 1;
		if(!CheckInfoValidity.getInstance().phonePatternMatch(phoneEt.getText().toString())){
			Toast.makeText(RegisterActivity.this, "手机号码格式错误", Toast.LENGTH_LONG).show();
		}
		else if( pwd.length() < 6){
			Toast.makeText(RegisterActivity.this, "密码要求6位及以上", Toast.LENGTH_SHORT).show();
			ret = 2;
		}
		else
			ret = 0;
		
		return ret;
	}
	
	
	/**
	 * The action-bar home item closes this screen, and the event is still passed on to the
	 * superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}
	
	class MTimer extends CountDownTimer{
		public MTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division floors the remaining time, e.g. 59 400 ms shows 59 s.
			getCodeBtn.setText("重新获取(" + millisUntilFinished / 1000 + "s)");
		}

		@Override
		public void onFinish() {
			// Restoring this exact idle label is what re-enables the get-code click handler, which
			// matches on the text.
			getCodeBtn.setText("获取验证码");
		}
	}

	
	/**
	 * 注册
	 */
	public void register(){
		List<BasicNameValuePair> getParams = new ArrayList<BasicNameValuePair>();
		getParams.add(new BasicNameValuePair("phone",phoneEt.getText().toString().trim()));
		// The password is trimmed and then MD5-hashed, so only the hash goes into the request.
		getParams.add(new BasicNameValuePair("pwd",MD5.md5(pwEt.getText().toString().trim())));
		getParams.add(new BasicNameValuePair("code",validateCodeEt.getText().toString().trim()));
		getParams.add(new BasicNameValuePair("channel", DeviceUtil.getMetaValue("UMENG_CHANNEL")));
		HttpTask.startAsyncDataPostRequest("https://www.app-service.example/auth/register", getParams, new HttpDataResponse() {
			
			public void onRecvOK(HttpRequestBase req, String data) {
				try {
					JSONObject root = new JSONObject(data);
					// status selects the outcome: 0 is success, 2 shows the not-logged-in string,
					// -3 shows the server's message, and anything else shows a generic error.
					int status = root.getInt("status");
					if(status == 0){
						Log.v(TAG, "result: status " + status);
						
						JSONObject dataObject = root.getJSONObject("data");
						
						if(JsonObjectUtil.isNotEmptyValue("uid", dataObject)){
                            Global.userId = dataObject.getString("uid");
                            SPManager.getInstance().saveUserId(Global.userId);
                        }
                        
                        if(JsonObjectUtil.isNotEmptyValue("key", dataObject)){
                            Global.key = dataObject.getString("key");
                            SPManager.getInstance().saveUserKey(Global.key);
                        }
                        
                        // When both key and session_key are present, session_key is applied last
                        // and is the key that stays stored.
                        if(JsonObjectUtil.isNotEmptyValue("session_key", dataObject)){
                            Global.key = dataObject.getString("session_key");
                            SPManager.getInstance().saveUserKey(Global.key);
                        }
						
						// The push alias is the MD5 of the user id and is skipped when the id is
						// the string "0".
						if(!"0".equals(Global.userId)){
							JPushUtil.getInstance(getApplicationContext()).setAlias(MD5.md5(Global.userId));
						}
						//保存手机号
						SPManager.getInstance().saveUserPhone(phoneEt.getText().toString().trim());
						//记录用户不在第一次登录
						SPManager.getInstance().putFirstLoginFalse();
						
						Toast.makeText(RegisterActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(RegisterActivity.this,MainActivity.class);
						// setFlags replaces any flags already on the intent; the new task clears the login screens.
						// finish() then removes this screen so back does not return to the form.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						RegisterActivity.this.finish();
					}else if(status == 2){
						Toast.makeText(RegisterActivity.this, R.string.not_login, Toast.LENGTH_LONG).show();
					}else if(status == -3){
						// getString throws JSONException if message is absent, which ends in the
						// catch below with no toast.
						Toast.makeText(RegisterActivity.this, root.getString("message"), Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(RegisterActivity.this,R.string.unknown_error, Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					Log.v(TAG, e.toString());
					e.printStackTrace();
				}

			}
			
			public void onRecvError(HttpRequestBase req, HttpCode code) {
				Log.v(TAG, "arrive recv error");
				Toast.makeText(RegisterActivity.this,"服务器错误", Toast.LENGTH_SHORT).show();
			}
			
			// Cancellation and progress callbacks do nothing here.
			public void onRecvCancelled(HttpRequestBase req) {
				
			}
			
			public void onReceiving(HttpRequestBase req, int totalSize, int currentSize) {
				
			}
		});
	}
}
