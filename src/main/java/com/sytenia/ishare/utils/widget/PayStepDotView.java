/*
 * Step dot whose XML attributes choose one of three layouts (first, middle or last step) and set
 * its label. The attribute constructor inflates that layout and keeps its dot image and label.
 * setSelected and setUnSelected then switch the selected state of those two children together.
 */
package com.sytenia.ishare.utils.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytenia.ishare.R;

public class PayStepDotView extends LinearLayout {
    public final int LEFT = 0;
    public final int MIDDLE = 1;
    public final int RIGHT = 2;

    public Context mContext;

    public ImageView dotIv;
    public TextView dotTextTv;

    /**
     * This constructor inflates nothing, so dotIv and dotTextTv stay null and setSelected or
     * setUnSelected would throw. Views built in code need the AttributeSet constructor.
     */
    public PayStepDotView(Context context) {
        super(context);
        mContext = context;
    }

    public PayStepDotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.setLayoutParams(params);

        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PayStepDotView);

        // styleable index 1: dot location
        int location = typedArray.getInt(1, LEFT);

        // A location other than 0, 1 or 2 matches no case, which leaves dotTextTv null so the
        // setText below throws. When the attribute is absent, the default LEFT picks the
        // first-step layout.
        switch (location) {
            case LEFT: {
                View view = layoutInflater.inflate(R.layout.view_pay_first_step_dot, this, true);
                dotIv = (ImageView) view.findViewById(R.id.pay_step_dot_iv);
                dotTextTv = (TextView) view.findViewById(R.id.pay_step_dot_text_tv);
                break;
            }
            case MIDDLE: {
                View view = layoutInflater.inflate(R.layout.view_pay_middle_step_dot, this, true);
                dotIv = (ImageView) view.findViewById(R.id.pay_step_dot_iv);
                dotTextTv = (TextView) view.findViewById(R.id.pay_step_dot_text_tv);
                break;
            }
            case RIGHT: {
                View view = layoutInflater.inflate(R.layout.view_pay_last_step_dot, this, true);
                dotIv = (ImageView) view.findViewById(R.id.pay_step_dot_iv);
                dotTextTv = (TextView) view.findViewById(R.id.pay_step_dot_text_tv);
                break;
            }
        }

        // styleable index 0: dot text
        String content = typedArray.getString(0);

        dotTextTv.setText(content);
        // recycle comes after both reads because a TypedArray must not be used once it is
        // recycled.
        typedArray.recycle();
    }

    /**
     * This no-argument overload does not change this layout's own selected state; it only marks
     * the dot image and the label, so both children report selected together.
     */
    public void setSelected(){
        dotTextTv.setSelected(true);
        dotIv.setSelected(true);
    }

    public void setUnSelected() {
        dotTextTv.setSelected(false);
        dotIv.setSelected(false);
    }
}
