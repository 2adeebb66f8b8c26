/*
 * Dialog that lets a visitor log in with WeChat through ShareSDK and then syncs the account with
 * the server. A button click authorizes the platform and asks for the user profile. The SDK
 * callbacks post messages to a Handler, which on success copies openid, unionid, nickname, avatar
 * and sex into the public fields and starts HttpInteract.userLogin. The login reply's uid, key and
 * phone go into Global and SPManager. If the server holds no name, avatar or gender, the WeChat
 * profile is uploaded; otherwise the user's collected card ids are fetched and saved. Either
 * success path refreshes PermissionJudge, dismisses the loading dialog and sends a local
 * UPDATE_MEFRAGMENT broadcast.
 */
package com.sytenia.ishare.main;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.sytenia.ishare.Global;
import com.sytenia.ishare.IShareContext;
import com.sytenia.ishare.IShareDialogFragment;
import com.sytenia.ishare.R;
import com.sytenia.ishare.SPManager;
import com.sytenia.ishare.http.HttpCode;
import com.sytenia.ishare.http.HttpDataResponse;
import com.sytenia.ishare.http.HttpTask;
import com.sytenia.ishare.utils.DeviceUtil;
import com.sytenia.ishare.utils.JsonObjectUtil;
import com.sytenia.ishare.utils.MD5;
import com.sytenia.ishare.utils.widget.DialogUtil;

