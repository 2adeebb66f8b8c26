package com.sytenia.ishare.utils.widget.snackbar;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;

import com.sytenia.ishare.IShareContext;
import com.sytenia.ishare.R;

/**
 * <p/>
 * Controller class for showing snackbars inside the content view of an activity.
 * Each added snack is handed to the {@link SnackContainerView}.
 * <p/>
 */
public class SnackController {

    private SnackContainerView snackContainerView;
    private View snackBarView;

    /**
     * Inflates the snackbar view and creates the snack container inside the activity's content view.
     *
     * @param activity  pass current reference activity.
     */
    public SnackController(Activity activity) {
        ViewGroup decorView = (ViewGroup) activity.findViewById(android.R.id.content);
        snackBarView = activity.getLayoutInflater().inflate(R.layout.snackbar, decorView, false);
        snackContainerView = new SnackContainerView(decorView);
    }
    
    private View showSnackBar(SnackModel model, OnVisibilityChangeListener onVisibilityChangeListener, ActionClickListener actionClickListener, boolean isComeImmediate) {
        snackContainerView.addSnackAndShowIfOnlyOne(model, snackBarView, onVisibilityChangeListener, actionClickListener, isComeImmediate);
        return snackBarView;
    }
    
    /**
     * dismiss top snack from snack list view.
     */
    public void dimissTopSnack() {
        snackContainerView.removeAndDismissTopSnack();
    }

    /**
     * Builder class for creating various snackbars.
     */
    public static class Builder {

        private SnackController mSnackController;
        private Context mContext;
        private CharSequence mMessage;
        private String mActionMessage;
        private int mActionIconRes;
        private ColorStateList mTextColorList;
        private short duration;
        private OnVisibilityChangeListener onVisibilityChangeListener;
        private ActionClickListener actionClickListener;
        private boolean isSnackBarComeImmediate;
        private int hintIconRes;
        private int msgColorRes;
        private int snackBarColor;
        private int msgRelativePosition;
        
        public Builder(Activity activity) {
            mSnackController = new SnackController(activity);
            mContext = IShareContext.mContext;
        }

        /**
         * @return {@link SnackController} instance
         */
        public SnackController getSnackController() {
            return mSnackController;
        }

        /**
         * @param message set message
         *
         * @return {@link com.sytenia.ishare.utils.widget.snackbar.SnackController.Builder}
         */
        public Builder withMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        /**
         * Set action message text.
         *
         * @param actionMessage action message text e.g 'Hide', 'Restore'
         *
         * @return {@link com.sytenia.ishare.utils.widget.snackbar.SnackController.Builder}
         */
        public Builder withActionMessage(String actionMessage) {
            mActionMessage = actionMessage;
            return this;
        }

        /**
         * @param iconRes set action icon
         *
         * @return {@link com.sytenia.ishare.utils.widget.snackbar.SnackController.Builder}
         */
        public Builder withActionIconRes(int iconRes) {
            mActionIconRes = iconRes;
            return this;
        }

        /**
         * @param resColor set color from your resource
         *
         * @return {@link com.sytenia.ishare.utils.widget.snackbar.SnackController.Builder}
         */
        public Builder withTextColorId(int resColor) {
            mTextColorList = mContext.getResources().getColorStateList(resColor);
            return this;
        }

        /**
         * Set action message color by using predefined ActionTextStyle enum constants
         *
         * @param actionTextStyle text color type e.g Info, Alert, Confirm
         *
         * @return {@link Builder}
         */
        public Builder withActionTextStyle(ActionTextStyle actionTextStyle) {
            mTextColorList = getTextColorList(actionTextStyle);
            return this;
        }

        /**
         * @param duration snackbar's visible duration
         *
         * @return {@link com.sytenia.ishare.utils.widget.snackbar.SnackController.Builder}
         */
        public Builder withDuration(short duration) {
            this.duration = duration;
            return this;
        }

        /**
         * add snackbar's visibility listener.
         *
         * @param onVisibilityChangeListener
         *
         * @return {@link com.sytenia.ishare.utils.widget.snackbar.SnackController.Builder}
         */
        public Builder addVisibleListener(OnVisibilityChangeListener onVisibilityChangeListener) {
            this.onVisibilityChangeListener = onVisibilityChangeListener;
            return this;
        }

