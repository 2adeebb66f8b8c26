/*
 * Serializable summary of one chat thread about a card loan: the last message, both parties'
 * profiles and credit, the card and shop, the unread count and the order state. The nested
 * OrderStatus enum turns the integer orderStatus into a status or a display label.
 */
package com.sytenia.ishare.model;

import java.io.Serializable;

public class Dynamic implements Serializable {

    /**
     * 聊天内容
     */
    public String content;
    /**
     * 聊天内容类型
     */
    public int contentType;
    /**
     * 聊天ID
     */
    public int chatId;
    /**
     * 租借者头像
     */
    public String lendAvatar;

    /**
     * 租借者id
     */
    public int lendUid;

    public String lendNickName;

    /**
     * 租借者的信用状态
     */
    public boolean lendCredit;
    /**
     * 借用者头像
     */
    public String borrowAvatar;

    public int borrowUid;
    /**
     * 借用者昵称
     */
    public String borrowNickName;

    public boolean borrowCredit;
    /**
     * 卡ID
     */
    public int cardId;
    /**
     * 商户名称
     */
    public String shopName;
    /**
     * 卡优惠状态
     */
    public double discount;
    /**
     * 时间
     */
    public String time;
    /**
     * 未读消息条数
     */
    public int unReadCount;
    /**
     * 订单ID
     */
    public int orderId;

    /**
     * 订单状态
     */
    public int orderStatus;
    /**
     * 商户距离
     */
    public double shopDistance;

    public enum OrderStatus{
        CHATING(0), //聊天中
        CONFIRM(2), //待付款
        PAID(3); //已付款
        int value;
        public int getValue(){
            return value;
        }
        OrderStatus(int value){
            this.value = value;
        }
        /**
         * Values below 2 give CHATING, 2 gives CONFIRM and 3 gives PAID; anything else, such as 4,
         * falls back to CHATING, so the result is never null.
         */
        public static OrderStatus getOrderStatus(int i){
            return i < CONFIRM.getValue()? CHATING: (i == CONFIRM.getValue()? CONFIRM: (i == PAID.getValue()? PAID: CHATING));
        }
        /**
         * Uses the same ranges as getOrderStatus but returns the label text, so the two must
         * change together.
         */
        public static String getName(int orderStatus){
            return orderStatus < CONFIRM.getValue()? "聊天中": (orderStatus == CONFIRM.getValue()? "待付款": (orderStatus == PAID.getValue()? "已付款": "聊天中"));
        }
    }
}
