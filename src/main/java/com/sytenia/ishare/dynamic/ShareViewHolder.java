/*
 * Holds the seven views of one dynamic_item row, looked up once by DynamicAdapter and kept in the
 * row's tag.
 */
package com.sytenia.ishare.dynamic;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one dynamic row.
 */
public class ShareViewHolder {
	public ImageView avatarIv;
	public TextView nameTv;
	public TextView shopTv;
	public TextView contentTv;
	public TextView timeTv;
	public TextView statusTv;
	public TextView unreadTv;
}
