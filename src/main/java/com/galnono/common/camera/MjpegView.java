package com.galnono.common.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.galnono.common.IHUtils;

import java.io.IOException;

/**
 * Surface showing the frames of an MJPEG stream, read on a thread of its own while the stream is
 * active.
 */
public class MjpegView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "IH_MjpegView";

    /** Frames at their own size, centred. */
    public static final int SIZE_STANDARD = 1;
    /** Frames scaled to fit the view, keeping their ratio. */
    public static final int SIZE_BEST_FIT = 4;
    /** Frames stretched over the whole view. */
    public static final int SIZE_FULLSCREEN = 8;

    private MjpegInputStream mIn = null;
    private volatile boolean mRun = false;
    private volatile boolean mSurfaceDone = false;
    private volatile int mDisplayMode = SIZE_STANDARD;
    private volatile Bitmap mLastFrame = null;
    private volatile int mDispWidth;
    private volatile int mDispHeight;
    private Thread mThread = null;
    private MjpegInputStream mThreadIn = null;
    private boolean mInitialized = false;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public MjpegView(Context context) {
        super(context);
        init(context);
    }

    public MjpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Prepares the surface; calling it again does nothing.
     */
    public void init(Context context) {
        if (mInitialized) {
            return;
        }
        mInitialized = true;
        getHolder().addCallback(this);
        setFocusable(true);
        mDispWidth = getWidth();
        mDispHeight = getHeight();
    }

    /**
     * @param in the stream to show; null (the stream could not be opened) shows nothing
     */
    public void setSource(MjpegInputStream in) {
        mIn = in;
        if (mRun) {
            startPlayback();
        }
    }

    /**
     * @param mode SIZE_STANDARD, SIZE_BEST_FIT or SIZE_FULLSCREEN
     */
    public void setDisplayMode(int mode) {
        mDisplayMode = mode;
    }

    public void setStreamActive(boolean active) {
        if (active) {
            startPlayback();
        } else {
            stopPlayback();
        }
    }

    /**
     * @return the last frame shown, or null before the first one
     */
    public Bitmap getLastFrame() {
        return mLastFrame;
    }

    private synchronized void startPlayback() {
        mRun = true;
        if (mIn == null || (mThread != null && mThread.isAlive() && mThreadIn == mIn)) {
            return;
        }
        final MjpegInputStream in = mIn;
        mThreadIn = in;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                play(in);
            }
        }, "MjpegView");
        mThread.start();
    }

    /**
     * Stops showing frames; the reading thread ends after the frame it is reading.
     */
    public synchronized void stopPlayback() {
        mRun = false;
    }

    private void play(MjpegInputStream in) {
        SurfaceHolder holder = getHolder();
        while (mRun && in == mIn) {
            if (!mSurfaceDone) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
                continue;
            }
            Bitmap frame;
            try {
                frame = in.readFrame();
            } catch (IOException e) {
                IHUtils.logWarnWithError(TAG, "MJPEG stream ended", e);
                mRun = false;
                return;
            }
            if (frame == null || !mRun) {
                continue;
            }
            mLastFrame = frame;
            Canvas canvas = null;
            try {
                canvas = holder.lockCanvas();
                if (canvas != null) {
                    canvas.drawColor(Color.BLACK);
                    canvas.drawBitmap(frame, null, destRect(frame.getWidth(), frame.getHeight()), mPaint);
                }
            } finally {
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    /** Where a frame of the given size goes on the surface, by display mode. */
    private Rect destRect(int bmw, int bmh) {
        int width = mDispWidth;
        int height = mDispHeight;
        if (mDisplayMode == SIZE_FULLSCREEN) {
            return new Rect(0, 0, width, height);
        }
        if (mDisplayMode == SIZE_BEST_FIT) {
            float ratio = (float) bmw / (float) bmh;
            bmw = width;
            bmh = (int) (width / ratio);
            if (bmh > height) {
                bmh = height;
                bmw = (int) (height * ratio);
            }
        }
        int left = (width - bmw) / 2;
        int top = (height - bmh) / 2;
        return new Rect(left, top, left + bmw, top + bmh);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceDone = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mDispWidth = width;
        mDispHeight = height;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceDone = false;
        stopPlayback();
    }
}
