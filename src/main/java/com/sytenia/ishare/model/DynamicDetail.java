package com.sytenia.ishare.model;

import com.sytenia.ishare.constant.CardConstances;

import java.io.Serializable;

/**
 * 动态详情
 */
public class DynamicDetail implements Serializable {

    /**
     * 订单ID
     */
    public int orderId;

    /**
     *借用者
     */
    public User borrowUser;
    /**
     *出借者
     */
    public User lendUser;
    /**
     *卡
     */
    public CardItem cardItem;
    /**
     *最终付款金额
     */
    public double finalPayMoney = -1;
    /**
     *会员卡分类
     */
    public CardConstances.CardClass cardClass;
    /**
     * 订单状态
     */
    public int orderStatus;


}
