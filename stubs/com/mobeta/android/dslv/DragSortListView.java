/*
 * Stand-in for DragSortListView: a ListView whose rows can be dragged to a new place (drop
 * listener) or taken off (remove listener). A DragSortController, set as touch listener and
 * float-view manager, decides when a drag or a removal starts; without one set by the caller, a
 * default controller set up from the layout's attributes (drag_enabled, sort_enabled,
 * remove_enabled, remove_mode, drag_start_mode, drag_handle_id, click_remove_id; by default whole
 * rows are dragged after a long press and none is removed). While dragging, a picture of the row
 * follows the finger; the list is not rearranged until the drop.
 */
package com.mobeta.android.dslv;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.galnono.common.R;

public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    private DropListener dropListener;
    private RemoveListener removeListener;
    private DragSortController floatViewManager;
    private boolean dragEnabled = true;

    private int dragPosition = INVALID_POSITION;
    private Bitmap floatBitmap;
    private float floatX, floatY, grabOffsetY;
    private final Paint floatPaint = new Paint();

    public DragSortListView(Context context) {
        super(context);
        init(null);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public DragSortListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        floatPaint.setAlpha(180);
        DragSortController controller = new DragSortController(this);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.DragSortListView);
        dragEnabled = a.getBoolean(R.styleable.DragSortListView_drag_enabled, true);
        controller.setSortEnabled(a.getBoolean(R.styleable.DragSortListView_sort_enabled, true));
        controller.setRemoveEnabled(a.getBoolean(R.styleable.DragSortListView_remove_enabled, false));
        controller.setRemoveMode(a.getInt(R.styleable.DragSortListView_remove_mode, DragSortController.FLING_REMOVE));
        controller.setDragInitMode(a.getInt(R.styleable.DragSortListView_drag_start_mode, DragSortController.ON_LONG_PRESS));
        controller.setDragHandleId(a.getResourceId(R.styleable.DragSortListView_drag_handle_id, 0));
        controller.setClickRemoveId(a.getResourceId(R.styleable.DragSortListView_click_remove_id, 0));
        a.recycle();
        setFloatViewManager(controller);
        setOnTouchListener(controller);
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        removeListener = listener;
    }

    /** The controller that makes the picture of a dragged row. */
    public void setFloatViewManager(DragSortController manager) {
        floatViewManager = manager;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
        if (!enabled) {
            cancelDrag();
        }
    }

    boolean isDragging() {
        return dragPosition != INVALID_POSITION;
    }

    /** Starts dragging the row at the list position, grabbed at (x, y). */
    boolean startDrag(int position, float x, float y) {
        if (!dragEnabled || position == INVALID_POSITION || isDragging()) {
            return false;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null) {
            return false;
        }
        DragSortController manager = floatViewManager != null ? floatViewManager : new DragSortController(this);
        floatBitmap = manager.createFloatBitmap(row);
        dragPosition = position;
        grabOffsetY = y - row.getTop();
        floatX = 0f;
        floatY = row.getTop();
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        invalidate();
        return true;
    }

    /** Moves the dragged row's picture; dx shifts it sideways (for fling removal). */
    void dragTo(float dx, float y) {
        floatX = dx;
        floatY = y - grabOffsetY;
        // Scrolls when the finger nears the top or bottom edge.
        int edge = getHeight() / 8;
        if (y < edge) {
            scrollListBy(-Math.max(1, edge / 4));
        } else if (y > getHeight() - edge) {
            scrollListBy(Math.max(1, edge / 4));
        }
        invalidate();
    }

    /** Drops the dragged row where the finger is and tells the drop listener. */
    void drop(float y) {
        int from = dragPosition;
        cancelDrag();
        int to = pointToPosition(getWidth() / 2, (int) y);
        if (to == INVALID_POSITION) {
            to = y < 0 || (getChildCount() > 0 && y < getChildAt(0).getTop())
                    ? getFirstVisiblePosition() : getLastVisiblePosition();
        }
        int headers = getHeaderViewsCount();
        int count = getCount() - headers - getFooterViewsCount();
        to = Math.max(0, Math.min(count - 1, to - headers));
        if (dropListener != null && from != INVALID_POSITION && count > 0) {
            dropListener.drop(from - headers, to);
        }
    }

    /** Removes the row at the list position through the remove listener. */
    void removeItem(int position) {
        if (dragPosition == position) {
            cancelDrag();
        }
        if (removeListener != null && position != INVALID_POSITION) {
            removeListener.remove(position - getHeaderViewsCount());
        }
    }

    int getDragPosition() {
        return dragPosition;
    }

    void cancelDrag() {
        dragPosition = INVALID_POSITION;
        floatBitmap = null;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (floatBitmap != null) {
            canvas.drawBitmap(floatBitmap, floatX, floatY, floatPaint);
        }
    }
}