import info.hoang8f.widget.FButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitorLoginDialogFragment extends IShareDialogFragment implements PlatformActionListener{
	/**
	 * Argument key for an optional hint; when the argument is present, onCreateView puts its text
	 * into the hint TextView.
	 */
	public static final String VISITOR_LOGIN_HINT = "VISITOR_LOGIN_HINT";
	public static final String VISITOR_IS_DIALOG = "VISITOR_IS_DIALOG";
	
	FButton wechatLoginBtn;
	TextView loginHintTv; //登陆的提示信息
	/**
	 * Profile fields filled by the handler from the WeChat user map and read by HttpInteract;
	 * gender holds the Chinese male or female word and starts as female in the constructor.
	 */
	public String gender;
	public String name;
	public String avatar;
	public String wechatId;
	public String unionId;
	/**
	 * Null until wechatLoginClick creates the loading dialog, so each dismissal checks for null
	 * first.
	 */
	public Dialog dialog;
	
	/**
	 * Codes posted from the SDK callbacks to the handler; any code other than MSG_AUTH_COMPLETE is
	 * shown as a cancel or failure toast.
	 */
	public static final int MSG_AUTH_CANCEL = 3;
	public static final int MSG_AUTH_ERROR= 4;
	public static final int MSG_AUTH_COMPLETE = 5;
	public static final String TAG = "loginactivity";

	public HttpInteract httpInteract;
	

	public Handler handler;
	public VisitorLoginDialogFragment(){
		gender = "女";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		httpInteract = new HttpInteract();
		// Built without a Looper argument, the Handler binds to the thread running onCreate, so
		// SDK results are handled and the login request starts there.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MSG_AUTH_COMPLETE) {
					HashMap<String, Object> user = (HashMap<String, Object>) msg.obj;
					// String.valueOf turns a missing key into the text "null", so these ids are
					// never null but can read "null".
					wechatId = String.valueOf(user.get("openid"));
					unionId = String.valueOf(user.get("unionid"));
					name = (String) user.get("nickname");
					avatar = (String) user.get("headimgurl");
					// Only a sex whose text is "1" maps to male; "2", "0" or a missing key (text
					// "null") all give female.
					gender = "1".equals(String.valueOf(user.get("sex"))) ? "男" : "女";
					httpInteract.userLogin();
				} else {
					if (dialog != null && dialog.isShowing())
						dialog.dismiss();
					// Cancel and error share this branch: MSG_AUTH_CANCEL gets the cancelled text,
					// and any other code gets the failure text.
					Toast.makeText(IShareContext.mContext, msg.what == MSG_AUTH_CANCEL ? "已取消微信登录" : "微信登录失败", Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_visitor_login, container, false);
		wechatLoginBtn = (FButton) view.findViewById(R.id.visitor_login_wechat_btn);
		loginHintTv = (TextView) view.findViewById(R.id.visitor_login_hint_tv);
		if (getArguments() != null && getArguments().getString(VISITOR_LOGIN_HINT) != null)
			loginHintTv.setText(getArguments().getString(VISITOR_LOGIN_HINT));
		wechatLoginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wechatLoginClick(v);
			}
		});
		return view;
	}
	
	public void wechatLoginClick(View v){
		Platform wechat;
		try {
			wechat = ShareSDK.getPlatform(Wechat.NAME);
			//如果用户还未安装微信直接提示
			authorize(wechat);
			// Created after authorize returns, whether or not authorize found a platform; the
			// handler, onCancel and the HTTP replies dismiss it.
			dialog = DialogUtil.createLoadingProgressDialog(getActivity(), "请等待...", true);

		} catch (StringIndexOutOfBoundsException e) {
			e.printStackTrace();
			Toast.makeText(IShareContext.mContext, "您的手机暂不支持微信绑定", Toast.LENGTH_SHORT).show();
		}
		
		
	}
	
	//第三方登录授权
	private void authorize(Platform plat) {
		// With no platform, no listener is set and showUser is not called, so no SDK callback
		// follows.
		if (plat == null) {
			
			Toast.makeText(IShareContext.mContext, "您的手机暂不支持微信绑定", Toast.LENGTH_SHORT).show();
			return;
		}
		
		//清除已有的授权信息后重新获取用户信息
		boolean clearData = true;
		plat.removeAccount(clearData);
		plat.setPlatformActionListener(this);
		plat.SSOSetting(true);
		// The profile arrives asynchronously through this fragment's PlatformActionListener
		// methods, registered two lines above.
		plat.showUser(null);
	}
	
	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> res) {
		// Only the user-info action is forwarded, and the raw map is handed to the handler, so the
		// fields are filled where the handler runs.
		if (action == Platform.ACTION_USER_INFOR) {
			try {
				Message msg = new Message();
				msg.what = MSG_AUTH_COMPLETE;
				msg.obj = res;
				handler.sendMessage(msg);
			} catch (StringIndexOutOfBoundsException e) {
				e.printStackTrace();
				Toast.makeText(IShareContext.mContext, "您的手机暂不支持微信绑定", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		if (action == Platform.ACTION_USER_INFOR) {
			handler.sendEmptyMessage(MSG_AUTH_ERROR);
		}

		// The throwable is printed for every action, not only the user-info one.
		t.printStackTrace();
	}

	@Override
	public void onCancel(Platform platform, int action) {
		if (action == Platform.ACTION_USER_INFOR) {
			// The handler's failure branch also dismisses the dialog; the isShowing checks make
			// the second dismissal do nothing.
			handler.sendEmptyMessage(MSG_AUTH_CANCEL);
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
		}
		
	}
	
	@Override
	public void onDestroy() {
		// ShareSDK is stopped before the fragment's own teardown, and the loading dialog is
		// dismissed afterwards so it does not outlive the fragment.
		ShareSDK.stopSDK(IShareContext.mContext);
		super.onDestroy();
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}
	
	/**
	 * Inner class, so its callbacks read the enclosing fragment's profile fields and dialog
	 * directly.
	 */
	public class HttpInteract {

		public void userLogin() {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			Log.v(TAG, "HTTP wechat id"+wechatId);
			params.add(new BasicNameValuePair("open_id", wechatId));
			params.add(new BasicNameValuePair("phone_type", "1"));
			// The check value is the MD5 of the literal prefix ishare joined to the openid; an
			// openid of abc hashes the string ishareabc.
			params.add(new BasicNameValuePair("check", MD5.md5("ishare" + wechatId)));
			params.add(new BasicNameValuePair("channel", DeviceUtil.getMetaValue("UMENG_CHANNEL")));//电子市场号。
			// Can be the text "null" when the profile had no unionid (see the handler's
			// String.valueOf).
			params.add(new BasicNameValuePair("union_id",unionId));
			Log.v(TAG,"open id:"+ wechatId);
			Log.v(TAG,"check: "+MD5.md5("ishare" +wechatId));
			Log.v(TAG,"union id login :"+unionId);
			
			// Asynchronous: userLogin returns at once, and the rest of the login continues in
			// onRecvOK.
			HttpTask.startAsyncDataPostRequest("https://www.api-host.example/user/Login_C", params, new HttpDataResponse() {
				@Override
				public void onRecvOK(HttpRequestBase request, String result) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						int status = jsonObject.getInt("status");
						
						// Status 0 is success, 2 is passed over silently, and any other value
						// shows an unknown-error toast; only the JSON-failure path below dismisses
						// the loading dialog in this callback.
						if (status == 0) {
							JSONObject data = jsonObject.getJSONObject("data");
							// A missing key makes getString throw, which sends control to the
							// catch that dismisses the dialog and shows the toast.
							String key = data.getString("key");
							
							// The phone is saved only when present; PermissionJudge treats a saved
							// phone as a bound phone.
							if(JsonObjectUtil.isNotEmptyValue("phone", data)) {
								String phone = data.getString("phone");
								Log.v(TAG, "visitor dialog: " + phone);
								SPManager.getInstance().saveUserPhone(phone);
							}
							// Empty-string defaults let the three-way check below tell which
							// fields the server left empty.
							String serverRetName = "";
							if(JsonObjectUtil.isNotEmptyValue("nickname", data)) {
								serverRetName = data.getString("nickname");
							} 
							
							String serverRetAvatar = "";
							if(JsonObjectUtil.isNotEmptyValue("avatar", data)) {
								serverRetAvatar = data.getString("avatar");
							}
							
							String serverRetGender = "";
							if(JsonObjectUtil.isNotEmptyValue("gender", data)) {
								serverRetGender = data.getString("gender");
							}
							
							// Without a uid, the previous Global.userId and saved id are kept.
							if(JsonObjectUtil.isNotEmptyValue("uid", data)) {
								String uid = data.getString("uid");
								Global.userId = uid;
								SPManager.getInstance().saveUserId(uid);
							}				
							
							Global.key = key;
							SPManager.getInstance().saveUserKey(Global.key);
							// 标识已经用微信快速登录过
							SPManager.getInstance().putFirstLoginFalse();
							//本地化头像
							if(serverRetAvatar == null || serverRetAvatar.trim().equals("")) {
								SPManager.getInstance().saveUserAvatar(avatar);
							} else {
								SPManager.getInstance().saveUserAvatar(serverRetAvatar);
							}
							//本地化用户收藏卡片,基本信息是从服务器上获取存入数据库中的
							// 如果服务器上头像、名字、性别全部为空则进行上传，否则不上传
							if (serverRetName.equals("") && serverRetAvatar.equals("") && serverRetGender.equals("")) {
								uploadUserInfo();
							} else {
								getUserCollectionAndWriteDb();
							}
						} else if (status == 2) {
							// 状态 2 时不提示
						} else {
							Toast.makeText(IShareContext.mContext, R.string.unknown_error, Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						Log.v(TAG,e.toString());
						e.printStackTrace();
						if (dialog != null)
							dialog.dismiss();
						Toast.makeText(IShareContext.mContext, R.string.unknown_error, Toast.LENGTH_LONG).show();
					}
				}

				@Override
				public void onRecvError(HttpRequestBase request, HttpCode retCode) {
					Log.v(TAG,"error  "+retCode);
				}

				@Override
				public void onRecvCancelled(HttpRequestBase request) {
				}

				@Override
				public void onReceiving(HttpRequestBase request, int dataSize, int downloadSize) {
				}
			});
		}

		/*
		 * 登录成功后获取用户收藏的卡片列表
		 */
		public void getUserCollectionAndWriteDb() {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			// Sends an empty parameter list; it is started only from userLogin's success branch.
			HttpTask.startAsyncDataPostRequest("https://www.api-host.example/collection/Get_Collection_Id_C", params, new HttpDataResponse() {
				@Override
				public void onRecvOK(HttpRequestBase request, String result) {
					try {
						Log.v("loginactivity","resu  " + result);
						JSONObject jsonObject = new JSONObject(result);
						int status = jsonObject.getInt("status");
						// 用户收藏数为0也要表明成功获取了
						if (status == 0) {
							JSONObject data = jsonObject.getJSONObject("data");
							JSONArray jsonArray = data.getJSONArray("card_ids");
							int[] collectionIds = new int[jsonArray.length()];
							for (int i = 0; i < jsonArray.length(); i++) {
								// Each entry is an object whose card_id is read, so
								// [{card_id:7},{card_id:9}] gives {7, 9}.
								collectionIds[i] = jsonArray.getJSONObject(i).getInt("card_id");
							}
							//写入数据库
							SPManager.getInstance().addCardCollectCardList(collectionIds);
							// Recomputing here picks up the new Global.userId and any phone saved
							// by userLogin.
							PermissionJudge.getInstance().setUpCurrentUserType();
							if (dialog != null)
								dialog.dismiss();
							//通知更新MEFragment
							Intent updateIntent = new Intent("UPDATE_MEFRAGMENT");
							// Only receivers registered with LocalBroadcastManager for the
							// UPDATE_MEFRAGMENT action get this.
							LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(updateIntent);
						} else if(status == 2){
							if (dialog != null)
								dialog.dismiss();
							Toast.makeText(IShareContext.mContext, R.string.not_login, Toast.LENGTH_LONG).show();
						} else {
							if (dialog != null)
								dialog.dismiss();
							Toast.makeText(IShareContext.mContext, "用户收藏不能获取,不能进入系统", Toast.LENGTH_SHORT).show();
						}
						
					} catch (JSONException e) {
						// A malformed reply is only printed and leaves the loading dialog open.
						e.printStackTrace();
					}

				}

				@Override
				public void onRecvError(HttpRequestBase request, HttpCode retCode) {
					Toast.makeText(IShareContext.mContext, "服务器错误，用户收藏不能获取,不能进入系统", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onRecvCancelled(HttpRequestBase request) {
				}

				@Override
				public void onReceiving(HttpRequestBase request, int dataSize, int downloadSize) {
				}
			});
		}
		
		/*
		 * 将用户信息上传至服务器
		 */
		public void uploadUserInfo() {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			// An empty name or avatar is left out of the request, while gender is always sent and
			// falls back to the constructor's female value.
			if (name != null && !"".equals(name)) {
				params.add(new BasicNameValuePair("nickname", name));
			}
			if (avatar != null && !"".equals(avatar)) {
				params.add(new BasicNameValuePair("avatar", avatar));
			}
			params.add(new BasicNameValuePair("gender", gender));
			Log.v("loginactivity","avatar:  "+avatar);
			Log.v("loginactivity","nickname: " + name);
			Log.v("loginactivity","gender: " + gender);
			HttpTask.startAsyncDataPostRequest("https://www.api-host.example/user/Update_User_C", params, new HttpDataResponse() {
				@Override
				public void onRecvOK(HttpRequestBase request, String result) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						Log.v("loginactivity",jsonObject.getInt("status")+"  update user ");
						Log.v("loginactivity", "updateUserInfo : " + result);
						int status = jsonObject.getInt("status");
						// Success mirrors the collection path: refresh the user type, dismiss the
						// dialog and broadcast. The card collection is not fetched on this path.
						if (status == 0) {
							PermissionJudge.getInstance().setUpCurrentUserType();
							if (dialog != null)
								dialog.dismiss();
							Intent updateIntent = new Intent("UPDATE_MEFRAGMENT");
							LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(updateIntent);
						} else if(status == 2){
							Toast.makeText(IShareContext.mContext, R.string.not_login, Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(IShareContext.mContext, R.string.unknown_error, Toast.LENGTH_LONG).show();
						}

					} catch (JSONException e) {
						Log.v("loginactivity",e.toString());
						e.printStackTrace();
					}

				}

				@Override
				public void onRecvError(HttpRequestBase request, HttpCode retCode) {
					Toast.makeText(IShareContext.mContext, "服务器错误，用户信息无法上传,不能进入系统", Toast.LENGTH_SHORT).show();

				}

				@Override
				public void onRecvCancelled(HttpRequestBase request) {
				}
				@Override
				public void onReceiving(HttpRequestBase request, int dataSize, int downloadSize) {
				}
			});
		}

	}


}
