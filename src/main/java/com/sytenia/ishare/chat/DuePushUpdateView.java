/*
 * Callback that Dispatcher calls with each push message of a registered type.
 */
package com.sytenia.ishare.chat;

import com.sytenia.ishare.model.Message.PushMessage;

public interface DuePushUpdateView {

	void updateView(PushMessage receivedMessage); 
	
}
