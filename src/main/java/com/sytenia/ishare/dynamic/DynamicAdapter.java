/*
 * Adapts a list of Dynamic entries to rows of dynamic_item. getView inflates a row only when no
 * recycled view is given, and keeps its views in a ShareViewHolder tag. It then picks the other
 * party: the lender's name and avatar when the signed-in user is the borrower, the borrower's
 * otherwise. createShareItem fills the row from that User and the Dynamic. The caller's list is
 * kept rather than copied, so changes to it show after notifyDataSetChanged.
 */
package com.sytenia.ishare.dynamic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.sytenia.ishare.Global;
import com.sytenia.ishare.R;
import com.sytenia.ishare.model.Dynamic;
import com.sytenia.ishare.model.Message.ChatMessage;
import com.sytenia.ishare.model.User;

import java.util.ArrayList;

/**
 * The signed-in user's dynamics: one row per card chat, showing the other party.
 */
public class DynamicAdapter extends BaseAdapter {
	private final ArrayList<Dynamic> dataList;
	private final LayoutInflater inflater;

	public DynamicAdapter(Context context, ArrayList<Dynamic> dataList) {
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
		// The position serves as the id, so ids shift when entries are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The holder is attached only when a row is inflated; recycled rows reuse the tag set
		// here.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.dynamic_item, parent, false);
			ShareViewHolder holder = new ShareViewHolder();
			holder.avatarIv = (ImageView) convertView.findViewById(R.id.dynamic_item_avatar_iv);
			holder.nameTv = (TextView) convertView.findViewById(R.id.dynamic_item_name_tv);
			holder.shopTv = (TextView) convertView.findViewById(R.id.dynamic_item_shop_tv);
			holder.contentTv = (TextView) convertView.findViewById(R.id.dynamic_item_content_tv);
			holder.timeTv = (TextView) convertView.findViewById(R.id.dynamic_item_time_tv);
			holder.statusTv = (TextView) convertView.findViewById(R.id.dynamic_item_status_tv);
			holder.unreadTv = (TextView) convertView.findViewById(R.id.dynamic_item_unread_tv);
			convertView.setTag(holder);
		}
		Dynamic dynamic = dataList.get(position);
		User showUser = new User();
		// borrowUid is joined to "" to compare as text. For example, borrowUid 42 with
		// Global.userId "42" selects the lender's name and avatar.
		if (Global.userId.equals(dynamic.borrowUid + "")) {
			showUser.userName = dynamic.lendNickName;
			showUser.avatar = dynamic.lendAvatar;
		} else {
			showUser.userName = dynamic.borrowNickName;
			showUser.avatar = dynamic.borrowAvatar;
		}
		createShareItem(showUser, dynamic, (ShareViewHolder) convertView.getTag());
		return convertView;
	}

	public void createShareItem(User showUser, Dynamic dynamic, ShareViewHolder holder) {
		// A null avatar shows the default picture. Setting it explicitly also replaces any image
		// left from a recycled row.
		if (showUser.avatar != null) {
			ImageLoader.getInstance().displayImage(showUser.avatar, holder.avatarIv);
		} else {
			holder.avatarIv.setImageResource(R.drawable.default_avatar);
		}
		holder.nameTv.setText(showUser.userName);
		holder.shopTv.setText(dynamic.shopName + " " + dynamic.discount + "折");
		// Picture messages show a placeholder label instead of their content.
		holder.contentTv.setText(dynamic.contentType == ChatMessage.ChatContentType.PICTURE.getValue() ? "[图片]" : dynamic.content);
		holder.timeTv.setText(dynamic.time);
		holder.statusTv.setText(Dynamic.OrderStatus.getName(dynamic.orderStatus));
		holder.unreadTv.setText(dynamic.unReadCount + "");
		// Hidden when the count is 0 or less. Both text and visibility are set on every bind
		// because a recycled row may carry either state.
		holder.unreadTv.setVisibility(dynamic.unReadCount > 0 ? View.VISIBLE : View.GONE);
	}
}
