/*
 * Image view that shows a camera snapshot and reloads it on a timer through CameraSnapTask, backed
 * by an app-wide drawable cache. startRefresh posts refreshRunnable, which resolves the request
 * and launches a download. The request comes from the camera's snapshot URL fetched in the
 * background, from a plain URL, or is the previous request. The task calls back onRefreshedImage,
 * which shows the bitmap and reposts the runnable unless oneShot is set. stopRefresh, or detaching
 * from the window, ends the cycle and stores the current image under the key given to
 * loadFromCache.
 */
package com.galnono.common.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.IHUtils;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;

/**
 * Snapshot image view, for refreshing a camera "live"
 */
public class SnapImageView extends AppCompatImageView implements CameraImageListener {

    protected Handler handler = null;
    /**
     * Set while a download is running; refreshRunnable skips its turn while this is non-null.
     */
    protected CameraSnapTask loader = null;
    private String sourceUrl = null;
    private HttpGet request = null;
    private String userName = null;
    private String password = null;
    private CameraSnapActivity activity = null;
    private Boolean oneShot = false;
    private String cacheKey = null;
    protected DevCamera camera = null;
    private CameraImageListener listener = null;
    /**
     * Delay in ms, counted from when an image arrives rather than between request starts. With a
     * 1.2 s download, the picture changes about every 4.2 s.
     */
    private int refreshRate = 3000; // 3 secs

    public SnapImageView(Context context) {
        super(context);
    }

    public SnapImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (loader != null) {
                IHUtils.logWarn("IH_SnapImageView", "Skipped refresh runnable cause already running");
                return;
            }

            if (camera != null) {
                UsernamePasswordCredentials cnpc = camera.getHttpCredentials();
                if (cnpc != null) {
                    userName = cnpc.getUserName();
                    password = cnpc.getPassword();
                }

                // The snapshot URL is built off the UI thread, and startDownload then runs from
                // onPostExecute.
                new IHAsyncTask<DevCamera, Void, HttpGet>() {
                    @Override
                    protected HttpGet doInBackground(DevCamera... params) {
                        return params[0].getSnapshotURL(true);
                    }

                    @Override
                    protected void onPostExecute(HttpGet result) {
                        request = result;
                        startDownload();
                    }
                }.launch(camera);
            } else if (sourceUrl != null) {
                request = new HttpGet(sourceUrl);
                startDownload();
            } else {
                // With neither a camera nor a URL, the request from the previous run, possibly
                // null, is reused.
                startDownload();
            }
        }
    };

    private void startDownload() {
        loader = new CameraSnapTask(SnapImageView.this, activity, !oneShot);
        // This view is the task's listener, so results come back through cameraImageDownloaded and
        // onRefreshedImage.
        loader.setListener(SnapImageView.this);
        loader.launch(request, userName, password);
    }

    public void saveToCache() {
        if (this.cacheKey != null) {
            Drawable drawable = this.getDrawable();
            if (drawable != null) {
                ((GalnoNoApplication)getContext().getApplicationContext()).getIhMain().imgCache.put(
                    this.cacheKey, drawable
                );
                IHUtils.logWarn("IH_SnapImageView", "Saved image to cache "+this.cacheKey);
            }
        }
    }

    public void setCamera(DevCamera camera, Boolean oneShot) {
        this.camera = camera;
        this.oneShot = oneShot;
    }

    public void setCameraWithActivity(DevCamera camera, Boolean onShot, CameraSnapActivity activity) {
        this.activity = activity;
        setCamera(camera, onShot);
    }

    public void setUrl(String url, Boolean onShot, CameraSnapActivity activity) {
        this.activity = activity;
        this.oneShot = onShot;
        this.sourceUrl = url;
    }

    /**
     * The key is kept even on a cache miss, so later saves go to it.
     */
    public boolean loadFromCache(String cacheKey) {
        this.cacheKey = cacheKey;
        Drawable drawable = ((GalnoNoApplication)getContext().getApplicationContext()).getIhMain().imgCache.get(this.cacheKey);
        if (drawable != null) {
            this.setImageDrawable(drawable);
            IHUtils.logWarn("IH_SnapImageView", "Loaded bitmap from cache "+cacheKey);
            return true;
        }
        return false;
    }

    /**
     * The Handler binds to the calling thread's Looper, so call this from the UI thread. While a
     * handler exists, further calls do nothing.
     */
    public void startRefresh() {
        if (handler == null) {
            handler = new Handler();
            handler.post(refreshRunnable);
        }
    }

    public void stopRefresh() {
        if (handler != null && refreshRunnable != null) {
            handler.removeCallbacks(refreshRunnable);
            // Clearing the handler also stops onRefreshedImage from scheduling another run if a
            // download still completes.
            handler = null;
            loader = null;
            this.saveToCache();
        }
    }

    @Override
    public void cameraImageDownloaded(boolean result) {
        if (listener != null)
            listener.cameraImageDownloaded(result);
        // Only fills an empty cache slot. Newer frames replace it when stopRefresh calls
        // saveToCache.
        if (result && this.cacheKey != null) {
            GalnoNoApplication app = ((GalnoNoApplication)getContext().getApplicationContext());
            if (app.getIhMain().imgCache.get(this.cacheKey) == null) {
                this.saveToCache();
            }
        }
    }

    @Override
    public void cameraImageInProgress(boolean result) {
        if (listener != null)
            listener.cameraImageInProgress(result);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        IHUtils.logDebug("IH_SnapImageView", "detached");
        stopRefresh();
    }

    @Override
    public void onRefreshedImage(Bitmap bitmap) {
        this.setImage(bitmap);
        loader = null;
        // No repost after stopRefresh, because the handler is null, or in one-shot mode.
        if (handler != null && !oneShot) {
            handler.postDelayed(refreshRunnable, refreshRate);
        }
    }

    public void setImage(Bitmap image) {
        if (image != null) {
            setImageBitmap(image);
        }
    }

    public void setRefreshRate(int refreshRate) {
        this.refreshRate = refreshRate;
    }

}
