// Stand-in for the Wearable support library's DelayedConfirmationView: an ImageView with a ring
// that fills while a timer runs; a tap tells the listener "selected", the end of the timer
// "finished" (once per start).
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class DelayedConfirmationView extends ImageView {
    /** Time the timer runs, in ms. */
    private static final long TOTAL_TIME_MS = 3000;
    /**
     * The timer length is fixed in this stub, with no setter; the library's view takes its length
     * from setTotalTimeMs.
     */
    private static final long FRAME_MS = 33;

    public interface DelayedConfirmationListener {
        void onTimerFinished(View view);

        void onTimerSelected(View view);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private DelayedConfirmationListener mListener;
    private long mStartTime = -1;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (mStartTime < 0) {
                return;
            }
            invalidate();
            if (SystemClock.uptimeMillis() - mStartTime >= TOTAL_TIME_MS) {
                mStartTime = -1;
                if (mListener != null) {
                    mListener.onTimerFinished(DelayedConfirmationView.this);
                }
            } else {
                postDelayed(this, FRAME_MS);
            }
        }
    };

    public DelayedConfirmationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4 * density);
        mPaint.setColor(0xff2196f3);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onTimerSelected(DelayedConfirmationView.this);
                }
            }
        });
    }

    public void setListener(DelayedConfirmationListener listener) {
        mListener = listener;
    }

    /** Starts the timer. */
    public void start() {
        removeCallbacks(mTick);
        mStartTime = SystemClock.uptimeMillis();
        postDelayed(mTick, FRAME_MS);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mStartTime < 0) {
            return;
        }
        float done = Math.min(1f, (SystemClock.uptimeMillis() - mStartTime) / (float) TOTAL_TIME_MS);
        float inset = mPaint.getStrokeWidth() / 2;
        mOval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(mOval, -90, 360 * done, false, mPaint);
    }
}
