package com.sytenia.ishare.utils.widget.snackbar;

import android.content.res.ColorStateList;

import java.io.Serializable;

/**
 * <p/>
 * Snack model class which all snackbar data will be represented as an instance of this class.
 * <p/>
 */
public class SnackModel implements Serializable{

    /**
     * message
     */
    public CharSequence hintMsg;
    /**
     * action display message
     */
    public String actionMsg;
    public short snackDuration;
    /**
     * Action icon resource e.g Information icon
     */
    public int actionIconRes;
    /**
     * action display text color
     */
    public ColorStateList actionTextColor;
    public int msgColorRes;
    public int hintIconRes;
    public int backgroundColor;
    public int msgRelativePosition;

    public static final int SHOW_FOREVER = 0;

    /**
     * Default constructor for creating custom snackbars on runtime,
     *
     * @param hintMsg         message
     * @param actionMsg       action message
     * @param snackDuration   snackbar's visible duration
     * @param actionIconRes   action item hint icon
     * @param actionTextColor action display text color
     */
    public SnackModel(CharSequence hintMsg, String actionMsg, short snackDuration, int actionIconRes, int hintIconRes, int msgColorRes, ColorStateList actionTextColor) {
        this.hintMsg = hintMsg;
        this.actionMsg = actionMsg;
        this.snackDuration = snackDuration;
        this.actionIconRes = actionIconRes;
        this.actionTextColor = actionTextColor;
        this.msgColorRes = msgColorRes;
        this.hintIconRes = hintIconRes;
    }

    public SnackModel(CharSequence hintMsg, String actionMsg, short snackDuration, int actionIconRes, int hintIconRes, int msgColorRes, ColorStateList actionTextColor, int backgroundColor) {
        this.hintMsg = hintMsg;
        this.actionMsg = actionMsg;
        this.snackDuration = snackDuration;
        this.actionIconRes = actionIconRes;
        this.actionTextColor = actionTextColor;
        this.msgColorRes = msgColorRes;
        this.hintIconRes = hintIconRes;
        this.backgroundColor = backgroundColor;
    }
    
    public SnackModel(CharSequence hintMsg, String actionMsg, short snackDuration, int actionIconRes, int hintIconRes, int msgColorRes, ColorStateList actionTextColor, int backgroundColor, int msgRelativePosition) {
        this.hintMsg = hintMsg;
        this.actionMsg = actionMsg;
        this.snackDuration = snackDuration;
        this.actionIconRes = actionIconRes;
        this.actionTextColor = actionTextColor;
        this.msgColorRes = msgColorRes;
        this.hintIconRes = hintIconRes;
        this.backgroundColor = backgroundColor;
        this.msgRelativePosition = msgRelativePosition;
    }
}
