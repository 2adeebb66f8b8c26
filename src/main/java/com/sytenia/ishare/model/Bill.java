/*
 * Describes one ledger entry: the order, the shop, the time, the amount, and how payment split
 * between coupon, wallet and WeChat. A Type enum lists the integer codes for kinds of trade.
 */
package com.sytenia.ishare.model;

import java.math.BigDecimal;

public class Bill {
    /**
     * 订单ID
     */
    public int orderId;
    /**
     * 商户
     */
    public Shop billShop;
    /**
     * 记账时间
     */
    public String tradeTime;
    /**
     * 商户名字
     */
    public String tradeUserName;
    /**
     * 交易金额
     */
    public BigDecimal tradeMoney;
    /**
     * 状态
     */
    public int status;
    /**
     * 交易类型
     */
    public int type;
    /**
     * 优惠卷支付金额
     */
    public double couponPayMoney;
    /**
     * 钱包支付金额
     */
    public double walletPayMoney;
    /**
     * 微信支付金额
     */
    public double wechatPayMoney;


    /**
     * Shop is an inner, non-static class, so creating one needs an enclosing Bill instance.
     */
    public class Shop {
        /**
         * 商户名称
         */
        public String shopName;
        /**
         * 商户地址
         */
        public String addr;
    }


    public enum Type {
        RECHARGE(1), /** 充值 */
        WITHDRAWALS(-1), /** 提现 */
        PAY(3), /** 支出 */
        GET_PAY(4); /** 收入 */
        Type(int v){
            value = v;
        }
        public int value;
    }
}
