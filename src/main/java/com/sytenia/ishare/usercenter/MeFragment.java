/*
 * Builds the user's tab, wires each entry to its screen and draws the user from the static
 * currentUser. showUser fills currentUser from Global and SPManager and draws at once; for a
 * signed-in user it then posts to the server and draws again with the name, gender and avatar it
 * gets back. A local broadcast receiver, registered in onCreateView and removed in onDestroyView,
 * calls showUser again whenever it fires.
 */
package com.sytenia.ishare.usercenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.sytenia.ishare.Global;
import com.sytenia.ishare.IShareFragment;
import com.sytenia.ishare.R;
import com.sytenia.ishare.SPManager;
import com.sytenia.ishare.http.HttpTask;
import com.sytenia.ishare.login.LoginActivity;
import com.sytenia.ishare.main.IShareHttpDataResponse;
import com.sytenia.ishare.main.PermissionJudge;
import com.sytenia.ishare.model.User;
import com.sytenia.ishare.usercenter.me.CardICollectActivity;
import com.sytenia.ishare.usercenter.me.ChangePwActivity;
import com.sytenia.ishare.usercenter.me.CouponActivity;
import com.sytenia.ishare.usercenter.me.UserIfoActivity;
import com.sytenia.ishare.usercenter.me.WalletActivity;
import com.sytenia.ishare.utils.JsonObjectUtil;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;

/**
 * The user's tab: who is signed in, and the way to the profile, password, collections, wallet
 * and coupons; a visitor gets the way to sign in. Redrawn on the UPDATE_MEFRAGMENT broadcast.
 */
public class MeFragment extends IShareFragment {
	/**
	 * Static, so its fields outlive this fragment; userName and gender are written only from the
	 * server reply, so until one arrives the name shown falls back to userPhone.
	 */
	public static User currentUser = new User();

	private View view;
	private BroadcastReceiver updateReceiver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		init("MeFragment");
		view = inflater.inflate(R.layout.fragment_me, container, false);
		open(R.id.me_login_btn, LoginActivity.class);
		open(R.id.me_info_tv, UserIfoActivity.class);
		open(R.id.me_pw_tv, ChangePwActivity.class);
		open(R.id.me_collect_tv, CardICollectActivity.class);
		open(R.id.me_wallet_tv, WalletActivity.class);
		view.findViewById(R.id.me_coupon_tv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), CouponActivity.class);
				// Unlike the entries wired by open, the coupon screen gets an extra telling it was
				// opened from this tab.
				intent.putExtra(CouponActivity.PARAMETER_WHO_COME, CouponActivity.ME_TO_COUPON_INTENT);
				startActivity(intent);
			}
		});
		updateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				showUser();
			}
		};
		// Registered each time the view is created and unregistered in onDestroyView, so each
		// registration has a matching removal.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, new IntentFilter("UPDATE_MEFRAGMENT"));
		showUser();
		return view;
	}

	/**
	 * Each click starts the given screen with a plain intent and no extras.
	 */
	private void open(int viewId, final Class<?> screen) {
		view.findViewById(viewId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), screen));
			}
		});
	}

	/**
	 * Fills currentUser from what the app holds and shows it, then asks the server for the
	 * user's profile and shows that.
	 */
	public void showUser() {
		boolean visitor = PermissionJudge.getInstance().getCurrentUserType() == PermissionJudge.UserType.VISITOR;
		currentUser.userId = Global.userId;
		currentUser.avatar = SPManager.getInstance().getUserAvatar();
		currentUser.userPhone = SPManager.getInstance().getUserPhone();
		// Drawn before the request so the screen fills at once; a visitor sees only the login
		// button.
		drawUser(visitor);
		if (!visitor) {
			// Sent with no parameters.
			HttpTask.startAsyncDataPostRequest("https://www.service.example/user/Get_User_C", new ArrayList<BasicNameValuePair>(), new IShareHttpDataResponse() {
				@Override
				public void onRecvOK(HttpRequestBase request, String result) {
					super.onRecvOK(request, result);
					// super.onRecvOK runs first, and only after it are status and
					// responseJsonObject read; a status of 0 is taken as success.
					if (status == 0 && view != null) {
						User user = JsonObjectUtil.parseJsonToUser(responseJsonObject.optJSONObject("data"));
						currentUser.userName = user.userName;
						currentUser.gender = user.gender;
						// parseJsonToUser gives null for an absent or empty avatar, so in that
						// case the avatar already held and saved is kept.
						if (user.avatar != null) {
							currentUser.avatar = user.avatar;
							SPManager.getInstance().saveUserAvatar(user.avatar);
						}
						// Always false here, since the request is sent only for non-visitors.
						drawUser(false);
					}
				}
			});
		}
	}

	private void drawUser(boolean visitor) {
		view.findViewById(R.id.me_login_btn).setVisibility(visitor ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.me_user_layout).setVisibility(visitor ? View.GONE : View.VISIBLE);
		TextView nameTv = (TextView) view.findViewById(R.id.me_name_tv);
		// parseJsonToUser turns a missing nickname into "", so a user with no nickname is shown by
		// phone number.
		nameTv.setText(currentUser.userName != null && !currentUser.userName.equals("") ? currentUser.userName : currentUser.userPhone);
		ImageView avatarIv = (ImageView) view.findViewById(R.id.me_avatar_iv);
		if (currentUser.avatar == null || currentUser.avatar.equals("")) {
			avatarIv.setImageResource(R.drawable.default_avatar);
		} else {
			ImageLoader.getInstance().displayImage(currentUser.avatar, avatarIv);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
	}
}
