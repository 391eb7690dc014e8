/*
 * Image view that shows a camera snapshot and reloads it periodically through the app's shared
 * Picasso downloader, acting as its own Picasso Target. startRefresh posts refreshRunnable, which
 * fetches the camera's snapshot request in the background and calls startDownload. startDownload
 * turns the request into a URL carrying credentials and headers and loads it into this view.
 * onBitmapLoaded and onBitmapFailed report to the optional CameraImageListener and schedule the
 * next run via refresh. stopRefresh, or detaching from the window, cancels both the timer and the
 * pending Picasso request.
 */
package com.galnono.common.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.IHUtils;

import java.net.URLEncoder;

import org.apache.http.Header;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;

/**
 * Snapshot image view, for refreshing a camera "live" - uses Picasso & Async HTTP Task
 */
public class SnapImageView2 extends AppCompatImageView implements Target {

    protected Handler handler = null;
    private HttpGet request = null;
    private String userName = null;
    private String password = null;
    private Boolean oneShot = false;
    protected DevCamera camera = null;
    private CameraImageListener listener = null;
    private int refreshRate = 5000; // 5 secs
    /**
     * Taken from the application in the constructor; it provides the Picasso instance used for
     * both loading and cancelling.
     */
    private IHMain main = null;

    public SnapImageView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        main = ((GalnoNoApplication)context.getApplicationContext()).getIhMain();
    }

    protected Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (camera != null) {
                UsernamePasswordCredentials cnpc = camera.getHttpCredentials();
                if (cnpc != null) {
                    userName = cnpc.getUserName();
                    password = cnpc.getPassword();
                }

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
            } else {
                // Without a camera the previous request is reused. If there is none, startDownload
                // fails and retries later.
                startDownload();
            }
        }
    };

    @Override
    public void onPrepareLoad(Drawable drawable) {

    }

    private void startDownload() {
        String url = "";
        try {
            // Extract URL with auth
            String sourceURI = request.getURI().toString();
            // protocolPrefix is everything up to and including "://". Without credentials, url
            // ends up equal to the original URI string.
            String protocolPrefix = sourceURI.substring(0, request.getURI().toString().indexOf("://") + 3);
            url = protocolPrefix+request.getURI().toString().substring(request.getURI().toString().indexOf("://")+3, request.getURI().toString().length());
            if (userName != null && !userName.equals("")) {
                url = protocolPrefix + URLEncoder.encode(userName, "UTF-8") + ":" + URLEncoder.encode(password, "UTF-8")+
                        "@"+ request.getURI().toString().substring(request.getURI().toString().indexOf("://")+3, request.getURI().toString().length());
            }
        } catch (Exception e) {
            // Any failure while building the URL, such as no request yet or a null password, skips
            // this load and retries after 5 s rather than after refreshRate.
            IHUtils.logError("IH_SnapImageView2", "Error getting right URL", e);
            scheduleRefresh(5000);
            return;
        }

        IHUtils.logDebug("IH_SnapImageView2", "Trying to get imageview2 on... ");
        if (request.getAllHeaders().length > 0) {
            // Each header adds a "::HDR::name=value" suffix. For example, "Authorization: Basic
            // abc" becomes "::HDR::Authorization=Basic+abc".
            for(Header header : request.getAllHeaders()) {
                IHUtils.logWarn("IH_SnapImageView2", "Found header : " + header.getName());
                try {
                    // HTTP headers are passed to the downloader encoded in the URL
                    url += "::HDR::"+
                            URLEncoder.encode(header.getName(), "UTF-8") + "=" +
                            URLEncoder.encode(header.getValue(), "UTF-8");
                } catch (Exception e) { e.printStackTrace(); }
            }
        }
        Picasso downloader = main.getDashPicassoDownloader();
        if (listener != null) {
            listener.cameraImageInProgress(true);
        }
        // The current drawable serves as the placeholder, and noFade avoids a fade animation on
        // each new frame.
        downloader.load(url)
                .noFade()
                .placeholder(getDrawable())
                .into((Target) this);
    }

    public void refresh() {
        scheduleRefresh(refreshRate);
    }

    /**
     * Does nothing in one-shot mode or after stopRefresh, which clears the handler.
     */
    public void scheduleRefresh(int timeoutMs) {
        if(!oneShot && handler != null) {
            handler.postDelayed(refreshRunnable, timeoutMs);
        }
    }

    public void setCamera(DevCamera camera, Boolean oneShot) {
    this.camera = camera;
    this.oneShot = oneShot;
}
    public void setCameraWithListener(DevCamera camera, Boolean oneShot, CameraImageListener listener) {
        this.listener = listener;
        setCamera(camera, oneShot);
    }

    public void setListener(CameraImageListener listener) {
        this.listener = listener;
    }

    /**
     * The Handler binds to the calling thread's Looper. Repeated calls are ignored while a handler
     * exists.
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
            handler = null;
        }
        // Runs outside the handler check, so an in-flight load is cancelled even when no timer is
        // pending.
        main.getDashPicassoDownloader().cancelRequest((Target) this);
    }

    @Override
    public void onBitmapFailed(Drawable drawable) {
        if (listener != null) {
            listener.cameraImageDownloaded(false);
            listener.cameraImageInProgress(false);
        }
        // A failed load retries at the normal refresh rate.
        refresh();
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        if (listener != null) {
            listener.cameraImageDownloaded(true);
            listener.cameraImageInProgress(false);
            // The listener is called before the view itself shows the bitmap.
            listener.onRefreshedImage(bitmap);
        }
        this.setImageBitmap(bitmap);
        refresh();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        IHUtils.logDebug("IH_SnapImageView2", "detached");
        stopRefresh();
    }

    public void setRefreshRate(int refreshRate) {
        this.refreshRate = refreshRate;
    }

}
