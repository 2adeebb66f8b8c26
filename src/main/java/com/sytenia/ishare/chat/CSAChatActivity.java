/*
 * Shows the customer-service chat. onCreate adds a ChatPullToRefreshListView to the container,
 * hands it to initCSAChatFunction, calls getCSAChatRecords(0) and registers with Dispatcher for
 * CSA_CHAT_CONTENT pushes. Each push arrives in updateView, which appends it to chatDataList and
 * refreshes the adapter. onResume and onPause keep isChatingCSA in step with visibility, and
 * onDestroy removes the registration.
 */
package com.sytenia.ishare.chat;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.sytenia.ishare.IShareContext;
import com.sytenia.ishare.R;
import com.sytenia.ishare.model.Message.ChatMessage;
import com.sytenia.ishare.model.Message.PushMessage;

/**
 * The chat with customer service: its history, paged by pulling down, and its new messages as
 * they are pushed. isChatingCSA is true while it is in front.
 */
public class CSAChatActivity extends ChatActivity implements DuePushUpdateView {
	/**
	 * Static, so other code can ask whether this chat is in front without holding a reference to
	 * the activity.
	 */
	public static boolean isChatingCSA = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_csa_chat);
		IShareContext.getInstance().createActionbar(this, true, "客服");
		ChatPullToRefreshListView pullToRefreshListView = new ChatPullToRefreshListView(this);
		((FrameLayout) findViewById(R.id.csa_chat_container_layout)).addView(pullToRefreshListView);
		initCSAChatFunction(pullToRefreshListView);
		getCSAChatRecords(0);
		Dispatcher.getInstance().addToDispatcherUpdateViewMap(PushMessage.PushType.CSA_CHAT_CONTENT, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isChatingCSA = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isChatingCSA = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Must pair with the add in onCreate; without it Dispatcher would keep delivering pushes
		// to a destroyed screen.
		Dispatcher.getInstance().updateViewHashMap.get(PushMessage.PushType.CSA_CHAT_CONTENT).remove(this);
	}

	@Override
	public void updateView(PushMessage receivedMessage) {
		ChatMessage chatMessage = (ChatMessage) receivedMessage;
		// Set before the message is added, so its row is drawn with the sent status.
		chatMessage.sendStatus = ChatMessage.sendedFlag;
		chatDataList.add(chatMessage);
		chatAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
