/*
 * Push payload with a user's new credit state and the notice text to show.
 */
package com.sytenia.ishare.model.Message;

public class IdentificationMessage extends PushMessage {
    public boolean credit;
    public String notificationMessage;
}
