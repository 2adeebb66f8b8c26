/*
 * Serializable coupon record: its terms (spend threshold, amount off, discount), validity window,
 * claim time, linked card and state, held in public fields.
 */
package com.sytenia.ishare.model;

import java.io.Serializable;

public class Coupon implements Serializable {

    /**
     * These are two integer status codes; this class neither sets status nor checks it against
     * them.
     */
    public static final int USED_STATUS = 0;
    public static final int UNUSED_STATUS = 1;

    /*
     优惠券id
     */
    public int id;
    /*
     优惠券名称
     */
    public String title;

    /**
     * 优惠券类型
     */
    public int type;
    /*
     限制消费金额
     */
    public double consume;
    /*
     优惠金额
     */
    public double preferential;
    /*
     折扣
     */
    public double discount;

    /*
        有效期开始时间
     */
    public String beginDataTime;
    /*
     有效期结束时间
     */
    public String expireTime;

    /**
     * 领取时间
     */
    public String getDataTime;

    public int cardId;

    //是否过期
    public boolean isExpired;
    //其他  状态可能还有使用过的，其他状态的赋值，自己考虑
    public int status;
}
