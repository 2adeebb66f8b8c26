/*
 * Serializable record of a card request listing: shop and user coordinates, distances, and the
 * requester's profile, held in public fields with no checks.
 */
package com.sytenia.ishare.model;

import java.io.Serializable;

public class CardRequest implements Serializable {
    public int id;
    public int wareType;
    public int tradeType; //数据类型（1 需求，2 现货)
    public double shopLatitude; //纬度
    public double shopLongitude; //经度
    public double userLatitude;
    public double userLongitude;
    public String shopLocation;
    public String shopName;
    public double discount;
    public String description;
    /**
     * Both distances are stored values; nothing here computes them from the coordinates above.
     */
    public double shopDistance;
    public double requesterDistance;
    public String publishTime;
    public String requesterId;
    public String requesterGender;
    public String requesterAvatar;
    public boolean requesterCredit;
    public String requesterName;
}
