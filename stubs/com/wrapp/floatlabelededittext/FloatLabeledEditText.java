// Stand-in for FloatLabeledEditText (com.wrapp.floatlabelededittext): a FrameLayout that holds
// an EditText (given as its child in the layout) under a small label showing the hint text.
package com.wrapp.floatlabelededittext;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

public class FloatLabeledEditText extends FrameLayout {

    private final TextView mLabel;

    public FloatLabeledEditText(Context context) {
        this(context, null);
    }

    public FloatLabeledEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLabel = new TextView(context);
        mLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        super.addView(mLabel, -1, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof EditText) {
            // The edit field sits below the label.
            LayoutParams lp = params instanceof LayoutParams ? (LayoutParams) params : new LayoutParams(params);
            lp.topMargin += mLabel.getLineHeight();
            params = lp;
        }
        super.addView(child, index, params);
    }

    public void setHint(String hint) {
        mLabel.setText(hint);
    }
}
