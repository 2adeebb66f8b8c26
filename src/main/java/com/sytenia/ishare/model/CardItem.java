package com.sytenia.ishare.model;

import java.io.Serializable;

/**
 * A shared membership card.
 */
public class CardItem implements Serializable {
	public int id;
	public String ownerId;
	public String shopName;
	public String shopLocation;
	public double discount;
	/**
	 * 0 on offer, anything else taken down.
	 */
	public int status;
	public String[] cardImgs;
	/**
	 * 1 when the card carries a price: primePrice before and discountPrice after the discount.
	 */
	public int wareType;
	public String primePrice;
	public String discountPrice;
	public String description;
}
