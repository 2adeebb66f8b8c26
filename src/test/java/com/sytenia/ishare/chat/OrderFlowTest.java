/*
 * Plays a card order on the stub server between the lender of card 1, user 1, and the borrower,
 * user 2. The lender enters a price in the chat. The borrower opens the pay dialog, chooses
 * coupons, pays from the wallet or by WeChat, and then writes a comment. Every test starts from
 * the same seed data, so the helpers assert fixed amounts. lenderSetsPrice must run before
 * borrowerOpensPayDialog, which waits for a pay button that only carries an amount once a price
 * exists.
 */
package com.sytenia.ishare.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.sytenia.ishare.R;
import com.sytenia.ishare.StubServer;
import com.sytenia.ishare.model.Dynamic;
import com.sytenia.ishare.usercenter.me.CouponActivity;
import com.sytenia.ishare.usercenter.me.WalletActivity;
import com.sytenia.ishare.wxapi.WXPayEntryActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrderFlowTest {
	@Rule
	public StubServer server = new StubServer();

	/**
	 * Reads a TextView inside a dialog by id.
	 */
	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** The intent as another activity receives it: parcelled, so its extras are copies. */
	private static Intent delivered(Intent intent) {
		// The parcel comes from a pool, so it is rewound to position 0 before reading and recycled
		// afterwards.
		android.os.Parcel parcel = android.os.Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return copy;
	}

	/** The lender sets the price of card 1 for Bob from the price dialog, then leaves the chat. */
	private static void lenderSetsPrice(String originalPrice, String expectedFinal) throws Exception {
		// The lender, user 1, opens the chat about card 1 from the feed.
		CardChatActivity chat = CardChatActivityTest.openChatFromFeed("1", "seed-key-1", 1);
		chat.findViewById(R.id.order_input_money_btn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.confirm_pay_ex_money_et)).setText(originalPrice);
		// The final price is the entered price times the discount: 40 at 0.85 gives 34.00, and 200
		// gives 170.00.
		assertEquals(expectedFinal, text(dialog, R.id.confirm_final_money_tv));
		assertEquals("0.85", text(dialog, R.id.confirm_pay_discount_tv));
		confirmPaid(dialog);
		ViewAnimator animator = (ViewAnimator) chat.findViewById(R.id.owner_order_animator);
		// After confirming, the order panel flips to its second child. That child shows the
		// waiting text with the price parsed as a double, so "34.00" appears as 34.0.
		StubServer.waitFor(() -> animator.getDisplayedChild() == 1);
		assertEquals("等待对方支付￥" + Double.parseDouble(expectedFinal), ((TextView) chat.findViewById(R.id.order_pay_detail_tv)).getText().toString());
		// A back key press closes the lender's chat before the borrower's session begins.
		chat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** Bob opens the chat and the pay dialog, which loads the pay detail. */
	private static Dialog borrowerOpensPayDialog(String expectedButton) throws Exception {
		CardChatActivity chat = CardChatActivityTest.openChatFromFeed("2", "seed-key-2", 1);
		TextView payButton = (TextView) chat.findViewById(R.id.order_pay_money_btn);
		// The pay button enables once the price has come from the server, and its label carries
		// the amount due.
		StubServer.waitFor(() -> payButton.isEnabled());
		assertEquals(expectedButton, payButton.getText().toString());
		payButton.performClick();
		Dialog pay = ShadowDialog.getLatestDialog();
		pay.findViewById(R.id.dialog_confirm_pay_btn).performClick(); // before the pay detail has come: nothing to pay yet
		// A non-empty total means the pay detail has arrived and the dialog shows its split.
		StubServer.waitFor(() -> text(pay, R.id.pay_total_money_tv).length() > 0);
		return pay;
	}

	/** Opens the coupon list from the pay dialog and picks a row: 0 is no coupon. */
	private static void chooseCoupon(Dialog pay, int row) {
		// The coupon row starts CouponActivity through the application context, so the intent is
		// taken from there and parcelled before use.
		pay.findViewById(R.id.dialog_coupon_pay_layout).performClick();
		Intent choose = shadowOf(com.sytenia.ishare.IShareContext.getInstance()).getNextStartedActivity();
		CouponActivity coupons = Robolectric.buildActivity(CouponActivity.class, delivered(choose)).setup().get();
		ListView list = ((com.sytenia.ishare.sharedcard.PullToRefreshListView) ((android.view.ViewGroup) coupons.findViewById(R.id.coupon_container_layout)).getChildAt(0)).getRefreshableView();
		// The seeded borrower holds two coupons, and the adapter counts one extra row.
		assertEquals(2, list.getAdapter().getCount() - 1);
		list.performItemClick(null, row, row);
		// Runs the main looper so the choice reaches the pay dialog before the caller reads its
		// amounts.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void lenderPricesAndBorrowerPaysFromWalletWithCouponThenComments() throws Exception {
		// At 34.0 the default split uses a 5.0 coupon, so the wallet pays 34.0 - 5.0 = 29.0 and
		// WeChat pays nothing.
		lenderSetsPrice("40", "34.00");
		Dialog pay = borrowerOpensPayDialog("需支付￥34.0");
		assertEquals("￥34.0", text(pay, R.id.pay_total_money_tv));
		assertEquals("￥5.0", text(pay, R.id.pay_coupon_tv));
		assertEquals("￥29.0", text(pay, R.id.pay_wallet_tv));
		assertEquals("￥0", text(pay, R.id.pay_wx_tv));

		// Without a coupon the wallet covers the full 34.0, and choosing row 1 again brings it
		// back to 29.0.
		chooseCoupon(pay, 0);
		assertEquals("￥34.0", text(pay, R.id.pay_wallet_tv));
		chooseCoupon(pay, 1);
		assertEquals("￥29.0", text(pay, R.id.pay_wallet_tv));

		pay.findViewById(R.id.dialog_confirm_pay_btn).performClick();
		// Paying fully from the wallet opens the comment dialog, which must be newer than the pay
		// dialog and have a commit button.
		StubServer.waitFor(() -> ShadowDialog.getLatestDialog() != pay && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_commit_btn) != null);
		Dialog comment = ShadowDialog.getLatestDialog();
		// An empty comment is refused with a toast before anything is sent.
		comment.findViewById(R.id.dialog_commit_btn).performClick();
		assertEquals("请填写评论", ShadowToast.getTextOfLatestToast());
		((EditText) comment.findViewById(R.id.dialog_comment_et)).setText("Great tea");
		comment.findViewById(R.id.dialog_commit_btn).performClick();
		StubServer.waitFor(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));

		// The borrower's wallet drops by 29.00 from 100.00 to 71.00, and the lender's reads 84.00.
		assertTrue(server.post("/wallet/Get_Wallet_C", "2", "seed-key-2", "").contains("\"71.00\""));
		assertTrue(server.post("/wallet/Get_Wallet_C", "1", "seed-key-1", "").contains("\"84.00\""));
		WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
		// The wallet's bill list must begin with the transfer, the shop, its address and -29.00.
		StubServer.waitFor(() -> StubServer.screenText(wallet.findViewById(R.id.wallet_bill_listview)).startsWith("向Ann转账\nGreen Tea House\n1 Garden Road\n-￥29.00\n"));
		// The server reports order_status 3 for this pair after payment and comment.
		assertTrue(server.post("/dynamic/Get_Dynamic_Detail_C", "2", "seed-key-2", "with_uid=1&card_id=1").contains("\"order_status\": 3"));
	}

	/** Ann opens her chat about card 1 with the borrower, as her feed opens it. */
	private static CardChatActivity annChatsWith(int borrowUid) throws Exception {
		// Opens the lender's chat about card 1 straight from an intent, then waits until the order
		// panel is in the view tree.
		Intent intent = new Intent().putExtra(CardChatActivity.PARAMENTER_CARDID, 1).putExtra(CardChatActivity.PARAMETER_OPPOSITE_UID, borrowUid);
		CardChatActivity chat = Robolectric.buildActivity(CardChatActivity.class, intent).setup().get();
		StubServer.waitFor(() -> chat.findViewById(R.id.owner_order_animator) != null);
		return chat;
	}

	/** Confirms the price dialog with "pay" chosen. */
	private static void confirmPaid(Dialog dialog) {
		((RadioButton) dialog.findViewById(R.id.confirm_pay_rb)).setChecked(true);
		// Clicking the confirm text submits whatever amount the dialog holds.
		dialog.findViewById(R.id.confirm_tv).performClick();
	}

	@Test
	public void anEmptyPriceFieldConfirmsNoPriceInAnyChat() throws Exception {
		// First prices the chat with user 2 at 34.00, so a second chat can be checked for picking
		// up that price.
		lenderSetsPrice("40", "34.00");
		// User 3 writes to the lender about card 1, which creates the second chat.
		server.post("/chat/Insert_Chat_C", "3", "seed-key-3", "card_id=1&to_uid=1&content=Tea+card%3F&content_type=1");
		annChatsWith(3).findViewById(R.id.order_input_money_btn).performClick();
		// The new chat's price dialog starts with no final price, and confirming it gives the
		// format toast.
		assertEquals("", text(ShadowDialog.getLatestDialog(), R.id.confirm_final_money_tv));
		confirmPaid(ShadowDialog.getLatestDialog());
		assertEquals("请输入正确格式的金额", ShadowToast.getTextOfLatestToast());

		// In the priced chat the change dialog starts from 34.0, and a lone dot yields no amount,
		// which clears the final price.
		annChatsWith(2).findViewById(R.id.order_change_money_btn).performClick();
		Dialog change = ShadowDialog.getLatestDialog();
		assertEquals("34.0", text(change, R.id.confirm_final_money_tv));
		((EditText) change.findViewById(R.id.confirm_final_money_et)).setText(".");
		assertEquals("", text(change, R.id.confirm_final_money_tv));
		// Confirms once with the dot and once with an empty field. The toast asserted is the one
		// from the empty field, and neither confirm may send a price update.
		confirmPaid(change);
		((EditText) change.findViewById(R.id.confirm_final_money_et)).setText("");
		confirmPaid(change);
		assertEquals("请填写正确格式的金额", ShadowToast.getTextOfLatestToast());
		// The pause lets any request that did go out reach the server before its log and status
		// are read.
		Thread.sleep(300);
		// User 3's order must still be at status 0, and the log must hold no price update call.
		assertTrue(server.post("/dynamic/Get_Dynamic_Detail_C", "3", "seed-key-3", "with_uid=1&card_id=1").contains("\"order_status\": 0"));
		assertTrue(server.log.stream().noneMatch(line -> line.contains("Update_Pay_New_C")));
	}

	@Test
	public void wechatPayAnswersUnpaidAndOnlyAPaidAnswerCompletesTheOrder() throws Exception {
		// At 170.00 the split is a 5.0 coupon, 100.0 from the wallet and 65.0 by WeChat: 5 + 100 +
		// 65 = 170.
		lenderSetsPrice("200", "170.00");
		Dialog pay = borrowerOpensPayDialog("需支付￥170.0");
		assertEquals("￥100.0", text(pay, R.id.pay_wallet_tv));
		assertEquals("￥65.0", text(pay, R.id.pay_wx_tv));
		// With a WeChat part, confirming starts WXPayEntryActivity through the application
		// context, so the wait polls that context.
		pay.findViewById(R.id.dialog_confirm_pay_btn).performClick();
		StubServer.waitFor(() -> {
			Intent next = shadowOf(com.sytenia.ishare.IShareContext.getInstance()).peekNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(WXPayEntryActivity.class.getName());
		});
		Intent answer = shadowOf(com.sytenia.ishare.IShareContext.getInstance()).getNextStartedActivity();
		// Built from the intent as started, the entry shows the cancel toast and finishes itself.
		WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().get();
		assertEquals("您取消微信支付", ShadowToast.getTextOfLatestToast());
		assertTrue(entry.isFinishing());

		// The same intent with errcode 0 is the paid answer. Only it shows the success toast and,
		// after idling, the comment dialog.
		Intent paid = new Intent(answer).putExtra("_wxapi_baseresp_errcode", 0);
		Robolectric.buildActivity(WXPayEntryActivity.class, paid).setup();
		assertEquals("付款成功", ShadowToast.getTextOfLatestToast());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_commit_btn) != null);
	}
}
