/*
 * Stand-in for DragSortListView's DragSortController: the list's touch listener that starts drags
 * from a row's drag handle (on touch down, on a drag or on a long press) and removes rows by a
 * click on their remove view or by a sideways fling; also makes the picture of a dragged row.
 */
package com.mobeta.android.dslv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;

public class DragSortController implements View.OnTouchListener {

    /** Drag start modes. */
    public static final int ON_DOWN = 0;
    public static final int ON_DRAG = 1;
    public static final int ON_LONG_PRESS = 2;
    /** Remove modes. */
    public static final int CLICK_REMOVE = 0;
    public static final int FLING_REMOVE = 1;

    private final DragSortListView list;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int touchSlop;
    private int dragHandleId;
    private int clickRemoveId;
    private boolean sortEnabled = true;
    private boolean removeEnabled;
    private int dragStartMode = ON_DOWN;
    private int removeMode = CLICK_REMOVE;

    private int downPosition = AdapterView.INVALID_POSITION;
    private float downX, downY, lastX, lastY;
    private boolean onHandle, onRemove;
    private Runnable pendingLongPress;

    public DragSortController(DragSortListView list) {
        this.list = list;
        touchSlop = ViewConfiguration.get(list.getContext()).getScaledTouchSlop();
    }

    /** Id of the view in a row that starts a drag; 0 lets the whole row do it. */
    public void setDragHandleId(int id) {
        dragHandleId = id;
    }

    /** Id of the view in a row that removes the row when clicked. */
    public void setClickRemoveId(int id) {
        clickRemoveId = id;
    }

    /** Whether rows can be moved. */
    public void setSortEnabled(boolean enabled) {
        sortEnabled = enabled;
    }

    /** Whether rows can be removed. */
    public void setRemoveEnabled(boolean enabled) {
        removeEnabled = enabled;
    }

    /** Drag start mode: 0 on touch down, 1 on a drag, 2 on a long press. */
    public void setDragInitMode(int mode) {
        dragStartMode = mode;
    }

    /** Remove mode: 0 click on the remove view, 1 fling the row sideways. */
    public void setRemoveMode(int mode) {
        removeMode = mode;
    }

    private boolean flingRemove() {
        return removeEnabled && removeMode == FLING_REMOVE;
    }

    /**
     * The library's float view manager builds the dragged row's picture as an ImageView in
     * onCreateFloatView; this stub instead draws the row into a plain bitmap, which the list
     * paints itself.
     */
    Bitmap createFloatBitmap(View row) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, row.getWidth()), Math.max(1, row.getHeight()),
                Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(bitmap));
        return bitmap;
    }

    private boolean hits(int position, int viewId, float x, float y) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row == null) {
            return false;
        }
        View target = viewId == 0 ? row : row.findViewById(viewId);
        if (target == null) {
            return false;
        }
        Rect r = new Rect();
        target.getDrawingRect(r);
        list.offsetDescendantRectToMyCoords(target, r);
        return r.contains((int) x, (int) y);
    }

    private boolean startDrag() {
        if (!(sortEnabled || flingRemove())) {
            return false;
        }
        if (!list.startDrag(downPosition, downX, downY)) {
            return false;
        }
        // The list itself stops tracking this touch (no click, no pressed row).
        long now = SystemClock.uptimeMillis();
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, lastX, lastY, 0);
        list.onTouchEvent(cancel);
        cancel.recycle();
        list.dragTo(0f, lastY);
        return true;
    }

    private void cancelLongPress() {
        if (pendingLongPress != null) {
            handler.removeCallbacks(pendingLongPress);
            pendingLongPress = null;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        lastX = x;
        lastY = y;
        int action = event.getActionMasked();

        if (list.isDragging()) {
            float dx = flingRemove() ? x - downX : 0f;
            switch (action) {
                case MotionEvent.ACTION_MOVE:
                    list.dragTo(dx, y);
                    break;
                case MotionEvent.ACTION_UP:
                    // Here a row is removed only when released more than half the list's width
                    // from where the touch went down, while the library also removes a row on a
                    // fast sideways fling that its gesture detector measures.
                    if (flingRemove() && Math.abs(x - downX) > list.getWidth() / 2f) {
                        list.removeItem(list.getDragPosition());
                    } else if (sortEnabled) {
                        list.drop(y);
                    } else {
                        list.cancelDrag();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    list.cancelDrag();
                    break;
                default:
                    break;
            }
            return true;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                cancelLongPress();
                downX = x;
                downY = y;
                downPosition = list.pointToPosition((int) x, (int) y);
                onHandle = downPosition != AdapterView.INVALID_POSITION && hits(downPosition, dragHandleId, x, y);
                onRemove = removeEnabled && removeMode == CLICK_REMOVE && clickRemoveId != 0
                        && downPosition != AdapterView.INVALID_POSITION && hits(downPosition, clickRemoveId, x, y);
                if (onHandle && dragStartMode == ON_DOWN) {
                    return startDrag();
                }
                if (onHandle && dragStartMode == ON_LONG_PRESS) {
                    pendingLongPress = new Runnable() {
                        @Override
                        public void run() {
                            pendingLongPress = null;
                            startDrag();
                        }
                    };
                    handler.postDelayed(pendingLongPress, ViewConfiguration.getLongPressTimeout());
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                boolean moved = Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop;
                if (moved) {
                    cancelLongPress();
                    onRemove = false;
                    if (onHandle && dragStartMode == ON_DRAG) {
                        onHandle = false;
                        return startDrag();
                    }
                }
                return false;
            case MotionEvent.ACTION_UP:
                cancelLongPress();
                if (onRemove && hits(downPosition, clickRemoveId, x, y)) {
                    onRemove = false;
                    list.removeItem(downPosition);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_CANCEL:
                cancelLongPress();
                onRemove = false;
                return false;
            default:
                return false;
        }
    }
}
