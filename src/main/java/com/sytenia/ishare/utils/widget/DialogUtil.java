/*
 * Static helpers that build, show and return or leave open full-screen or styled dialogs: a
 * waiting dialog with a message, a full-screen image viewer that loads a URL through Universal
 * Image Loader, one-time operation hints, and a chat hint. Each method calls show() before it
 * returns. The operation hints share two static maps across all calls in the process:
 * operateHintMap holds the inflated hint views not yet shown, and hasShowed records which hint
 * names have already appeared.
 */
package com.sytenia.ishare.utils.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytenia.ishare.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.HashMap;

public class DialogUtil {
    public static final String TAG = "DialogUtil";

    public static final String SHARE_TAB_NAME = "SHARE_TAB_KEY";
    public static final String REQUEST_TAB_NAME = "REQUEST_TAB_NAME";
    public static final String CARD_DETAIL_NAME = "CARD_DETAIL_NAME";

    /**
     * Per hint name, whether its hint has been shown; the first createOperateHintDialog call fills
     * it with false for the three names and each shown hint is set to true, so each hint appears
     * at most once while this class stays loaded.
     */
    public static HashMap<String, Boolean> hasShowed = new HashMap<>();

    /**
     * Maps each hint name to its inflated View until that hint is shown. It is built once, using the
     * application Context, so no Activity is kept.
     */
    public static HashMap operateHintMap;

    /**
     * Inflates waiting_dialog, puts loadingMsg in its text view and shows the dialog at once. The
     * caller keeps the returned Dialog to dismiss it, and cancelable decides whether the back key
     * may close it.
     */
    public static Dialog createLoadingProgressDialog(Context context, String loadingMsg, boolean cancelable) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.waiting_dialog, null);
        TextView loadingTv = (TextView) view.findViewById(R.id.loading_tv);
        loadingTv.setText(loadingMsg);
        Dialog dialog = new Dialog(context, R.style.loading_dialog);
        dialog.setCancelable(cancelable);
        dialog.setContentView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.show();

        return dialog;
    }

    /**
     * Shows a full-screen viewer for the image at fileUrl and returns while the image may still be
     * loading. The progress bar stays visible until the load ends, and a tap anywhere on
     * pic_dialog_layout dismisses the dialog.
     */
    public static Dialog createExtremePicDialog(Context context, String fileUrl) {
        final Dialog dialog = new Dialog(context, R.style.fullscreen_loading_dialog);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.dialog_loading, null);

        // -1 for both sides is MATCH_PARENT, so the content fills the window; setLayout on the
        // window below also stretches the window itself to the full screen.
        dialog.setContentView(view, new LinearLayout.LayoutParams(-1,
                -1));
        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        final ImageView extremePicIv = (ImageView) view.findViewById(R.id.chat_extreme_pic_iv);
        RelativeLayout picDialogLayout = (RelativeLayout) view.findViewById(R.id.pic_dialog_layout);
        final ProgressBar processbar = (ProgressBar) view.findViewById(R.id.pic_dialog_processbar);

        Log.v(TAG, "url: " + fileUrl);

        ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance

        imageLoader.displayImage(fileUrl, extremePicIv, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // Hiding the bar on failure as well as on success stops the spinner when no image
                // will arrive; a cancelled load leaves it shown.
                processbar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                processbar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });

        picDialogLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dialog != null && dialog.isShowing()){
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * Shows the hint for operateName at most once. operateName must be SHARE_TAB_NAME,
     * REQUEST_TAB_NAME or CARD_DETAIL_NAME: for any other name hasShowed.get returns null, and
     * unboxing it throws a NullPointerException.
     */
    public static void createOperateHintDialog(Context context, String operateName) {
        // Only the first call inflates all three hint views and marks every name unshown. Later
        // calls skip this block because the map stays non-null even after all its entries are
        // removed.
        if(operateHintMap == null) {
            operateHintMap = new HashMap<>();
            LayoutInflater layoutInflater = (LayoutInflater) context.getApplicationContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            View shareTabIntView = layoutInflater.inflate(R.layout.view_sharetab_hint, null);
            View requestTabHintView = layoutInflater.inflate(R.layout.view_request_tab_hint, null);
            View cardDetailHintView = layoutInflater.inflate(R.layout.view_carddetail_hint, null);

            operateHintMap.put(SHARE_TAB_NAME, shareTabIntView);
            operateHintMap.put(REQUEST_TAB_NAME, requestTabHintView);
            operateHintMap.put(CARD_DETAIL_NAME, cardDetailHintView);

            hasShowed.put(SHARE_TAB_NAME, false);
            hasShowed.put(REQUEST_TAB_NAME, false);
            hasShowed.put(CARD_DETAIL_NAME, false);
        }

        if(!hasShowed.get(operateName)) {
            final Dialog dialog = new Dialog(context, R.style.operate_hint_dialog);
            dialog.setCancelable(true);
            // The same View instance is set as content and then searched for
            // operate_hint_container, so the tap handler is on the view being shown; tapping that
            // container closes the hint.
            dialog.setContentView((View) operateHintMap.get(operateName), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            RelativeLayout backgroundLayout = (RelativeLayout) ((View) operateHintMap.get(operateName))
                    .findViewById(R.id.operate_hint_container);

            backgroundLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            Window window = dialog.getWindow();
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.show();
            // Marking the name shown and then removing its View means a later call with the same
            // name does nothing, and the static map stops referencing the view.
            hasShowed.put(operateName, true);
            operateHintMap.remove(operateName);
        }
    }

    /**
     * Shows the chat hint. setCancelable(false) stops the back key from closing it, so a tap on
     * close_tv is the only dismiss path set up here.
     */
    public static void createFirstChatHintDialog(Context context) {
        final Dialog dialog = new Dialog(context, R.style.operate_hint_dialog);
        dialog.setCancelable(false);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        View chatHintView = layoutInflater.inflate(R.layout.view_chat_hint, null);

        dialog.setContentView(chatHintView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView closeTv = (TextView) chatHintView.findViewById(R.id.close_tv);

        closeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Setting the window layout after setContentView stretches the hint window across the
        // whole screen, as the other full-screen dialogs in this class also do.
        Window window = dialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.show();
    }
}
