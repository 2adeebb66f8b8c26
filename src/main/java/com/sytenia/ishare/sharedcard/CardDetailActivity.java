/*
 * Reads the CardItem serialized into the intent under PARAMETER_CARD_ITEM. It titles the action
 * bar with the shop name, fills the four text views and shows the first card image. Pressing home
 * finishes the screen.
 */
package com.sytenia.ishare.sharedcard;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.sytenia.ishare.IShareActivity;
import com.sytenia.ishare.IShareContext;
import com.sytenia.ishare.R;
import com.sytenia.ishare.model.CardItem;

/**
 * Shows the card handed in PARAMETER_CARD_ITEM.
 */
public class CardDetailActivity extends IShareActivity {
	public static final String PARAMETER_CARD_ITEM = "PARAMETER_CARD_ITEM";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card_detail);
		// The caller must put a CardItem under PARAMETER_CARD_ITEM; without it this is null, and
		// the lines below dereference it.
		CardItem cardItem = (CardItem) getIntent().getSerializableExtra(PARAMETER_CARD_ITEM);
		IShareContext.getInstance().createActionbar(this, true, cardItem.shopName);
		((TextView) findViewById(R.id.card_detail_shop_name_tv)).setText(cardItem.shopName);
		((TextView) findViewById(R.id.card_detail_discount_tv)).setText(cardItem.discount + "折");
		((TextView) findViewById(R.id.card_detail_location_tv)).setText(cardItem.shopLocation);
		((TextView) findViewById(R.id.card_detail_description_tv)).setText(cardItem.description);
		ImageView cardIv = (ImageView) findViewById(R.id.card_detail_iv);
		// Only the first image is loaded, so of two images the second is never shown. A null or
		// empty array shows load_empty instead.
		if (cardItem.cardImgs != null && cardItem.cardImgs.length > 0) {
			ImageLoader.getInstance().displayImage(cardItem.cardImgs[0], cardIv);
		} else {
			cardIv.setImageResource(R.drawable.load_empty);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
