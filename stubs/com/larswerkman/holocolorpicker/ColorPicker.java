/*
 * Stand-in for HoloColorPicker's ColorPicker: a hue wheel drawn on a Canvas, with the colour shown
 * in the centre circle. Linked bars adjust saturation, value and opacity of the same colour.
 */
package com.larswerkman.holocolorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPicker extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private static final int[] HUES = {0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF,
            0xFF0000FF, 0xFFFF00FF, 0xFFFF0000};

    /** Bounds of the centre circle that shows the colour. */
    protected RectF mCenterRectangle = new RectF();

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerEdgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float cx, cy, ringRadius, ringWidth, pointerRadius;

    /** Hue, saturation and value of the colour; the hue is kept when the colour turns grey. */
    final float[] hsv = {0f, 1f, 1f};
    int alpha = 0xFF;
    private int color = 0xFFFF0000;
    private int oldColor;
    private boolean hasOldColor;
    private boolean showOldColor = true;
    private boolean dragging;

    private SaturationBar saturationBar;
    private ValueBar valueBar;
    private OpacityBar opacityBar;
    private OnColorChangedListener changedListener;
    private OnColorSelectedListener selectedListener;

    public ColorPicker(Context context) {
        super(context);
        init(null, 0);
    }

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public ColorPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    protected void init(AttributeSet attrs, int defStyle) {
        ringPaint.setStyle(Paint.Style.STROKE);
        centerPaint.setStyle(Paint.Style.FILL);
        pointerPaint.setStyle(Paint.Style.FILL);
        pointerEdgePaint.setStyle(Paint.Style.STROKE);
        pointerEdgePaint.setColor(Color.WHITE);
    }

    public int getColor() {
        return color;
    }

    /** Sets the colour without telling the listeners; the linked bars follow it. */
    public void setColor(int newColor) {
        color = newColor;
        alpha = Color.alpha(newColor);
        float[] c = new float[3];
        Color.colorToHSV(newColor, c);
        // A grey has no hue of its own: keep the wheel where it was.
        if (c[1] > 0f && c[2] > 0f) {
            hsv[0] = c[0];
        }
        hsv[1] = c[1];
        hsv[2] = c[2];
        refresh();
    }

    public void setOldCenterColor(int old) {
        oldColor = old;
        hasOldColor = true;
        invalidate();
    }

    public void setShowOldCenterColor(boolean show) {
        showOldColor = show;
        invalidate();
    }

    public boolean isUserDragging() {
        return dragging;
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        changedListener = listener;
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        selectedListener = listener;
    }

    public void addSaturationBar(SaturationBar bar) {
        saturationBar = bar;
        link(bar);
    }

    public void addValueBar(ValueBar bar) {
        valueBar = bar;
        link(bar);
    }

    public void addOpacityBar(OpacityBar bar) {
        opacityBar = bar;
        link(bar);
    }

    private void link(ColorBar bar) {
        if (bar != null) {
            bar.picker = this;
            bar.invalidate();
        }
    }

    /** Called by a linked bar after it changed its component of the colour. */
    void onBarChanged() {
        color = Color.HSVToColor(alpha, hsv);
        refresh();
        if (changedListener != null) {
            changedListener.onColorChanged(color);
        }
    }

    private void refresh() {
        invalidate();
        if (saturationBar != null) saturationBar.invalidate();
        if (valueBar != null) valueBar.invalidate();
        if (opacityBar != null) opacityBar.invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int preferred = (int) (260 * getResources().getDisplayMetrics().density);
        int w = resolveSize(preferred, widthMeasureSpec);
        int h = resolveSize(preferred, heightMeasureSpec);
        int size = Math.min(w, h);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float size = Math.min(w, h);
        cx = w / 2f;
        cy = h / 2f;
        ringWidth = size * 0.08f;
        pointerRadius = ringWidth * 0.9f;
        ringRadius = size / 2f - pointerRadius - 2f;
        float centerRadius = ringRadius * 0.55f;
        mCenterRectangle.set(cx - centerRadius, cy - centerRadius, cx + centerRadius, cy + centerRadius);
        ringPaint.setStrokeWidth(ringWidth);
        ringPaint.setShader(new SweepGradient(cx, cy, HUES, null));
        pointerEdgePaint.setStrokeWidth(Math.max(2f, ringWidth * 0.15f));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(cx, cy, ringRadius, ringPaint);

        double angle = Math.toRadians(hsv[0]);
        float px = cx + (float) (ringRadius * Math.cos(angle));
        float py = cy + (float) (ringRadius * Math.sin(angle));
        pointerPaint.setColor(Color.HSVToColor(new float[]{hsv[0], 1f, 1f}));
        canvas.drawCircle(px, py, pointerRadius, pointerPaint);
        canvas.drawCircle(px, py, pointerRadius, pointerEdgePaint);

        if (showOldColor && hasOldColor) {
            // Old colour on the left half, current colour on the right half.
            centerPaint.setColor(oldColor);
            canvas.drawArc(mCenterRectangle, 90f, 180f, true, centerPaint);
            centerPaint.setColor(color);
            canvas.drawArc(mCenterRectangle, 270f, 180f, true, centerPaint);
        } else {
            centerPaint.setColor(color);
            canvas.drawOval(mCenterRectangle, centerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX() - cx;
        float y = event.getY() - cy;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float d = (float) Math.sqrt(x * x + y * y);
                if (Math.abs(d - ringRadius) > ringWidth / 2f + pointerRadius) {
                    return false;
                }
                dragging = true;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                moveHue(x, y);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    moveHue(x, y);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    moveHue(x, y);
                    dragging = false;
                    if (selectedListener != null) {
                        selectedListener.onColorSelected(color);
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    private void moveHue(float x, float y) {
        float deg = (float) Math.toDegrees(Math.atan2(y, x));
        hsv[0] = (deg + 360f) % 360f;
        // Components without a bar to set them go back to full, so the wheel gives a pure hue.
        if (saturationBar == null) hsv[1] = 1f;
        if (valueBar == null) hsv[2] = 1f;
        if (opacityBar == null) alpha = 0xFF;
        onBarChanged();
    }
}
