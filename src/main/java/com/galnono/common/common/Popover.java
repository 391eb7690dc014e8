package com.galnono.common.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import com.galnono.common.IHUtils;

/**
 * Floating bubble showing a content view next to an anchor, above the other views of a parent.
 * The caller removes it from the parent when done (parent.removeView(popover)).
 */
public class Popover extends FrameLayout {

    /** Directions in which the bubble may open from its anchor (combine them; 15 = any). */
    public static final int DIRECTION_UP = 1;
    public static final int DIRECTION_DOWN = 2;
    public static final int DIRECTION_LEFT = 4;
    public static final int DIRECTION_RIGHT = 8;

    private static final int FADE_MS = 200;

    private final View content;
    private Point contentSize = null;
    private int targetX = 0;
    private int targetY = 0;

    public Popover(Context context, View content) {
        super(context);
        this.content = content;

        int padding = (int) IHUtils.dpToPixels(4, context);
        GradientDrawable bubble = new GradientDrawable();
        bubble.setColor(Color.argb(230, 40, 40, 40));
        bubble.setCornerRadius(IHUtils.dpToPixels(8, context));
        setBackground(bubble);
        setPadding(padding, padding, padding, padding);
        // Drawn above the parent's other children, cards included
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setElevation(IHUtils.dpToPixels(8, context));
        }
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * @return where the view lies on the screen
     */
    public static Rect getViewFrame(View v) {
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
    }

    /**
     * Size of the content, in pixels; the bubble adds its padding around it.
     */
    public void setContentSizeForViewInPopover(Point size) {
        contentSize = size;
    }

    /**
     * Adds the bubble to the parent, next to the anchor, on the allowed side with the most room.
     *
     * @param parent     the view group the bubble floats in
     * @param originRect the anchor, in screen coordinates (see getViewFrame)
     * @param directions allowed DIRECTION_* flags
     * @param animated   fade the bubble in
     */
    public void showInViewGroup(ViewGroup parent, Rect originRect, int directions, boolean animated) {
        int width = (contentSize != null ? contentSize.x : content.getMeasuredWidth()) + getPaddingLeft() + getPaddingRight();
        int height = (contentSize != null ? contentSize.y : content.getMeasuredHeight()) + getPaddingTop() + getPaddingBottom();

        // The anchor in the parent's coordinates
        Rect parentFrame = getViewFrame(parent);
        Rect anchor = new Rect(originRect);
        anchor.offset(-parentFrame.left, -parentFrame.top);
        int parentWidth = parent.getWidth();
        int parentHeight = parent.getHeight();

        if (directions == 0) {
            directions = DIRECTION_UP | DIRECTION_DOWN | DIRECTION_LEFT | DIRECTION_RIGHT;
        }
        int[] room = {
                (directions & DIRECTION_UP) != 0 ? anchor.top - height : Integer.MIN_VALUE,
                (directions & DIRECTION_DOWN) != 0 ? parentHeight - anchor.bottom - height : Integer.MIN_VALUE,
                (directions & DIRECTION_LEFT) != 0 ? anchor.left - width : Integer.MIN_VALUE,
                (directions & DIRECTION_RIGHT) != 0 ? parentWidth - anchor.right - width : Integer.MIN_VALUE};
        int best = 0;
        for (int i = 1; i < room.length; i++) {
            if (room[i] > room[best]) {
                best = i;
            }
        }

        int x;
        int y;
        if (best == 0 || best == 1) {
            x = anchor.centerX() - width / 2;
            y = best == 0 ? anchor.top - height : anchor.bottom;
        } else {
            x = best == 2 ? anchor.left - width : anchor.right;
            y = anchor.centerY() - height / 2;
        }
        // Kept inside the parent
        targetX = Math.max(0, Math.min(x, parentWidth - width));
        targetY = Math.max(0, Math.min(y, parentHeight - height));

        parent.addView(this, new ViewGroup.LayoutParams(width, height));
        bringToFront();
        if (animated) {
            AlphaAnimation fade = new AlphaAnimation(0f, 1f);
            fade.setDuration(FADE_MS);
            startAnimation(fade);
        }
    }

    /** Moved to its place whatever the parent's own layout rules put it. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        setTranslationX(targetX - left);
        setTranslationY(targetY - top);
    }
}