        /**
         * add snackbar element clicks listener.
         *
         * @param actionClickListener
         *
         * @return {@link com.sytenia.ishare.utils.widget.snackbar.SnackController.Builder}
         */
        public Builder addActionClickListener(ActionClickListener actionClickListener) {
            this.actionClickListener = actionClickListener;
            return this;
        }

        /**
         * Sets whether the snackbar comes in immediately; passed on to the snack container when shown.
         *
         * @param isSnackBarComeImmediate
         *
         * @return {@link com.sytenia.ishare.utils.widget.snackbar.SnackController.Builder}
         */
        public Builder isComeInImmediate(boolean isSnackBarComeImmediate) {
            this.isSnackBarComeImmediate = isSnackBarComeImmediate;
            return this;
        }

        public Builder withHintIconRes(int hintIconRes) {
            this.hintIconRes = hintIconRes;
            return this;
        }

        public Builder withMsgColorRes(int msgColorRes) {
            this.msgColorRes = msgColorRes;
            return this;
        }

        public Builder withSnackBarColor(int snackBarColor) {
            this.snackBarColor = snackBarColor;
            return this;
        }

        /**
         * Set the relative position of the message.
         * @param msgRelativePosition message position; 0 keeps the default
         * @return {@link com.sytenia.ishare.utils.widget.snackbar.SnackController.Builder}
         */
        public Builder withMsgRelativePosition(int msgRelativePosition) {
            this.msgRelativePosition = msgRelativePosition;
            return this;
        }
        
        /**
         * Hand over SnackModel to SnackController.
         *
         * @return the snackbar view
         */
        @SuppressWarnings("deprecation")
		public View show() {
            SnackModel model;
            if (msgRelativePosition == 0) {
                model = new SnackModel(
                        mMessage, 
                        mActionMessage, 
                        duration, 
                        mActionIconRes, 
                        hintIconRes, 
                        mContext.getResources().getColor(msgColorRes == 0 ? R.color.white : msgColorRes),
                        mTextColorList != null ? mTextColorList : getTextColorList(ActionTextStyle.DEFAULT), 
                        snackBarColor);
            } else {
                model = new SnackModel(
                        mMessage,
                        mActionMessage, 
                        duration, 
                        mActionIconRes,
                        hintIconRes, 
                        mContext.getResources().getColor(msgColorRes == 0 ? R.color.white : msgColorRes),
                        mTextColorList != null ? mTextColorList : getTextColorList(ActionTextStyle.DEFAULT), 
                        snackBarColor, 
                        msgRelativePosition);
            }
            return mSnackController.showSnackBar(model, onVisibilityChangeListener, actionClickListener, isSnackBarComeImmediate);
        }

        /**
         * Generate ColorStateList to set the TextView color of the ActionItem. (Message, TextColor)
         *
         * @param actionTextStyle text color type e.g Info, Alert, Confirm
         *
         * @return
         */
        private ColorStateList getTextColorList(ActionTextStyle actionTextStyle) {
            ColorStateList colorList;

            switch (actionTextStyle) {
                case DEFAULT:
                    colorList = mContext.getResources().getColorStateList(R.color.snackbar_action_text_default_selector);
                    break;
                case ALERT:
                    colorList = mContext.getResources().getColorStateList(R.color.snackbar_action_text_alert_selector);
                    break;
                case INFO:
                    colorList = mContext.getResources().getColorStateList(R.color.snackbar_action_text_info_selector);
                    break;
                case CONFIRM:
                    colorList = mContext.getResources().getColorStateList(R.color.snackbar_action_text_confirm_selector);
                    break;
                default:
                    colorList = mContext.getResources().getColorStateList(R.color.snackbar_action_text_default_selector);
                    break;
            }
            return colorList;
        }

        /**
         * Predefined TextView color types
         */
        public enum ActionTextStyle {
            DEFAULT,
            ALERT,
            CONFIRM,
            INFO
        }
    }

    /**
     * snackbar's visibility listener.
     */
    public interface OnVisibilityChangeListener {
        public void onShow(int snackHeight);

        public void onHide(int snackHeight);
    }

    /**
     * snackbar's button click listener.
     */
    public interface ActionClickListener {
        public void onActionClick(View view);
    }

}
