/*
 * Logs a user in with a phone number and an SMS code instead of a password. onCreate reuses the
 * registration view ids and relabels the submit button. The code button requests a code through
 * ConfirmCodeController while MTimer counts down 60 seconds. Submitting runs checkInfo, which only
 * checks the phone; codeLogin then posts phone, an empty pwd, the code and the channel. On status
 * 0 the callback stores uid and key in Global and SPManager and records the phone and the
 * first-login flag. It then opens MainActivity in a cleared task and finishes this screen.
 */
package com.sytenia.ishare.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import com.sytenia.ishare.utils.JsonObjectUtil;

import info.hoang8f.widget.FButton;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class VerificationCodeLoginActivity extends IShareActivity {
	
	private String TAG = "RegisterActivity";
	private EditText phoneEt;
	private EditText validateCodeEt;
	private Button getCodeBtn;
	private FButton registerBtn;
	
	private ConfirmCodeController confirmCodeController;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.verification_login);
		
		phoneEt = (EditText)findViewById(R.id.register_phone_et);
		validateCodeEt = (EditText)findViewById(R.id.register_validate_code_et);
		getCodeBtn = (Button)findViewById(R.id.register_get_confirm_btn);
		registerBtn = (FButton)findViewById(R.id.register_btn);
		// This is the same 60-second countdown with one-second ticks as registration; onTick
		// writes the remaining seconds into the code button.
		confirmCodeController = ConfirmCodeController.getInstance(this, new MTimer(60*1000, 1*1000));
		getCodeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clicks are ignored while the countdown label is shown; only the idle label
				// restored by onFinish lets a new code be requested.
				if(getCodeBtn.getText().toString().equals("获取验证码")){
					String phone = phoneEt.getText().toString();
					if(CheckInfoValidity.getInstance().phonePatternMatch(phone)){
						confirmCodeController.sendConfirmCode(phone, true);
					}
					else{
						Toast.makeText(VerificationCodeLoginActivity.this, "请输入正确的手机号", Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		
		IShareContext.getInstance().createActionbar(this, true, "验证码登录");
		// The submit button of the shared layout is relabelled for login.
		registerBtn.setText("提交");
		
		registerBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if(checkInfo() == 0)
					codeLogin();
			}
		});
	}

	/**
	 * 
	 * @return int :error type 
	 * 				1 		: 手机号码格式错误
	 * 				0 		: 正确
	 */
	private int checkInfo(){
		// Returns 1 for an invalid phone, after a toast, and 0 otherwise; the code field is not
		// checked, so an empty code is still sent.
		int ret = 1;
		if(!CheckInfoValidity.getInstance().phonePatternMatch(phoneEt.getText().toString())){
			Toast.makeText(VerificationCodeLoginActivity.this, "手机号码格式错误", Toast.LENGTH_LONG).show();
		}
		else
			ret = 0;
		
		return ret;
	}
	
	
	/**
	 * Home in the action bar closes the screen, and the event still reaches the superclass
	 * afterwards.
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
			// With 30 999 ms left the button shows 30 s, since integer division drops the
			// fraction.
			getCodeBtn.setText("重新获取(" + millisUntilFinished / 1000 + "s)");
		}

		@Override
		public void onFinish() {
			getCodeBtn.setText("获取验证码");
		}
	}

	
	/**
	 * 验证码登录
	 */
	public void codeLogin(){
		List<BasicNameValuePair> getParams = new ArrayList<BasicNameValuePair>();
		// Phone and code are sent untrimmed here, while the phone saved after success is trimmed.
		getParams.add(new BasicNameValuePair("phone",phoneEt.getText().toString()));
		// pwd is sent as an empty string, so the request depends on phone and code alone.
		getParams.add(new BasicNameValuePair("pwd",""));
		getParams.add(new BasicNameValuePair("code",validateCodeEt.getText().toString()));
		getParams.add(new BasicNameValuePair("channel", DeviceUtil.getMetaValue("UMENG_CHANNEL")));
		HttpTask.startAsyncDataPostRequest("https://www.app-service.example/auth/getpwd", getParams, new HttpDataResponse() {
			
			public void onRecvOK(HttpRequestBase req, String data) {
				try {
					JSONObject root = new JSONObject(data);
				  	int status = root.getInt("status");
				  	if(status == 0){
				  		JSONObject dataObject = root.getJSONObject("data");
				  		
					  	if(JsonObjectUtil.isNotEmptyValue("uid", dataObject)){
                            Global.userId = dataObject.getString("uid");
                            SPManager.getInstance().saveUserId(Global.userId);
                        }
                        
                        if(JsonObjectUtil.isNotEmptyValue("key", dataObject)){
                            Global.key = dataObject.getString("key");
                            SPManager.getInstance().saveUserKey(Global.key);
                        }
                        
                        // If both key and session_key arrive, session_key is written last and is
                        // the one kept.
                        if(JsonObjectUtil.isNotEmptyValue("session_key", dataObject)){
                            Global.key = dataObject.getString("session_key");
                            SPManager.getInstance().saveUserKey(Global.key);
                        }
					  	
					  	//保存手机号
						SPManager.getInstance().saveUserPhone(phoneEt.getText().toString().trim());
						//记录用户不在第一次登录
						SPManager.getInstance().putFirstLoginFalse();
						
						Toast.makeText(VerificationCodeLoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(VerificationCodeLoginActivity.this,MainActivity.class);
						// NEW_TASK with CLEAR_TASK leaves MainActivity as the only screen in the
						// new task, and finish() below removes this activity as well.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						VerificationCodeLoginActivity.this.finish();
				  	}else if(status == -3){
						String retMessage = "";
						// message is read only when present and non-empty; otherwise the toast
						// shows an empty string.
						if(JsonObjectUtil.isNotEmptyValue("message", root)){
							retMessage = root.getString("message");
						}
						Toast.makeText(VerificationCodeLoginActivity.this, retMessage, Toast.LENGTH_SHORT).show();
					}else if(status == 2){
						Toast.makeText(VerificationCodeLoginActivity.this, R.string.not_login, Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(VerificationCodeLoginActivity.this,R.string.unknown_error, Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					// Malformed JSON or a missing field is only printed, and the user gets no
					// feedback.
					e.printStackTrace();
				}
			}
			
			public void onRecvError(HttpRequestBase req, HttpCode code) {
				// Every transport failure gets the same generic server-error toast, whatever the
				// HttpCode.
				Toast.makeText(VerificationCodeLoginActivity.this,"服务器错误", Toast.LENGTH_SHORT).show();
			}
			
			public void onRecvCancelled(HttpRequestBase req) {
				
			}
			
			public void onReceiving(HttpRequestBase req, int totalSize, int currentSize) {
				
			}
		});
	}
}
