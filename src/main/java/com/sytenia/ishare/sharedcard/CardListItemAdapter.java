/*
 * Adapts a list of CardItem to rows of card_list_item, showing shop name, discount and location.
 * Rows are inflated only when no recycled view is given. The caller's list is kept rather than
 * copied, so its changes show after notifyDataSetChanged.
 */
package com.sytenia.ishare.sharedcard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sytenia.ishare.R;
import com.sytenia.ishare.model.CardItem;

import java.util.ArrayList;

/**
 * A list of cards: shop, discount and address.
 */
public class CardListItemAdapter extends BaseAdapter {
	private final ArrayList<CardItem> dataList;
	private final LayoutInflater inflater;

	public CardListItemAdapter(ArrayList<CardItem> dataList, Context context) {
		this.dataList = dataList;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// With no holder, the three views are looked up again on each bind, and every field of a
		// recycled row is overwritten.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.card_list_item, parent, false);
		}
		CardItem cardItem = dataList.get(position);
		((TextView) convertView.findViewById(R.id.card_item_shop_name_tv)).setText(cardItem.shopName);
		((TextView) convertView.findViewById(R.id.card_item_discount_tv)).setText(cardItem.discount + "折");
		((TextView) convertView.findViewById(R.id.card_item_location_tv)).setText(cardItem.shopLocation);
		return convertView;
	}
}
