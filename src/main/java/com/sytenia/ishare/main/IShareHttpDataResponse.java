/*
 * Base HTTP callback that parses each successful reply as JSON and reacts to its status field with
 * toasts. Status 2 prompts a user whose id is not the visitor id to log in, and status -3 shows
 * the server's own message. Subclasses read the parsed object and status through the protected
 * fields. Transport errors show one fixed server-error toast, and cancellation and progress are
 * ignored.
 */
package com.sytenia.ishare.main;

import android.widget.Toast;

import com.sytenia.ishare.Global;
import com.sytenia.ishare.IShareContext;
import com.sytenia.ishare.R;
import com.sytenia.ishare.http.HttpCode;
import com.sytenia.ishare.http.HttpDataResponse;
import com.sytenia.ishare.utils.JsonObjectUtil;

import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;
import org.json.JSONObject;

public class IShareHttpDataResponse implements HttpDataResponse{
	/**
	 * Stays -1 until a reply with a non-empty status is read, and is never reset, so a later reply
	 * without status keeps the earlier value.
	 */
	protected int status = -1;
	protected JSONObject responseJsonObject;

	
	public  void onRecvOK(HttpRequestBase request, String result) {
		try {
			// If parsing throws, the field keeps whatever an earlier call stored, so the null
			// check below stops processing only when no reply has ever parsed.
			responseJsonObject = new JSONObject(result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (responseJsonObject == null)
			return;
		
		if (JsonObjectUtil.isNotEmptyValue("status", responseJsonObject)) {
			try {
				status = responseJsonObject.getInt("status");
				String msg = null;
				if (JsonObjectUtil.isNotEmptyValue("message", responseJsonObject)) {
					msg = responseJsonObject.getString("message");
				}
				// "0" is the visitor id (see PermissionJudge.VISITOR_USERID), so the login prompt
				// appears only for a non-visitor id.
				if (status == 2) {
					// 如果服务器要求登录
					if (!Global.userId.equals("0"))
						Toast.makeText(IShareContext.mContext, R.string.not_login, Toast.LENGTH_LONG).show();
				} else {
					// Status -3 carries its own text; a missing or empty message shows nothing.
					if (status == -3 && msg != null &&
						!"".equals(msg)) {
						Toast.makeText(IShareContext.mContext, msg, Toast.LENGTH_SHORT).show();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onRecvError(HttpRequestBase request, HttpCode retCode) {
		// Every HttpCode gets the same short server-error toast.
		Toast.makeText(IShareContext.mContext, "服务器错误", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRecvCancelled(HttpRequestBase request) {
		
	}

	@Override
	public void onReceiving(HttpRequestBase request, int dataSize,
			int downloadSize) {
	}
	

}
