/*
 * Holds one advertisement's image, text, link and type, with an enum that turns an integer code
 * into an ad type.
 */
package com.sytenia.ishare.model;

public class Ad {
    /** 图片 */
    public String img;
    /** 文本 */
    public String text;
    /** 跳转链接 */
    public String link;
    /** 类型 */
    public AD_TYPE adType;

    public static enum AD_TYPE{
        BANNER(1), TEXT(2), UNKNOWN(0);

        AD_TYPE(int v){
            value = v;
        }
        /**
         * Any code other than 1 or 2 gives UNKNOWN rather than null; for example, 5 maps to
         * UNKNOWN.
         */
        public static AD_TYPE getAdType(final int v){
            return (v == BANNER.value)? BANNER: ((v == TEXT.value)? TEXT : UNKNOWN);
        }
        int value;
    }
}
