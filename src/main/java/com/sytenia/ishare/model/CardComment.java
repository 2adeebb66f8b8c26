/*
 * Carries one comment on a card: who wrote it, their rating and the text, as plain public fields.
 */
package com.sytenia.ishare.model;

public class CardComment {
    public int comment_id;
    public int card_id;
    public String nickName;
    public String gender;
    public String commenterAvatar;
    public double rating;
    public String comment_time;
    public String commentContent;//comment表，commentContent
}
