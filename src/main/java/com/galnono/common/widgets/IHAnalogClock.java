/*
 * Custom view drawing a dial with twelve marks and hour and minute hands in the theme's primary
 * text colour, for the zone set by setTimeZone. A self-reposting Runnable invalidates the view and
 * schedules itself for the next whole second of uptime; attaching starts it, detaching removes it,
 * and mAttached guards against a second start. onDraw reads the current time in the zone each time
 * it runs.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Analog clock (dial, hour and minute hands) showing the time of a chosen time zone. It redraws
 * itself every second while attached.
 */
public class IHAnalogClock extends View {

    private static final long TICK_MS = 1000;

    /**
     * Read by each onDraw; setTimeZone replaces it and invalidates.
     */
    private TimeZone mTimeZone = TimeZone.getDefault();
    private final Paint mDialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Keeps the ticker from being started twice if attach is reported again before detach.
     */
    private boolean mAttached = false;

    private final Runnable mTicker = new Runnable() {
        @Override
        public void run() {
            invalidate();
            long now = SystemClock.uptimeMillis();
            // Aligns to the next whole second: at uptime 12345 ms the delay is 1000 - 345 = 655
            // ms, so ticks land near 13000, 14000 and so on.
            postDelayed(this, TICK_MS - now % TICK_MS);
        }
    };

    public IHAnalogClock(Context context) {
        super(context);
        init(context);
    }

    public IHAnalogClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // The hands take the theme's text colour
        int color = Color.WHITE;
        // Resolved against the context's theme; if the attribute has no value the fallback stays
        // white.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            color = a.getColor(0, color);
        } finally {
            // TypedArray must be recycled; finally does it even if getColor throws.
            a.recycle();
        }
        mDialPaint.setColor(color);
        mDialPaint.setStyle(Paint.Style.STROKE);
        mHandPaint.setColor(color);
        mHandPaint.setStyle(Paint.Style.STROKE);
        mHandPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * @param timeZone a time zone id ("Europe/Paris"); null or "AUTO" is the device's zone. An
     *                 unknown id gives GMT.
     */
    public void setTimeZone(String timeZone) {
        if (timeZone == null || timeZone.equalsIgnoreCase("AUTO")) {
            mTimeZone = TimeZone.getDefault();
        } else {
            mTimeZone = TimeZone.getTimeZone(timeZone);
        }
        // Redraws at once instead of waiting up to a second for the next tick.
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!mAttached) {
            mAttached = true;
            // Runs the first tick directly: it invalidates now and schedules the following ones.
            mTicker.run();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mAttached) {
            mAttached = false;
            // Stops the repost loop; without it the runnable would keep invalidating the detached
            // view every second.
            removeCallbacks(mTicker);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        // The dial fits the smaller padded side and is centred in the other; with no room nothing
        // is drawn.
        float radius = Math.min(w, h) / 2f;
        if (radius <= 0) {
            return;
        }
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;

        // Dial and hour marks
        mDialPaint.setStrokeWidth(radius * 0.03f);
        canvas.drawCircle(cx, cy, radius * 0.97f, mDialPaint);
        for (int i = 0; i < 12; i++) {
            double angle = Math.toRadians(i * 30);
            // Marks for i = 0, 3, 6 and 9 start further in, so they are longer than the others.
            float inner = radius * (i % 3 == 0 ? 0.78f : 0.85f);
            float outer = radius * 0.92f;
            // Angles run clockwise from 12: x adds sin and y subtracts cos because screen y grows
            // downward. Example: i = 3 gives 90°, a mark to the right of centre.
            canvas.drawLine(cx + (float) Math.sin(angle) * inner, cy - (float) Math.cos(angle) * inner,
                    cx + (float) Math.sin(angle) * outer, cy - (float) Math.cos(angle) * outer, mDialPaint);
        }

        Calendar now = Calendar.getInstance(mTimeZone);
        // Seconds move the minute hand between minutes: at 10:30:30 minutes is 30.5.
        float minutes = now.get(Calendar.MINUTE) + now.get(Calendar.SECOND) / 60f;
        // Calendar.HOUR runs 0 to 11; at 10:30:30 hours is about 10.508, drawn at 315.25°, and the
        // minute hand at 30.5 × 6 = 183°.
        float hours = now.get(Calendar.HOUR) + minutes / 60f;

        mHandPaint.setStrokeWidth(radius * 0.07f);
        drawHand(canvas, cx, cy, hours * 30f, radius * 0.5f);
        mHandPaint.setStrokeWidth(radius * 0.045f);
        drawHand(canvas, cx, cy, minutes * 6f, radius * 0.75f);
    }

    private void drawHand(Canvas canvas, float cx, float cy, float degrees, float length) {
        double angle = Math.toRadians(degrees);
        canvas.drawLine(cx, cy, cx + (float) Math.sin(angle) * length, cy - (float) Math.cos(angle) * length, mHandPaint);
    }
}
