/*
 * Feeds a ListView with chat messages, picking one of five row layouts per message: own text,
 * other text, system hint, own picture and other picture. getItemViewType classifies each message
 * by its chat type, by whether its sender equals Global.userId, and by its content type. getView
 * inflates the matching layout once, caches its child views in a ViewHolder tag, then binds the
 * avatar, text or picture, send status and an optional time header. Picture rows are sized by
 * parsing "<w>x<h>" from the picture URL, fitting that size into density-scaled bounds and
 * requesting a thumbnail of that size. The message list is held by reference, so every call reads
 * whatever the list holds at that moment.
 */
package com.sytenia.ishare.chat;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sytenia.ishare.Global;
import com.sytenia.ishare.R;
import com.sytenia.ishare.SPManager;
import com.sytenia.ishare.model.Message.ChatMessage;
import com.sytenia.ishare.utils.DateUtil;
import com.sytenia.ishare.utils.DisplayUtil;
import com.sytenia.ishare.utils.QiniuUtil;
import com.sytenia.ishare.utils.TimeUtils;
import com.sytenia.ishare.utils.widget.DialogUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class ChatListAdapter extends BaseAdapter {
    public static final int SHARECARD_CHAT_TYPE = 0X01;
    public static final int REQUEST_CHAT_TYPE = 0X02;
    public static final int CSA_CHAT_TYPE = 0X03;

    private static String TAG = "ChatAdapter";
    /**
     * The caller's list, stored by reference in both constructors; getCount, getItem and getView
     * all index into it directly.
     */
    public List<ChatMessage> chatMessageList;

    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Avatar URL of the other party, used for every incoming text and picture row; only the
     * three-argument constructor sets it.
     */
    private String oppsiteAvatar;


    /**
     * Row view types returned by getItemViewType; they must stay within 0 to getViewTypeCount() -
     * 1, which is why they run 0 to 4.
     */
    private final int OWN_TEXT_ITEM_TYPE = 0;
    private final int OTHER_TEXT_ITME_TYPE = 1;
    private final int SYSTEM_HINT_CHAT_TYPE = 2;
    private final int OWN_PIC_ITEM_TYPE = 3;
    private final int OTHER_PIC_ITEM_TYPE = 4;


    public ChatListAdapter(Context context, int chatType, List<ChatMessage> list) {
        mContext = context;
        chatMessageList = list;
        mInflater = LayoutInflater.from(context);

    }

    /**
     * Use this constructor when incoming rows must show the other party's avatar, since it is the
     * only one that sets oppsiteAvatar.
     */
    public ChatListAdapter(Context context, List<ChatMessage> list, String otherAvatar) {
        mContext = context;
        chatMessageList = list;
        mInflater = LayoutInflater.from(context);
        oppsiteAvatar = otherAvatar;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the number of distinct values getItemViewType can return (0 to 4). ListView
        // keeps one recycle pool per type, so a smaller count would hand getView a row of the
        // wrong layout.
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        // Defaults to the system hint layout. Besides SYS_CHAT messages, this also covers a user
        // message whose content type is neither TEXT nor PICTURE.
        int type = SYSTEM_HINT_CHAT_TYPE;
        ChatMessage chat = chatMessageList.get(position);
        if (chat.chat_type != ChatMessage.SYS_CHAT) {
            // Ownership is decided by comparing the sender with the logged-in user's id, so it is
            // the sender id, not any flag on the message, that puts a row on the "own" side.
            if (chat.from_userId.equals(Global.userId)) {
                if (chat.chat_content_type == ChatMessage.ChatContentType.TEXT.getValue()) {
                    type = OWN_TEXT_ITEM_TYPE;
                } else if (chat.chat_content_type == ChatMessage.ChatContentType.PICTURE.getValue()) {
                    type = OWN_PIC_ITEM_TYPE;
                }
            } else {
                if (chat.chat_content_type == ChatMessage.ChatContentType.TEXT.getValue()) {
                    type = OTHER_TEXT_ITME_TYPE;
                } else if (chat.chat_content_type == ChatMessage.ChatContentType.PICTURE.getValue()) {
                    type = OTHER_PIC_ITEM_TYPE;
                }
            }
        }
        return type;
    }

    @Override
    public int getCount() {
        return chatMessageList.size();
    }

    @Override
    public Object getItem(int position) {
        return chatMessageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are only stable while the list is not reordered
        // or inserted into.
        return position;
    }


    @Override
    public View getView(final int position, View itemView, ViewGroup parent) {
        ViewHolder holder;
        final ChatMessage chatMessage = chatMessageList.get(position);
        // The type is computed before the recycle check because a recycled itemView always comes
        // from the same type's pool, so its tag holds a ViewHolder with the fields this type
        // needs.
        int type = getItemViewType(position);
        if (itemView == null) {
            // Each case fills only the holder fields its layout has; the rest stay null. Every
            // case does fill sendTimeTv, which the time-header step at the end relies on for all
            // five types.
            holder = new ViewHolder();
            switch (type) {
                case OWN_TEXT_ITEM_TYPE:
                    itemView = mInflater.inflate(R.layout.chat_own_text_item, null);
                    holder.sendTimeTv = (TextView) itemView.findViewById(R.id.chat_sendtime_tv);
                    holder.avatarIv = (CircleImageView) itemView.findViewById(R.id.chat_own_avatar_cv);
                    holder.contentTv = (TextView) itemView.findViewById(R.id.chat_content_tv);
                    holder.sendingProgressBar = (ProgressBar) itemView.findViewById(R.id.chat_sending_progressbar);
                    holder.unSendIv = (ImageView) itemView.findViewById(R.id.chat_warning_iv);
                    break;

                case OTHER_TEXT_ITME_TYPE:
                    itemView = mInflater.inflate(R.layout.chat_other_text_item, null);
                    holder.sendTimeTv = (TextView) itemView.findViewById(R.id.chat_other_item_time_tv);
                    holder.avatarIv = (CircleImageView) itemView.findViewById(R.id.chat_other_item_avatar_cv);
                    holder.contentTv = (TextView) itemView.findViewById(R.id.chat_other_item_message_tv);
                    break;

                case SYSTEM_HINT_CHAT_TYPE:
                    itemView = mInflater.inflate(R.layout.chat_system_chat_item, null);
                    holder.sysMsgTv = (TextView) itemView.findViewById(R.id.chat_sys_msg_tv);
                    holder.sendTimeTv = (TextView) itemView.findViewById(R.id.chat_time_tv);
                    break;

                case OWN_PIC_ITEM_TYPE:
                    itemView = mInflater.inflate(R.layout.chat_own_pic_item, null);
                    holder.sendTimeTv = (TextView) itemView.findViewById(R.id.chat_sendtime_tv);
                    holder.avatarIv = (CircleImageView) itemView.findViewById(R.id.chat_own_avatar_cv);
                    holder.picIv = (ImageView) itemView.findViewById(R.id.chat_pic_iv);
                    holder.sendPicProgressLayout = (FrameLayout) itemView.findViewById(R.id.chat_pic_progress_layout);
                    holder.unSendIv = (ImageView) itemView.findViewById(R.id.chat_warning_iv);
                    break;

                case OTHER_PIC_ITEM_TYPE:
                    itemView = mInflater.inflate(R.layout.chat_other_pic_item, null);
                    holder.sendTimeTv = (TextView) itemView.findViewById(R.id.chat_other_item_time_tv);
                    holder.avatarIv = (CircleImageView) itemView.findViewById(R.id.chat_other_item_avatar_cv);
                    holder.picIv = (ImageView) itemView.findViewById(R.id.chat_other_item_pic_iv);
                    break;
            }

            // Storing the holder in the view's tag lets later calls for recycled rows skip
            // findViewById.
            itemView.setTag(holder);

        } else {
            holder = (ViewHolder) itemView.getTag();
        }


        switch (type) {
            case OWN_TEXT_ITEM_TYPE:
                // The avatar URL is kept in the avatar view's tag, so a recycled row that already
                // shows the same URL is not reloaded. A load happens only when the tag is missing
                // or differs and the stored user avatar is non-empty.
                if ((holder.avatarIv.getTag() == null || !SPManager.getInstance().getUserAvatar().equals(holder.avatarIv.getTag()))
                        && (SPManager.getInstance().getUserAvatar() != null && !SPManager.getInstance().getUserAvatar().equals(""))) {
                    ImageLoader.getInstance().displayImage(SPManager.getInstance().getUserAvatar(), holder.avatarIv);
                    holder.avatarIv.setTag(SPManager.getInstance().getUserAvatar());
                }

                // sendStatus maps to three states: unsent shows the warning icon, sending shows
                // the progress bar, and any other value hides both. The same mapping is repeated
                // in updateMySendChatItem and must stay in step with it.
                int sendStatus = chatMessage.sendStatus;
                if (sendStatus == ChatMessage.unSendedFlag) {
                    holder.sendingProgressBar.setVisibility(View.INVISIBLE);
                    holder.unSendIv.setVisibility(View.VISIBLE);
                } else if (sendStatus == ChatMessage.sendingFlag) {
                    holder.sendingProgressBar.setVisibility(View.VISIBLE);
                    holder.unSendIv.setVisibility(View.INVISIBLE);
                } else {
                    holder.sendingProgressBar.setVisibility(View.INVISIBLE);
                    holder.unSendIv.setVisibility(View.INVISIBLE);
                }

                ChatMessage msg = chatMessageList.get(position);
                if (msg.chat_content_type == ChatMessage.ChatContentType.TEXT.getValue()) {
                    holder.contentTv.setText(msg.chat_content);
                }
                break;

            case OTHER_TEXT_ITME_TYPE:
                // Same tag-based reload check as for the own avatar, but using oppsiteAvatar. When
                // it is null or empty the avatar view is left as the layout or the recycled row
                // had it.
                if ((holder.avatarIv.getTag() == null || !oppsiteAvatar.equals(holder.avatarIv.getTag())) && (oppsiteAvatar != null && !oppsiteAvatar.equals(""))) {
                    ImageLoader.getInstance().displayImage(oppsiteAvatar, holder.avatarIv);
                    holder.avatarIv.setTag(oppsiteAvatar);
                }
                holder.contentTv.setText(chatMessageList.get(position).chat_content);
                break;

            case SYSTEM_HINT_CHAT_TYPE:
                holder.sysMsgTv.setText(chatMessageList.get(position).chat_content);
                break;

            case OWN_PIC_ITEM_TYPE:
                if ((holder.avatarIv.getTag() == null || !SPManager.getInstance().getUserAvatar().equals(holder.avatarIv.getTag()))
                        && (SPManager.getInstance().getUserAvatar() != null && !SPManager.getInstance().getUserAvatar().equals(""))) {
                    ImageLoader.getInstance().displayImage(SPManager.getInstance().getUserAvatar(), holder.avatarIv);
                    holder.avatarIv.setTag(SPManager.getInstance().getUserAvatar());
                }

                final ChatMessage picMessage = chatMessageList.get(position);
                // The picture view's tag holds the chat_content it last loaded, so the thumbnail
                // is requested again only when the row now shows a different picture. The tag is
                // set only after a request is made, so a row whose size could not be found keeps
                // retrying on each bind.
                if ((holder.picIv.getTag() == null || !holder.picIv.getTag().equals(picMessage.chat_content)) && picMessage.chat_content != null) {
                    int[] size = null;
                    // For a locally picked picture, the size comes from picSizeInfo rather than
                    // the URL. The view is fitted to the thumbnail bounds, but the raw picSizeInfo
                    // is what is passed to the thumbnail URL below. Remote pictures pass the
                    // fitted size instead.
                    if (chatMessage.isLocalPic) {
                        size = chatMessage.picSizeInfo;
                        setImageViewParams(holder.picIv, size);
                    } else {
                        size = setImageViewParams(picMessage.chat_content, holder.picIv);
                    }

                    // A null or malformed size skips the image load entirely, so the view keeps
                    // whatever image it had.
                    if (size != null && size.length == 2) {
                        ImageLoader.getInstance().displayImage(QiniuUtil.getInstance()
                                .getFileThumbnailUrl(picMessage.chat_content, size[0], size[1]), holder.picIv);
                        holder.picIv.setTag(picMessage.chat_content);
                    }


                }
                sendStatus = chatMessage.sendStatus;
                if (sendStatus == ChatMessage.unSendedFlag) {
                    holder.unSendIv.setVisibility(View.VISIBLE);
                    holder.sendPicProgressLayout.setVisibility(View.INVISIBLE);
                } else if (sendStatus == ChatMessage.sendingFlag) {
                    holder.unSendIv.setVisibility(View.INVISIBLE);
                    holder.sendPicProgressLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.unSendIv.setVisibility(View.INVISIBLE);
                    holder.sendPicProgressLayout.setVisibility(View.INVISIBLE);
                }

                // A new listener is set on every bind so a recycled view opens the picture of its
                // current message, not the one it showed before recycling.
                holder.picIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtil.createExtremePicDialog(mContext, picMessage.chat_content);
                    }
                });
                break;

            case OTHER_PIC_ITEM_TYPE:
                if ((holder.avatarIv.getTag() == null || !oppsiteAvatar.equals(holder.avatarIv.getTag())) && (oppsiteAvatar != null && !oppsiteAvatar.equals(""))) {
                    ImageLoader.getInstance().displayImage(oppsiteAvatar, holder.avatarIv);
                    holder.avatarIv.setTag(oppsiteAvatar);
                }

                final ChatMessage otherPicMsg = chatMessageList.get(position);
                if ((holder.picIv.getTag() == null || !holder.picIv.getTag().equals(otherPicMsg.chat_content)) && otherPicMsg.chat_content != null) {
                    // Incoming pictures always take their size from the URL. Example:
                    // "abc_400x300" is parsed to {400, 300}, fitted by getThumbnailImageViewSize,
                    // and that fitted size is both applied to the view and requested as the
                    // thumbnail size.
                    int[] size = setImageViewParams(otherPicMsg.chat_content, holder.picIv);
                    if (size != null && size.length == 2) {
                        ImageLoader.getInstance().displayImage(QiniuUtil.getInstance()
                                .getFileThumbnailUrl(otherPicMsg.chat_content, size[0], size[1]), holder.picIv);
                        holder.picIv.setTag(otherPicMsg.chat_content);
                    }
                }

                holder.picIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtil.createExtremePicDialog(mContext, otherPicMsg.chat_content);
                    }
                });
                break;
        }
        Log.v(TAG, "chatmsg" + chatMessageList.get(position).chat_content);
        Log.v(TAG, "position: " + position);
        // Runs for every row type after the switch. isShowTime decides whether this message starts
        // a new time group; hidden rows use GONE so they take no space.
        if (isShowTime(position)) {
            holder.sendTimeTv.setVisibility(View.VISIBLE);
            holder.sendTimeTv.setText(TimeUtils.getChatPassTime(chatMessageList.get(position).time));
        } else {
            holder.sendTimeTv.setVisibility(View.GONE);
        }
        return itemView;
    }

    /**
     * Refreshes only the send-status indicators of an own text or picture row, without rebinding
     * the whole row. The holder must be the one tagged on the view currently showing this
     * position; any other row type is left unchanged.
     */
    public void updateMySendChatItem(int position, ViewHolder holder) {
        ChatMessage chatMessage = chatMessageList.get(position);
        int type = getItemViewType(position);
        if (type == OWN_TEXT_ITEM_TYPE) {
            int sendStatus = chatMessage.sendStatus;
            if (sendStatus == ChatMessage.unSendedFlag) {
                holder.sendingProgressBar.setVisibility(View.INVISIBLE);
                holder.unSendIv.setVisibility(View.VISIBLE);
            } else if (sendStatus == ChatMessage.sendingFlag) {
                holder.sendingProgressBar.setVisibility(View.VISIBLE);
                holder.unSendIv.setVisibility(View.INVISIBLE);
            } else {
                holder.sendingProgressBar.setVisibility(View.INVISIBLE);
                holder.unSendIv.setVisibility(View.INVISIBLE);
            }
        } else if (type == OWN_PIC_ITEM_TYPE) {
            int sendStatus = chatMessage.sendStatus;
            if (sendStatus == ChatMessage.unSendedFlag) {
                holder.unSendIv.setVisibility(View.VISIBLE);
                holder.sendPicProgressLayout.setVisibility(View.INVISIBLE);
            } else if (sendStatus == ChatMessage.sendingFlag) {
                holder.unSendIv.setVisibility(View.INVISIBLE);
                holder.sendPicProgressLayout.setVisibility(View.VISIBLE);
            } else {
                holder.unSendIv.setVisibility(View.INVISIBLE);
                holder.sendPicProgressLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Shows a time header on the first row and on any row sent more than one hour after the row
     * above it. Both times are parsed with the pattern below. For example, rows 90 minutes apart
     * show a header, while rows exactly 60 minutes apart do not, because the comparison is strict.
     */
    public boolean isShowTime(int position) {
        boolean isShow = false;
        String format = "yyyy-MM-dd HH:mm:ss";
        if (position == 0) {
            isShow = true;
        } else {
            Long currentTime = DateUtil.date2TimeStamp(chatMessageList.get(position).time, format);
            Long preTime = DateUtil.date2TimeStamp(chatMessageList.get(position - 1).time, format);
            // One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
            Long time = 60L * 60 * 1000;
            if ((currentTime - preTime) > time) {
                isShow = true;
            } else {
                isShow = false;
            }
        }
        return isShow;
    }


    public int[] getPicInfo(String picUrl) {
        int[] ret = new int[2];
        if (picUrl != null) {
            // The URL must contain exactly one underscore, followed by "<width>x<height>". For
            // example, "abc_640x480" gives {640, 480}, while "a_b_640x480", a URL with no
            // underscore and non-digit text around the x, as in "abc_640x480.jpg", give null.
            String[] splits = picUrl.split("_");
            if (splits.length == 2) {
                String[] infos = splits[1].split("x");
                if (infos.length == 2) {
                    try {
                        ret[0] = Integer.valueOf(infos[0]);
                        ret[1] = Integer.valueOf(infos[1]);
                    } catch (NumberFormatException e) {
                        return null;
                    }
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
        return ret;
    }

    /*
     * Fits the real picture size into the thumbnail bounds of a chat item.
     */
    public int[] getThumbnailImageViewSize(int[] realPicSize) {
        int[] ret = new int[2];
        int realPicW = realPicSize[0];
        int realPicH = realPicSize[1];
        // The fitted size always falls within these bounds. The widths are density-scaled from 45
        // to 130 and the heights from 45 to 146. wToHMax is the widest allowed aspect ratio and
        // wToHMin the tallest.
        int Xmax = (int) (130 * Global.mDensity);
        int Xmin = (int) (45 * Global.mDensity);
        int Ymax = (int) (146 * Global.mDensity);
        int Ymin = DisplayUtil.dip2px(45);
        double wToHMax = ((double) Xmax / Ymin);
        double wToHMin = ((double) Xmin / Ymax);
        double wToh = realPicW * 1.0 / realPicH;
        // Worked cases, taking density 1 and Ymin as 45, so the ratio limits are about 2.89 and
        // 0.31. A 1000x200 picture (ratio 5) is clamped to {130, 45}. A 100x100 picture lies
        // within the bounds and is kept as is. A 400x300 picture is scaled by max(400/130,
        // 300/146), about 3.08, to {130, 97}. A 200x100 picture fits none of these cases and gets
        // the midpoint {87, 95}.
        if (wToh >= wToHMax) {
            ret[0] = Xmax;
            ret[1] = Ymin;
        } else if (wToh <= wToHMin) {
            ret[0] = Xmin;
            ret[1] = Ymax;
        } else if (realPicW >= Xmin && realPicW <= Xmax
                && realPicH >= Ymin && realPicH <= Ymax) {
            ret[0] = realPicW;
            ret[1] = realPicH;
        } else if (realPicW >= Xmax && realPicH >= Ymax) {
            double wR = (double) realPicW / Xmax;
            double hR = (double) realPicH / Ymax;
            double bigger = wR >= hR ? wR : hR;
            ret[0] = (int) (realPicW / bigger);
            ret[1] = (int) (realPicH / bigger);
        } else {
            ret[0] = (Xmax + Xmin) / 2;
            ret[1] = (Ymax + Ymin) / 2;
        }
        return ret;
    }

    /**
     * Parses "<w>x<h>" from the URL, fits it, writes the result into the view's layout params and
     * returns the fitted size for the thumbnail request. It returns null, leaving the params
     * untouched, when the URL has no parsable size.
     */
    public int[] setImageViewParams(String picUrl, ImageView imageView) {
        if (picUrl != null) {
            int[] info = getPicInfo(picUrl);
            if (info != null && info.length == 2) {
                ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                int[] thumbnailImageViewSize = getThumbnailImageViewSize(info);
                layoutParams.width = thumbnailImageViewSize[0];
                layoutParams.height = thumbnailImageViewSize[1];
                imageView.setLayoutParams(layoutParams);
                return thumbnailImageViewSize;
            }
        }
        return null;
    }

    /**
     * Overload for when the real size is already known, as for local pictures. It applies the
     * fitted size but returns nothing, so the caller decides which size to request.
     */
    public void setImageViewParams(ImageView imageView, int[] info) {
        if (info != null && info.length == 2) {
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            int[] thumbnailImageViewSize = getThumbnailImageViewSize(info);
            layoutParams.width = thumbnailImageViewSize[0];
            layoutParams.height = thumbnailImageViewSize[1];
            imageView.setLayoutParams(layoutParams);
        }
    }


    /**
     * One instance per inflated row, kept in the row's tag. Only the fields that belong to that
     * row's layout are non-null.
     */
    class ViewHolder {
        public TextView contentTv;
        public TextView sysMsgTv;
        public TextView sendTimeTv;
        public CircleImageView avatarIv;
        public ImageView picIv;
        public ImageView unSendIv;
        public ProgressBar sendingProgressBar;
        public FrameLayout sendPicProgressLayout;
    }
}
