// Stand-in for appcompat-v7's drawer toggle ActionBarDrawerToggle: a drawer
// listener that opens/closes the drawer from the toolbar's navigation button and keeps that
// button's icon (three bars turning into a back arrow) and description in step with the drawer.
package android.support.v7.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {
    private final DrawerLayout mDrawerLayout;
    private final Toolbar mToolbar;
    private final int mOpenDescRes;
    private final int mCloseDescRes;
    private final BarsDrawable mIcon;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDescRes, int closeDescRes) {
        mDrawerLayout = drawerLayout;
        mToolbar = toolbar;
        mOpenDescRes = openDescRes;
        mCloseDescRes = closeDescRes;
        mIcon = new BarsDrawable(toolbar.getContext());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles on drawer visibility alone and ignores lock modes. Appcompat's toggle
                // won't close a drawer locked open or open one locked closed, and it hands the
                // click to its own listener when the drawer indicator is disabled.
                if (mDrawerLayout.isDrawerVisible(Gravity.START)) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                } else {
                    mDrawerLayout.openDrawer(Gravity.START);
                }
            }
        });
    }

    /** Syncs the navigation icon with the drawer's state. */
    public void syncState() {
        boolean open = mDrawerLayout.isDrawerOpen(Gravity.START);
        mIcon.setProgress(open ? 1f : 0f);
        mToolbar.setNavigationIcon(mIcon);
        mToolbar.setNavigationContentDescription(open ? mCloseDescRes : mOpenDescRes);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        mIcon.setProgress(Math.min(1f, Math.max(0f, slideOffset)));
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        mIcon.setProgress(1f);
        mToolbar.setNavigationContentDescription(mCloseDescRes);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        mIcon.setProgress(0f);
        mToolbar.setNavigationContentDescription(mOpenDescRes);
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    /** Three bars at progress 0, a left arrow at progress 1. */
    private static class BarsDrawable extends Drawable {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int mSize;
        private float mProgress;

        BarsDrawable(Context context) {
            float density = context.getResources().getDisplayMetrics().density;
            mSize = Math.round(24 * density);
            TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
            mPaint.setColor(a.getColor(0, 0xff000000));
            a.recycle();
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(2 * density);
            mPaint.setStrokeCap(Paint.Cap.SQUARE);
        }

        void setProgress(float progress) {
            if (progress != mProgress) {
                mProgress = progress;
                invalidateSelf();
            }
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float cx = b.exactCenterX();
            float cy = b.exactCenterY();
            float half = mSize * 0.375f;   // half a bar's length
            float gap = mSize * 0.25f;     // distance between bars
            float head = half * 0.7f;      // arrow head size
            float p = mProgress;
            canvas.drawLine(cx - half, cy, cx + half, cy, mPaint);
            // top and bottom bars swing from full bars to the arrow's head
            float startY = gap * (1 - p);
            float endX = half + (-half + head - half) * p;
            float endY = gap + (head - gap) * p;
            canvas.drawLine(cx - half, cy - startY, cx + endX, cy - endY, mPaint);
            canvas.drawLine(cx - half, cy + startY, cx + endX, cy + endY, mPaint);
        }

        @Override
        public int getIntrinsicWidth() {
            return mSize;
        }

        @Override
        public int getIntrinsicHeight() {
            return mSize;
        }

        @Override
        public void setAlpha(int alpha) {
            mPaint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mPaint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
