/*
 * Custom frame that inflates view_number_dot into itself and shows an integer in that layout's
 * text view through setNumber.
 */
package com.sytenia.ishare.utils.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytenia.ishare.R;

/**
 * Both constructors inflate the layout that setNumber writes to.
 */
public class NumberDotView extends FrameLayout {
    public Context mContext;

    private TextView numberTv;

    public NumberDotView(Context context) {
        this(context, null);
    }

    public NumberDotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(params);

        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // With attachToRoot true, the inflated children are added to this frame and the frame
        // itself is returned, so the findViewById below searches within this view.
        View view = layoutInflater.inflate(R.layout.view_number_dot, this, true);

        numberTv = (TextView) view.findViewById(R.id.number_dot_number_tv);
    }

    public void setNumber(int number) {
        // Concatenating with an empty string turns the int into its decimal text; for example, 7
        // becomes "7" and -3 becomes "-3".
        numberTv.setText("" + number);
    }
}
