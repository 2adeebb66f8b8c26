/*
 * Checks how the app reacts to pushes. Each push is a JPush custom-message broadcast carrying a
 * JSON payload, followed by an idle of the main looper. The tests then look at open screens,
 * posted notifications and the activities that tapping starts. appIn sets whether the app counts
 * as foreground, which for chat pushes decides between updating the open chat and posting a
 * notification. tapLastNotification reads the notification at Dispatcher.notificationId minus one.
 * dispatcherRules calls the dispatcher directly, without broadcasts.
 */
package com.sytenia.ishare.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sytenia.ishare.Global;
import com.sytenia.ishare.IShareContext;
import com.sytenia.ishare.R;
import com.sytenia.ishare.SPManager;
import com.sytenia.ishare.StubServer;
import com.sytenia.ishare.login.LoginActivity;
import com.sytenia.ishare.main.MainActivity;
import com.sytenia.ishare.model.Message.OFFLineMessage;
import com.sytenia.ishare.model.Message.PushMessage;
import com.sytenia.ishare.sharedcard.CardDetailActivity;
import com.sytenia.ishare.sharedcard.PullToRefreshListView;
import com.sytenia.ishare.sharedcard.SchemeCardActivity;
import com.sytenia.ishare.usercenter.me.UserCreditActivity;
import com.sytenia.ishare.usercenter.me.WalletActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.jpush.android.api.JPushInterface;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	@Rule
	public StubServer server = new StubServer();

	private static Context app() {
		return IShareContext.getInstance();
	}

	/**
	 * Replaces the process list with a single entry for this app at the given importance, which
	 * the app reads to tell foreground from background.
	 */
	private static void appIn(int importance) {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(app().getPackageName(), android.os.Process.myPid(), null);
		info.importance = importance;
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
	}

	/** The push service hands the app a custom message. */
	private static void push(String json) {
		// setPackage limits the broadcast to the app's own receivers, and the payload goes in the
		// extra that the push library uses for custom data.
		app().sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).setPackage(app().getPackageName())
				.putExtra(JPushInterface.EXTRA_EXTRA, json));
		// Runs the receiver and whatever it posts to the main looper before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<Notification> notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** Taps the newest notification and returns the screen it opens. */
	private static Intent tapLastNotification() throws Exception {
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The newest notification has id notificationId minus one, and sending its content intent
		// acts as a tap.
		shadowOf(manager).getNotification(Dispatcher.notificationId - 1).contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		// The tap starts its activity from the application context, which is where the started
		// intent is recorded.
		return shadowOf((android.app.Application) app()).getNextStartedActivity();
	}

	/**
	 * Type 1 is a chat message on card 1 from user 1 to user 2, with server chat id 50.
	 */
	private static final String CHAT_PUSH = "{\"type\":1,\"data\":{\"card_id\":1,\"lend_uid\":1,\"borrow_uid\":2,\"title\":\"Ann\",\"content\":\"Ready?\","
			+ "\"time\":\"2026-12-03 10:00:00\",\"chat_message\":{\"content_type\":1,\"content\":\"Ready?\",\"from_name\":\"Ann\",\"chat_id\":50}}}";

	@Test
	public void chatPushUpdatesTheOpenChatInTheForeground() throws Exception {
		CardChatActivity chat = CardChatActivityTest.openChatFromFeed("2", "seed-key-2", 1);
		// With the app in the foreground and this chat open, the message is appended with its
		// server id and no notification is posted.
		appIn(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		push(CHAT_PUSH);
		assertEquals("Ready?", CardChatActivityTest.last(chat).chat_content);
		assertEquals(50, CardChatActivityTest.last(chat).server_id);
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void chatPushInTheBackgroundPostsANotificationThatOpensTheChat() throws Exception {
		StubServer.signIn("2", "seed-key-2");
		// In the background the same push becomes exactly one notification, titled with the sender
		// name.
		appIn(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
		push(CHAT_PUSH);
		assertEquals(1, notifications().size());
		assertEquals("Ann", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
		Intent opened = tapLastNotification();
		assertEquals(CardChatActivity.class.getName(), opened.getComponent().getClassName());
		// Opening the chat from the notification sets the static card id and opposite uid that the
		// dispatcher compares against, and the history loads two messages.
		CardChatActivity chat = Robolectric.buildActivity(CardChatActivity.class, opened).setup().get();
		assertEquals(1, CardChatActivity.cardId);
		assertEquals(1, CardChatActivity.oppositeUid);
		StubServer.waitFor(() -> chat.chatAdapter != null && chat.chatAdapter.getCount() == 2);
	}

	@Test
	public void orderStatePushRefreshesTheFeedItem() throws Exception {
		StubServer.signIn("2", "seed-key-2");
		appIn(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView feed = ((PullToRefreshListView) ((android.view.ViewGroup) main.findViewById(R.id.order_my_activity_container_layout)).getChildAt(0)).getRefreshableView();
		// Waits for two laid-out rows, since the status text is read from child 1 after the push.
		StubServer.waitFor(() -> feed.getChildCount() == 2);
		// Type 2 reports order status 2 for card 1. The row's status text updates in place, and
		// one notification is posted.
		push("{\"type\":2,\"data\":{\"order_id\":7,\"card_id\":1,\"lend_uid\":1,\"borrow_uid\":2,\"order_status\":2,\"title\":\"订单\",\"content\":\"卡主填写了价格\"}}");
		TextView status = (TextView) feed.getChildAt(1).findViewById(R.id.dynamic_item_status_tv);
		assertEquals("待付款", status.getText().toString());
		assertEquals(1, notifications().size());
	}

	@Test
	public void orderStatePushOfAnotherDynamicReloadsTheFeedAsTheVisitorOrUserSeesIt() throws Exception {
		// As a visitor the nearby list shows the seeded cards. After user 3 writes about card 2,
		// an order push for card 2 reloads the list until card 2's shop appears.
		appIn(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View nearby = main.findViewById(R.id.order_nearby_container_layout);
		StubServer.waitFor(() -> StubServer.screenText(nearby).contains("Blue Cinema"));
		String orderOnCard2 = "{\"type\":2,\"data\":{\"order_id\":9,\"card_id\":2,\"lend_uid\":1,\"borrow_uid\":2,\"order_status\":2}}";
		server.post("/chat/Insert_Chat_C", "3", "seed-key-3", "card_id=2&to_uid=1&content=Gym%3F&content_type=1");
		push(orderOnCard2);
		StubServer.waitFor(() -> StubServer.screenText(nearby).contains("Sunny Gym"));

		// Signed in as user 2, the same push shows the my-activity list. uid 0, the value stored
		// after signing out, brings back the visitor's nearby list.
		StubServer.signIn("2", "seed-key-2");
		push(orderOnCard2);
		StubServer.waitFor(() -> main.findViewById(R.id.order_my_activity_container_layout).getVisibility() == View.VISIBLE);
		StubServer.signIn("0", "");
		push(orderOnCard2);
		StubServer.waitFor(() -> StubServer.screenText(nearby).contains("Sunny Gym"));
	}

	@Test
	public void schemePushOpensThePromoListOrTheCard() throws Exception {
		appIn(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		push("{\"type\":9,\"scheme\":\"ishare://card_list?promo=sport&title=Sport\",\"text\":\"运动好卡\"}");
		Intent list = tapLastNotification();
		assertEquals("promo=sport&title=Sport", list.getStringExtra(SchemeCardActivity.PARAMETER_SCHEME));
		SchemeCardActivity cards = Robolectric.buildActivity(SchemeCardActivity.class, list).setup().get();
		// The promo query yields two cards, with card 2's shop first.
		StubServer.waitFor(() -> cards.dataList.size() == 2);
		assertEquals("Sunny Gym", cards.dataList.get(0).shopName);
		assertEquals("Sport", cards.getActionBar().getTitle());

		// For card_detail the detail screen may start only after a request, so its intent is taken
		// either from the tap or from a later start recorded on the application.
		push("{\"type\":9,\"scheme\":\"ishare://card_detail?card_id=2\",\"text\":\"健身卡\"}");
		Intent tapped = tapLastNotification();
		StubServer.waitFor(() -> tapped != null || shadowOf((android.app.Application) app()).peekNextStartedActivity() != null);
		Intent detail = tapped != null ? tapped : shadowOf((android.app.Application) app()).getNextStartedActivity();
		assertEquals(CardDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("Sunny Gym", ((com.sytenia.ishare.model.CardItem) detail.getSerializableExtra("PARAMETER_CARD_ITEM")).shopName);
	}

	@Test
	public void tappedPushesOpenTheirScreens() throws Exception {
		StubServer.signIn("2", "seed-key-2");
		// The credit push (type 3) opens the credit screen, and the withdraw push (type 7) opens
		// the wallet.
		push("{\"type\":3,\"data\":{\"check_credit\":1,\"title\":\"信用\",\"content\":\"认证通过\"}}");
		assertEquals(UserCreditActivity.class.getName(), tapLastNotification().getComponent().getClassName());
		push("{\"type\":7,\"data\":{\"time\":\"2026-12-03\",\"money\":\"20\",\"title\":\"到账\",\"content\":\"20元\"}}");
		assertEquals(WalletActivity.class.getName(), tapLastNotification().getComponent().getClassName());
		appIn(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
		// In the background, a type 5 price push for card 1 to user 2 opens the chat with user 1
		// as the opposite side.
		push("{\"type\":5,\"data\":{\"order_id\":7,\"card_id\":1,\"lend_uid\":1,\"borrow_uid\":2,\"new_pay\":12.5,\"title\":\"价格\",\"content\":\"12.5\"}}");
		Intent chat = tapLastNotification();
		assertEquals(1, chat.getIntExtra(CardChatActivity.PARAMETER_OPPOSITE_UID, 0));

		// A notification-opened broadcast with an empty JSON object falls back to starting
		// MainActivity.
		app().sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).setPackage(app().getPackageName())
				.putExtra(JPushInterface.EXTRA_EXTRA, "{}"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainActivity.class.getName(), shadowOf((android.app.Application) app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void creditPushOpensTheUsersCheckState() throws Exception {
		StubServer.signIn("2", "seed-key-2");
		// Although the push says check_credit 0, the credit screen loads each user's state from
		// the server: not checked for user 2, checked for user 1.
		push("{\"type\":3,\"data\":{\"check_credit\":0,\"title\":\"信用\",\"content\":\"认证未通过\"}}");
		UserCreditActivity bob = Robolectric.buildActivity(UserCreditActivity.class, tapLastNotification()).setup().get();
		StubServer.waitFor(() -> bob.getString(R.string.credit_not_check).equals(((TextView) bob.findViewById(R.id.user_credit_tv)).getText().toString()));
		StubServer.signIn("1", "seed-key-1");
		UserCreditActivity ann = Robolectric.buildActivity(UserCreditActivity.class).setup().get();
		StubServer.waitFor(() -> ann.getString(R.string.credit_checked).equals(((TextView) ann.findViewById(R.id.user_credit_tv)).getText().toString()));
	}

	@Test
	public void offLinePushWithAnotherKeySignsOutAndOpensLogin() throws Exception {
		StubServer.signIn("1", "seed-key-1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Type 6 is the off-line push, and its key is compared with the current login key.
		String offLine = "{\"type\":6,\"data\":{\"key\":\"%s\",\"last_login_time\":\"2026-12-18 09:30\"}}";
		// A key equal to the current one changes nothing: the user stays 1 and no screen starts.
		push(String.format(offLine, "seed-key-1"));
		assertEquals("1", Global.userId);
		assertNull(shadowOf(main).getNextStartedActivity());
		// A different key signs out. The uid becomes "0", the key becomes null in memory and in
		// storage, a toast names the login time, and LoginActivity starts.
		push(String.format(offLine, "key-of-the-other-device"));
		assertEquals("0", Global.userId);
		assertEquals("0", SPManager.getInstance().getUserId());
		assertNull(Global.key);
		assertNull(SPManager.getInstance().getUserKey());
		assertEquals("您的账号于2026-12-18 09:30在另一台设备登录", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void customerServiceChatShowsHistoryAndPushedMessages() throws Exception {
		StubServer.signIn("2", "seed-key-2");
		appIn(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		// Type 4 is customer-service chat. Its notification opens the CSA chat, which loads one
		// history message from the server and sets isChatingCSA.
		push("{\"type\":4,\"data\":{\"title\":\"客服\",\"content\":\"Hello\",\"chat_message\":{\"content_type\":1,\"content\":\"Hello\",\"chat_id\":9}}}");
		Intent opened = tapLastNotification();
		CSAChatActivity csa = Robolectric.buildActivity(CSAChatActivity.class, opened).setup().get();
		StubServer.waitFor(() -> csa.chatDataList.size() == 1);
		assertEquals("Welcome! Ask us anything.", csa.chatDataList.get(0).chat_content);
		assertTrue(CSAChatActivity.isChatingCSA);
		// While that chat is open, the next push is appended to it without a new notification, so
		// the count stays at one.
		push("{\"type\":4,\"data\":{\"title\":\"客服\",\"content\":\"How can we help?\",\"chat_message\":{\"content_type\":1,\"content\":\"How can we help?\",\"chat_id\":10}}}");
		assertEquals("How can we help?", csa.chatDataList.get(1).chat_content);
		assertEquals(1, notifications().size());

		// A refresh against a port where nothing listens must end with the server-error toast and
		// the pull state cleared.
		System.setProperty("ishare.server", StubServer.closedUrl());
		csa.chatPullToRefreshListView.doPullRefreshing(true, 0);
		StubServer.waitFor(() -> ShadowToast.showedToast("服务器错误") && !csa.chatPullToRefreshListView.isPullRefreshing());
	}

	@Test
	public void dispatcherRules() {
		// isChatingWithUser matches when the card equals cardId and the two uids are the signed-in
		// user and oppositeUid in either order. The string form compares the uid with oppositeUid
		// alone and gives false for null.
		Global.userId = "7";
		CardChatActivity.cardId = 3;
		CardChatActivity.oppositeUid = 42;
		Dispatcher dispatcher = Dispatcher.getInstance();
		assertTrue(dispatcher.isChatingWithUser(3, 7, 42));
		assertTrue(dispatcher.isChatingWithUser(3, 42, 7));
		assertFalse(dispatcher.isChatingWithUser(4, 7, 42));
		assertTrue(dispatcher.isChatingWithUser(3, "42"));
		assertFalse(dispatcher.isChatingWithUser(3, (String) null));

		List<PushMessage> seen = new ArrayList<>();
		// An off-line message whose key equals Global.key is not handed to listeners, while one
		// with another key reaches the registered listener once.
		dispatcher.addToDispatcherUpdateViewMap(PushMessage.PushType.OFF_LINE, seen::add);
		Global.key = "current";
		OFFLineMessage sameKey = new OFFLineMessage();
		sameKey.type = PushMessage.PushType.OFF_LINE.getValue();
		sameKey.serverRetKey = "current";
		dispatcher.setReceivedMessage(sameKey).dispatch();
		assertTrue(seen.isEmpty());
		OFFLineMessage otherKey = new OFFLineMessage();
		otherKey.type = sameKey.type;
		otherKey.serverRetKey = "signed-in-elsewhere";
		dispatcher.setReceivedMessage(otherKey).dispatch();
		assertEquals(1, seen.size());
		assertEquals(PushMessage.PushType.WITHDRAW, PushMessage.PushType.getPushType(7));
		// Puts the chat statics back to 0, the values the rule also sets before each test.
		CardChatActivity.cardId = 0;
		CardChatActivity.oppositeUid = 0;
	}
}
