/*
 * Base class of the push payloads, holding the integer type code and the notification title and
 * text. PushType maps that code to a kind of push. The constructor is package-private, so only
 * classes in this package can create or extend it.
 */
package com.sytenia.ishare.model.Message;

public class PushMessage {
    public int type;
    public boolean fromNotification;
    /**
     * Title and content start as empty strings, not null.
     */
    public String notificationTitle = "";
    public String notificationContent = "";

    PushMessage() {}

    public static enum PushType{
        CHAT_CONTENT(1),
        ORDER_STATE_CHANGE(2),        
        USER_CREDIT_STATE_CHANGE(3),
        CSA_CHAT_CONTENT(4),        
        ORDER_PRICE_CHANGE(5),
        OFF_LINE(6),
        WITHDRAW(7),
        SCHEME(9);
        int value;
        public int getValue(){
            return value;
        }
        PushType(int value){
            this.value = value;
        }
        /**
         * Matches codes 1 to 7 and 9; any other code, such as 8, yields null, so callers must
         * check before they switch on the result.
         */
        public static PushType getPushType(final int i){
            return (i == CHAT_CONTENT.getValue())? CHAT_CONTENT
                    : (i == ORDER_STATE_CHANGE.getValue()? ORDER_STATE_CHANGE
                    : (i == USER_CREDIT_STATE_CHANGE.getValue()? USER_CREDIT_STATE_CHANGE
                    : (i == CSA_CHAT_CONTENT.getValue()? CSA_CHAT_CONTENT
                            : (i == OFF_LINE.getValue()? OFF_LINE
                            : (i == ORDER_PRICE_CHANGE.getValue()? ORDER_PRICE_CHANGE
                            : (i == WITHDRAW.getValue()? WITHDRAW
                            : (i == SCHEME.getValue()? SCHEME
                            : null)))))));
        }
    }
}
