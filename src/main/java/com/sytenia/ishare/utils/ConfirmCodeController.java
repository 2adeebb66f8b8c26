package com.sytenia.ishare.utils;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.Toast;

import com.sytenia.ishare.main.IShareHttpDataResponse;
import com.sytenia.ishare.http.HttpTask;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the server to send an SMS code to a phone, and runs the screen's countdown.
 */
public class ConfirmCodeController {
	private Context mContext;
	private CountDownTimer timer;

	public static ConfirmCodeController getInstance(Context context, CountDownTimer timer) {
		ConfirmCodeController controller = new ConfirmCodeController();
		controller.mContext = context;
		controller.timer = timer;
		return controller;
	}

	/**
	 * startTimer starts the countdown as the request goes out, so the button cannot send again.
	 */
	public void sendConfirmCode(String phone, boolean startTimer) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("phone", phone));
		if (startTimer) {
			timer.start();
		}
		HttpTask.startAsyncDataPostRequest("https://www.app-service.example/auth/send_code", params, new IShareHttpDataResponse() {
			@Override
			public void onRecvOK(HttpRequestBase request, String result) {
				super.onRecvOK(request, result);
				if (status == 0) {
					Toast.makeText(mContext, "验证码已发送", Toast.LENGTH_SHORT).show();
				} else {
					timer.cancel();
					timer.onFinish();
				}
			}
		});
	}
}
