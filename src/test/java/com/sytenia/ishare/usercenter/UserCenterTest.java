/*
 * Exercises the user tab of MainActivity and the screens it opens, signed in as Bob, user 2,
 * against the StubServer rule. Covered are nickname and gender edits, avatar upload from a picked
 * picture and from the camera, password change, collections, the wallet with a withdrawal, and
 * coupons. openMeTab must run first: it sets the main field that open() taps rows on. Each result
 * is checked both in the UI and by reading the user back from the server with user().
 */
package com.sytenia.ishare.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sytenia.ishare.R;
import com.sytenia.ishare.SPManager;
import com.sytenia.ishare.StubServer;
import com.sytenia.ishare.main.MainActivity;
import com.sytenia.ishare.model.CardItem;
import com.sytenia.ishare.sharedcard.PullToRefreshListView;
import com.sytenia.ishare.usercenter.me.CardICollectActivity;
import com.sytenia.ishare.usercenter.me.ChangePwActivity;
import com.sytenia.ishare.usercenter.me.CouponActivity;
import com.sytenia.ishare.usercenter.me.UserAvatarActivity;
import com.sytenia.ishare.usercenter.me.UserGenderActivity;
import com.sytenia.ishare.usercenter.me.UserIfoActivity;
import com.sytenia.ishare.usercenter.me.WalletActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {
	@Rule
	public StubServer server = new StubServer();

	/**
	 * Set by openMeTab and used by open(), so tests call openMeTab before opening any row.
	 */
	private MainActivity main;

	/** Bob signs in, starts the app and opens the user's tab. */
	private void openMeTab() throws Exception {
		StubServer.signIn("2", "seed-key-2");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_tab_me).performClick();
		// The tab's name only fills in after the profile request returns, so waiting for "Bob"
		// ensures the session and the tab are loaded.
		StubServer.waitFor(() -> "Bob".equals(text(main, R.id.me_name_tv)));
	}

	/** Taps the row of the user's tab and starts the screen it opens. */
	private <T extends Activity> T open(int rowId, Class<T> screen) {
		main.findViewById(rowId).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String user() {
		try {
			return server.post("/user/Get_User_C", "2", "seed-key-2", "");
		} catch (Exception e) {
			// This rethrows the checked failure unchecked, so callers, including the waitFor
			// conditions, need no throws clause.
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void nicknameAndGenderChangeOnTheServerAndTheUsersTab() throws Exception {
		openMeTab();
		UserIfoActivity info = open(R.id.me_info_tv, UserIfoActivity.class);
		assertEquals("Bob", text(info, R.id.usercenter_userifo_nickname));
		assertEquals("男", text(info, R.id.usercenter_userifo_gender));

		info.findViewById(R.id.usercenter_userifo_nickname_layout).performClick();
		MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialog_change_name_et)).setText("Bobby");
		dialog.getActionButton(DialogAction.POSITIVE).performClick();
		// Saving the new nickname updates the user tab in MainActivity as well as the server copy.
		StubServer.waitFor(() -> "Bobby".equals(text(main, R.id.me_name_tv)));
		assertTrue(user().contains("\"nickname\": \"Bobby\""));

		info.findViewById(R.id.usercenter_userifo_gender_layout).performClick();
		Intent genderIntent = shadowOf(info).getNextStartedActivity();
		UserGenderActivity gender = Robolectric.buildActivity(UserGenderActivity.class, genderIntent).setup().get();
		assertEquals(View.VISIBLE, gender.findViewById(R.id.activity_myself_gender_male_iv).getVisibility());
		gender.findViewById(R.id.activity_myself_gender_female_layout).performClick();
		StubServer.waitFor(gender::isFinishing);
		// The choice is written into the shared MeFragment.currentUser and saved on the server
		// before the gender screen finishes.
		assertEquals("女", MeFragment.currentUser.gender);
		assertTrue(user().contains("\"gender\": \"女\""));
		// Activities built separately do not pass results to each other, so the gender screen's
		// result Intent is delivered to the profile screen by hand.
		shadowOf(info).receiveResult(genderIntent, Activity.RESULT_OK, shadowOf(gender).getResultIntent());
		assertEquals("女", text(info, R.id.usercenter_userifo_gender));
	}

	/** Bob opens his avatar screen from his profile. */
	private UserAvatarActivity openAvatar() throws Exception {
		openMeTab();
		UserIfoActivity info = open(R.id.me_info_tv, UserIfoActivity.class);
		info.findViewById(R.id.usercenter_userifo_avatar_layout).performClick();
		return Robolectric.buildActivity(UserAvatarActivity.class, shadowOf(info).getNextStartedActivity()).setup().get();
	}

	@Test
	public void avatarIsUploadedAndSaved() throws Exception {
		UserAvatarActivity avatar = openAvatar();
		// A 40x40 PNG is written to the public pictures folder so the image selector has a picture
		// to list.
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		pictures.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(pictures, "me.png"))) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		avatar.findViewById(R.id.activity_myself_avatar_localpic_layout).performClick();
		Intent pick = shadowOf(avatar).getNextStartedActivityForResult().intent;
		MultiImageSelectorActivity selector = Robolectric.buildActivity(MultiImageSelectorActivity.class, pick).setup().get();
		// Inside the selector's root layout, child 1 is the picture list and child 0 is the
		// control tapped to confirm the selection.
		ListView pictureList = (ListView) ((android.view.ViewGroup) ((android.view.ViewGroup) selector.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
		pictureList.setItemChecked(0, true);
		((android.view.ViewGroup) ((android.view.ViewGroup) selector.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
		shadowOf(avatar).receiveResult(pick, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
		// The upload is asynchronous, so this waits until the server copy has a non-empty avatar.
		StubServer.waitFor(() -> user().contains("avatar") && !user().contains("\"avatar\": \"\""));
		String url = SPManager.getInstance().getUserAvatar();
		// The saved avatar URL lives under the stub's /avatar path and ends with the picture's
		// size, _40x40.
		assertTrue(url, url.startsWith(server.url + "/avatar") && url.endsWith("_40x40"));
		assertTrue(user().contains(url));
	}

	@Test
	public void avatarPhotoFromTheCameraIsUploaded() throws Exception {
		UserAvatarActivity avatar = openAvatar();
		avatar.findViewById(R.id.activity_myself_avatar_camera_layout).performClick();
		Intent camera = shadowOf(avatar).getNextStartedActivityForResult().intent;
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera is given a content Uri to write to.
		assertEquals("content", photo.getScheme());
		// the camera writes where the app's file provider maps the Uri
		try (FileOutputStream out = new FileOutputStream(new File(avatar.getExternalFilesDir(Environment.DIRECTORY_PICTURES), photo.getLastPathSegment()))) {
			Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The camera writes to the output Uri, so the result carries no data. The uploaded
		// avatar's name then gets the photo's 30x20 size.
		shadowOf(avatar).receiveResult(camera, Activity.RESULT_OK, null);
		StubServer.waitFor(() -> user().contains("_30x20\""));
	}

	@Test
	public void passwordChangesOnlyWithTheRightOldOneAndMatchingNewOnes() throws Exception {
		openMeTab();
		ChangePwActivity change = open(R.id.me_pw_tv, ChangePwActivity.class);
		((EditText) change.findViewById(R.id.original_pw_et)).setText("123456");
		((EditText) change.findViewById(R.id.new_pw_et)).setText("abcdef");
		((EditText) change.findViewById(R.id.confirm_pw_et)).setText("abcdeg");
		change.findViewById(R.id.submit_new_pw_layout).performClick();
		// The two new passwords differ, so the form is refused locally as invalid input before any
		// request.
		assertEquals("您的输入不合法", ShadowToast.getTextOfLatestToast());
		((EditText) change.findViewById(R.id.confirm_pw_et)).setText("abcdef");
		((EditText) change.findViewById(R.id.original_pw_et)).setText("654321");
		change.findViewById(R.id.submit_new_pw_layout).performClick();
		// Only the server knows the old password, so the "wrong password" toast comes back
		// asynchronously.
		StubServer.waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) change.findViewById(R.id.original_pw_et)).setText("123456");
		change.findViewById(R.id.submit_new_pw_layout).performClick();
		StubServer.waitFor(change::isFinishing);
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
		// A direct change request with this old_pwd value is expected to succeed, which confirms
		// on the server that the stored password changed.
		assertTrue(server.post("/user/Update_Pwd_C", "2", "seed-key-2", "old_pwd=e80b5017098950fc58aad83c8c14978e&new_pwd=x").contains("\"status\": 0"));
	}

	@Test
	public void collectionsListAndAnEmptyOneSaysSo() throws Exception {
		openMeTab();
		CardICollectActivity collect = open(R.id.me_collect_tv, CardICollectActivity.class);
		ListView list = (ListView) collect.findViewById(R.id.usenter_ishare_listview);
		// Bob has one collected card, Green Tea House.
		StubServer.waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("Green Tea House", ((CardItem) list.getAdapter().getItem(0)).shopName);

		// User 1 has no collections, so the screen shows its empty message instead of list rows.
		StubServer.signIn("1", "seed-key-1");
		CardICollectActivity none = Robolectric.buildActivity(CardICollectActivity.class).setup().get();
		StubServer.waitFor(() -> StubServer.screenText(none.getWindow().getDecorView()).contains("亲,您没有收藏的卡"));
	}

	@Test
	public void walletShowsBalanceAndBillsAndWithdrawsWithinTheBalance() throws Exception {
		openMeTab();
		WalletActivity wallet = open(R.id.me_wallet_tv, WalletActivity.class);
		StubServer.waitFor(() -> "￥100.00".equals(text(wallet, R.id.wallet_balance_tv)));
		wallet.findViewById(R.id.wallet_withdraw_btn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialog_wallet_withdraw_et)).setText("500");
		dialog.findViewById(R.id.dialog_withdraw_confirm_btn).performClick();
		assertEquals("请填写正确的提现金额", ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.dialog_wallet_withdraw_et)).setText("30");
		dialog.findViewById(R.id.dialog_withdraw_confirm_btn).performClick();
		// A withdrawal of 30 leaves ￥70.00 and adds one bill row showing "withdrawal (in
		// progress)" and -￥30.00.
		StubServer.waitFor(() -> "￥70.00".equals(text(wallet, R.id.wallet_balance_tv)));
		ListView bills = (ListView) wallet.findViewById(R.id.wallet_bill_listview);
		StubServer.waitFor(() -> bills.getAdapter().getCount() == 1);
		StubServer.waitFor(() -> StubServer.screenText(bills).startsWith("提现(进行中)\n-￥30.00\n"));
	}

	@Test
	public void couponsListAndOpenTheirCard() throws Exception {
		openMeTab();
		CouponActivity coupons = open(R.id.me_coupon_tv, CouponActivity.class);
		ListView list = ((PullToRefreshListView) ((android.view.ViewGroup) coupons.findViewById(R.id.coupon_container_layout)).getChildAt(0)).getRefreshableView();
		StubServer.waitFor(() -> list.getAdapter().getCount() == 2);
		StubServer.waitFor(() -> StubServer.screenText(list).contains("5 off over 20"));
		// The failed page load shows "server error". The retry with the server restored ends with
		// the "no more data" footer.
		System.setProperty("ishare.server", StubServer.closedUrl());
		((PullToRefreshListView) list.getParent()).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		StubServer.waitFor(() -> ShadowToast.showedToast("服务器错误"));
		System.setProperty("ishare.server", server.url);
		((PullToRefreshListView) list.getParent()).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		StubServer.waitFor(() -> StubServer.screenText(list).endsWith("没有更多数据了\n"));
		// Tapping the first coupon fetches its card and opens it; here that card is Green Tea
		// House.
		list.performItemClick(null, 0, 0);
		StubServer.waitFor(() -> shadowOf(coupons).peekNextStartedActivity() != null);
		assertEquals("Green Tea House", ((CardItem) shadowOf(coupons).getNextStartedActivity().getSerializableExtra("PARAMETER_CARD_ITEM")).shopName);
	}
}
