// Stand-in for the design library's BottomSheetBehavior without a
// CoordinatorLayout: it slides the sheet view (translationY) so that, at the bottom of its parent,
// the whole sheet (expanded), the peek height (collapsed) or nothing (hidden) shows, and tells
// the callback of each change of state. The sheet is moved by code only (no dragging).
package android.support.design.widget;

import android.view.View;

import java.util.WeakHashMap;

public class BottomSheetBehavior {
    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 2;
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_COLLAPSED = 4;
    public static final int STATE_HIDDEN = 5;

    public abstract static class BottomSheetCallback {
        public abstract void onStateChanged(View bottomSheet, int newState);

        public abstract void onSlide(View bottomSheet, float slideOffset);
    }

    private static final WeakHashMap<View, BottomSheetBehavior> sBehaviors = new WeakHashMap<View, BottomSheetBehavior>();

    private final View mSheet;
    private int mState = STATE_COLLAPSED;
    private int mPeekHeight;
    private BottomSheetCallback mCallback;

    private BottomSheetBehavior(View sheet) {
        mSheet = sheet;
        sheet.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                place();
            }
        });
    }

    /** The behavior of the sheet view (one per view). */
    public static BottomSheetBehavior from(View view) {
        BottomSheetBehavior behavior = sBehaviors.get(view);
        if (behavior == null) {
            behavior = new BottomSheetBehavior(view);
            sBehaviors.put(view, behavior);
            behavior.place();
        }
        return behavior;
    }

    public void setBottomSheetCallback(BottomSheetCallback callback) {
        mCallback = callback;
    }

    public int getState() {
        return mState;
    }

    /** Sets the peek height (shown when collapsed), in pixels. */
    public void setPeekHeight(int peekHeight) {
        mPeekHeight = Math.max(0, peekHeight);
        if (mState == STATE_COLLAPSED) {
            place();
        }
    }

    /** Moves the sheet to a state (expanded, collapsed or hidden). */
    public void setState(int state) {
        if (state == mState) {
            return;
        }
        mState = state;
        place();
        if (mCallback != null) {
            float offset = state == STATE_EXPANDED ? 1f : state == STATE_HIDDEN ? -1f : 0f;
            mCallback.onSlide(mSheet, offset);
            mCallback.onStateChanged(mSheet, state);
        }
    }

    private void place() {
        int height = mSheet.getHeight();
        int parentHeight = mSheet.getParent() instanceof View ? ((View) mSheet.getParent()).getHeight() : mSheet.getBottom();
        int visible;
        if (mState == STATE_EXPANDED) {
            visible = Math.min(height, parentHeight);
        } else if (mState == STATE_HIDDEN) {
            visible = 0;
        } else {
            visible = Math.min(mPeekHeight, height);
        }
        mSheet.setTranslationY(parentHeight - visible - mSheet.getTop());
    }
}
