/*
 * One chat message delivered as a push: sender and receiver, the card, the content and its type,
 * and local send progress. The nested ChatContentType enum maps chat_content_type to text, picture
 * or voice.
 */
package com.sytenia.ishare.model.Message;

import com.sytenia.ishare.constant.CardConstances;

public class ChatMessage extends PushMessage {
    public int card_id;
    public String userId;
    public String chat_content;
    public int chat_content_type;
    public String from_userId;
    public String to_userId;
    public int chat_type;
    public static final int SYS_CHAT = 1;
    public String from_userName;
    public CardConstances.CardClass cardClass;
    public String time;
    //从服务器获取消息ID
    public int server_id;
    //是否是本地的图片
    public boolean isLocalPic;
    //显示图片的尺寸信息，用于加载图片尺寸
    public int[] picSizeInfo;
    //0未发送 1发送中 2 已送
    public int sendStatus;

    /**
     * 未发送
     */
    public static final int unSendedFlag = 0;
    /**
     * 发送中
     */
    public static final int sendingFlag = 1;
    /**
     * 已发送
     */
    public static final int sendedFlag = 2;

    public static enum ChatContentType {
        TEXT(1), VOICE(3), PICTURE(2);

        ChatContentType(int value) {
            this.value = value;
        }

        int value;

        public int getValue() {
            return value;
        }

        /**
         * Returns null for any code other than 1, 2 or 3 (for example 4), so callers must check
         * the result.
         */
        public static ChatContentType getChatContentType(int i) {
            return (i == TEXT.getValue()) ? TEXT
                    : ((i == VOICE.getValue()) ? VOICE : ((i == PICTURE
                    .getValue()) ? PICTURE : null));
        }
    }
}
