/*
 * Drives the card chat screen against the stub server that the rule starts for each test. A
 * signed-in user reaches the chat by tapping a feed item, then sends text and a picture and
 * receives a message that another user posts through the server. The tests also resend after a
 * failed upload and open the card detail from the shop header. openChatFromFeed and last are
 * shared with the order and push tests in this package. Ids and texts asserted here follow from
 * the server's seed data.
 */
package com.sytenia.ishare.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sytenia.ishare.R;
import com.sytenia.ishare.StubServer;
import com.sytenia.ishare.main.MainActivity;
import com.sytenia.ishare.model.CardItem;
import com.sytenia.ishare.model.Message.ChatMessage;
import com.sytenia.ishare.model.Message.PushMessage;
import com.sytenia.ishare.sharedcard.CardDetailActivity;
import com.sytenia.ishare.sharedcard.PullToRefreshListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

@RunWith(RobolectricTestRunner.class)
public class CardChatActivityTest {
	@Rule
	public StubServer server = new StubServer();

	/** Signs in, opens the feed and taps the dynamic of the card, as the user does. */
	static CardChatActivity openChatFromFeed(String uid, String key, int cardId) throws Exception {
		// Stores the login the way an earlier session would, so MainActivity starts signed in and
		// loads this user's feed.
		StubServer.signIn(uid, key);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The feed is the refreshable ListView inside the first child of the my-activity
		// container.
		ListView feed = ((PullToRefreshListView) ((android.view.ViewGroup) main.findViewById(R.id.order_my_activity_container_layout)).getChildAt(0)).getRefreshableView();
		// The adapter counts one trailing row beyond the dynamics, so more than one entry is
		// awaited and the loop stops one short of the count.
		StubServer.waitFor(() -> feed.getAdapter().getCount() > 1);
		for (int i = 0; i < feed.getAdapter().getCount() - 1; i++) {
			if (((com.sytenia.ishare.model.Dynamic) feed.getAdapter().getItem(i)).cardId == cardId) {
				// Every matching row is clicked, but only the first started intent is taken below.
				feed.performItemClick(null, i, i);
			}
		}
		// In Robolectric the click only records the started intent, so the chat activity is built
		// from it by hand.
		Intent intent = shadowOf(main).getNextStartedActivity();
		CardChatActivity chat = Robolectric.buildActivity(CardChatActivity.class, intent).setup().get();
		// Waits until the history from the server has reached the adapter, so callers can assert
		// on chatDataList.
		StubServer.waitFor(() -> chat.chatAdapter != null && chat.chatAdapter.getCount() > 0);
		return chat;
	}

	/**
	 * Sent and received messages are appended at the end, so the tests watch this entry.
	 */
	static ChatMessage last(CardChatActivity chat) {
		return chat.chatDataList.get(chat.chatDataList.size() - 1);
	}

	@Test
	public void textsAndPicturesGoBothWays() throws Exception {
		// User 2 chats with the owner of card 1, user 1, and the seed data gives this chat two
		// messages.
		CardChatActivity chat = openChatFromFeed("2", "seed-key-2", 1);
		assertEquals(2, chat.chatDataList.size());
		assertEquals("Hi, may I borrow your tea card?", chat.chatDataList.get(0).chat_content);
		assertEquals("Green Tea House", ((android.widget.TextView) chat.findViewById(R.id.chat_shop_name_tv)).getText().toString());

		((EditText) chat.findViewById(R.id.chat_msg_et)).setText("Tonight at seven?");
		chat.findViewById(R.id.chat_send_msg_btn).performClick();
		// sendStatus turns to sendedFlag once the server accepts the text, and the server id
		// asserted next comes from the stub server's seed data.
		StubServer.waitFor(() -> last(chat).sendStatus == ChatMessage.sendedFlag);
		assertEquals(4, last(chat).server_id);

		// Acts as user 1 straight on the server, so the open chat must show the message with only
		// the looper running.
		server.post("/chat/Insert_Chat_C", "1", "seed-key-1", "card_id=1&to_uid=2&content=See+you&content_type=1");
		StubServer.waitFor(() -> "See you".equals(last(chat).chat_content));
		assertEquals("1", last(chat).from_userId);

		sendPicture(chat);
		StubServer.waitFor(() -> last(chat).chat_content_type == ChatMessage.ChatContentType.PICTURE.getValue()
				&& last(chat).sendStatus == ChatMessage.sendedFlag);
		// Asking as user 1 for messages after id 5 returns the picture message first, and its
		// content is the stored picture URL.
		String url = new org.json.JSONObject(server.post("/chat/Chat_Polling_C", "1", "seed-key-1", "card_id=1&to_uid=2&last_chatid=5"))
				.getJSONObject("data").getJSONArray("chat").getJSONObject(0).getString("chat_content");
		// The URL must point at the server's picture path and end with the sent photo's 64x48
		// size, and reading it must give more than 100 bytes.
		assertTrue(url, url.startsWith(server.url + "/pic") && url.endsWith("_64x48"));
		assertTrue(new java.net.URL(url).openStream().readAllBytes().length > 100);
	}

