package com.sytenia.ishare.chat;

import android.content.Context;

import com.sytenia.ishare.sharedcard.PullToRefreshListView;

/**
 * The chat's list: pulling down loads older messages.
 */
public class ChatPullToRefreshListView extends PullToRefreshListView {
	public ChatPullToRefreshListView(Context context) {
		super(context);
	}
}
