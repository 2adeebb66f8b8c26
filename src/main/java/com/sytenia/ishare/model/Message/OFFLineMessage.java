package com.sytenia.ishare.model.Message;

/**
 * 离线消息数据
 */
public class OFFLineMessage extends PushMessage {
    /**
     * 离线消息数据
     */
    public String serverRetKey;
    /**
     * 离线时间
     */
    public String offLineTime;
}