	/** Sends a 64x48 photo from the picture selector. */
	private static void sendPicture(CardChatActivity chat) throws Exception {
		// The photo is written to the public Pictures folder so that the selector lists it as its
		// first entry.
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		pictures.mkdirs();
		File photo = new File(pictures, "card.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		chat.findViewById(R.id.chat_send_pic_iv).performClick();
		// The chat starts the selector for a result, and the same intent builds the selector and
		// later carries its result back.
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		MultiImageSelectorActivity selector = Robolectric.buildActivity(MultiImageSelectorActivity.class, pick).setup().get();
		ListView list = findList(selector.getWindow().getDecorView());
		// Checks the first entry, then presses the first Button found in the selector's window to
		// confirm.
		list.setItemChecked(0, true);
		findButton(selector.getWindow().getDecorView()).performClick();
		// Hands the selector's result intent back to the chat as an activity result, which starts
		// the upload.
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
	}

	@Test
	public void aFailedPictureUploadIsToldOnTheMainThread() throws Exception {
		CardChatActivity chat = openChatFromFeed("2", "seed-key-2", 1);
		// Requests now go to a port where nothing listens, so the upload fails. The test relies on
		// the server URL being read again for each request.
		System.setProperty("ishare.server", StubServer.closedUrl());
		sendPicture(chat);
		// The failure must show as a toast and mark the message unsent, both seen while the main
		// looper runs.
		StubServer.waitFor(() -> ShadowToast.showedToast("请检查网络"));
		StubServer.waitFor(() -> last(chat).sendStatus == ChatMessage.unSendedFlag);

		// Pointing back at the live server lets the resend succeed.
		System.setProperty("ishare.server", server.url);
		resend(chat);
		StubServer.waitFor(() -> last(chat).sendStatus == ChatMessage.sendedFlag);
		// Asking for messages after the resent message's id minus one returns that message first,
		// so its stored content can be checked.
		String url = new org.json.JSONObject(server.post("/chat/Chat_Polling_C", "1", "seed-key-1", "card_id=1&to_uid=2&last_chatid=" + (last(chat).server_id - 1)))
				.getJSONObject("data").getJSONArray("chat").getJSONObject(0).getString("chat_content");
		assertTrue(url, url.startsWith(server.url + "/pic"));
	}

	@Test
	public void aChatRecreatedByRotationLeavesNoListenerBehind() throws Exception {
		StubServer.signIn("2", "seed-key-2");
		// Opens the chat straight from an intent for card 1 and user 1, without the feed.
		Intent intent = new Intent().putExtra(CardChatActivity.PARAMENTER_CARDID, 1).putExtra(CardChatActivity.PARAMETER_OPPOSITE_UID, 1);
		ActivityController<CardChatActivity> chat = Robolectric.buildActivity(CardChatActivity.class, intent).setup();
		CardChatActivity before = chat.get();
		// recreate destroys the first instance and builds a new one, as a rotation does.
		chat.recreate();
		// The chat-content listeners must hold the new instance and not the destroyed one, or
		// pushes would be handed to a screen that is gone.
		assertFalse(Dispatcher.getInstance().updateViewHashMap.get(PushMessage.PushType.CHAT_CONTENT).contains(before));
		assertTrue(Dispatcher.getInstance().updateViewHashMap.get(PushMessage.PushType.CHAT_CONTENT).contains(chat.get()));
	}

	/** Taps the last message, which failed, and confirms sending it again. */
	private static void resend(CardChatActivity chat) {
		// The failed message is the last row, and clicking it opens a dialog whose positive button
		// sends it again.
		int row = chat.chatDataList.size() - 1;
		chat.chatListView.performItemClick(null, row, row);
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
	}

	/**
	 * Depth-first search for the first ListView under the view, or null if there is none.
	 */
	private static ListView findList(android.view.View view) {
		if (view instanceof ListView) return (ListView) view;
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * Same depth-first search, for the first Button.
	 */
	private static android.widget.Button findButton(android.view.View view) {
		if (view instanceof android.widget.Button) return (android.widget.Button) view;
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				android.widget.Button found = findButton(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void shopOpensCardDetail() throws Exception {
		CardChatActivity chat = openChatFromFeed("2", "seed-key-2", 1);
		// Tapping the shop header starts the card detail screen after work on the looper, hence
		// the wait for a started intent.
		chat.findViewById(R.id.chat_share_shop_layout).performClick();
		StubServer.waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null);
		Intent detail = shadowOf(chat).getNextStartedActivity();
		CardDetailActivity card = Robolectric.buildActivity(CardDetailActivity.class, detail).setup().get();
		// The card item travels as a serializable extra, and both its shop name and the discount
		// on the detail screen must match the seeded card.
		assertEquals("Green Tea House", ((CardItem) detail.getSerializableExtra("PARAMETER_CARD_ITEM")).shopName);
		assertEquals("8.5折", ((android.widget.TextView) card.findViewById(R.id.card_detail_discount_tv)).getText().toString());
	}
}
