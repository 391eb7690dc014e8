/*
 * A FrameLayout that measures itself to a fixed width-to-height ratio. The ratio comes from
 * setAspectRatio, or else from the current size of a source view. It picks the largest box with
 * that ratio that fits the offered size, applying the ratio to the content area inside the
 * padding.
 */
package com.galnono.common.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class AspectLockedFrameLayout extends FrameLayout {

    private double aspectRatio = 0.0;
    private View aspectRatioSource = null;

    public AspectLockedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        double workingAspectRatio = aspectRatio;
        // The source view is used only when no explicit ratio is set and it has already been laid
        // out with a non-zero height.
        if (workingAspectRatio == 0.0 && aspectRatioSource != null && aspectRatioSource.getHeight() > 0) {
            workingAspectRatio = aspectRatioSource.getWidth() / (double)aspectRatioSource.getHeight();
        }

        if (workingAspectRatio == 0.0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // With no size offered in either direction there is nothing to fit, so normal measuring
        // applies.
        if (widthSize == 0 && heightSize == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();
        widthSize -= hPadding;
        heightSize -= vPadding;

        int newWidth, newHeight;
        // Example with ratio 16/9 (about 1.778): for 1000x400, shrinkW is 711.1, which is under
        // 1000, so the result is 711x400. For 1000x800, shrinkW is 1422, so the width stays 1000
        // and the height becomes 563.
        if (heightSize > 0) {
            double shrinkW = heightSize * workingAspectRatio;
            if (widthSize > shrinkW) {
                newWidth = (int) (shrinkW + 0.5);
                newHeight = heightSize;
            } else {
                newWidth = widthSize;
                newHeight = (int) (newWidth / workingAspectRatio + 0.5);
            }
        } else {
            // A height of zero or less, for example when only a width is offered, means the height
            // is derived from the width alone.
            newWidth = widthSize;
            newHeight = (int) (newWidth / workingAspectRatio + 0.5);
        }

        newWidth += hPadding;
        newHeight += vPadding;

        super.onMeasure(
                MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY)
        );
    }

    /**
     * Zero or less is rejected, so once a ratio is set the source view is never consulted again. A
     * layout pass is requested only when the value actually changes.
     */
    public void setAspectRatio(double newRatio) {
        if (newRatio <= 0.0) {
            throw new IllegalArgumentException("aspect ratio must be positive");
        }
        if (aspectRatio != newRatio) {
            aspectRatio = newRatio;
            requestLayout();
        }
    }

    /**
     * No layout is requested here; the source is read on the next measure pass.
     */
    public void setAspectRatioSource(View sourceView) {
        this.aspectRatioSource = sourceView;
    }
}
