/*
 * Downloads one camera snapshot over HTTP in the background, decodes it to a bitmap and, on the UI
 * thread, can stamp the current time in its top-left corner before handing it on. onPreExecute
 * switches on the activity's progress indicator and tells the listener a download is in progress,
 * and onPostExecute switches both off again. doInBackground expects params[0] to be an HttpGet and
 * params[1] and params[2] to be the user name and password. The finished bitmap goes to the image
 * view if there is one, otherwise to the listener, so setListener must be called before launching
 * to receive the in-progress notice.
 */
package com.galnono.common.camera;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHHttpClient;
import com.galnono.common.IHUtils;

import java.io.BufferedInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;

@SuppressWarnings("WeakerAccess")
public class CameraSnapTask extends IHAsyncTask<Object, Void, Object> {

    private CameraSnapActivity activity = null;
    private ProgressDialog progressDialog;
    private SnapImageView imageView;
    private Boolean addTimestamp = true;
    private CameraImageListener listener = null;
    private BitmapFactory.Options decodeOptions = null;
    SimpleDateFormat sdf;

    @SuppressLint("SimpleDateFormat")
    public CameraSnapTask(SnapImageView imageView, CameraSnapActivity act, boolean addTimestamp) {
        this.imageView = imageView;
        this.activity = act;
        this.addTimestamp = addTimestamp;
        this.decodeOptions = new BitmapFactory.Options();
        // A mutable decoded bitmap lets onPostExecute draw the timestamp straight onto it, without
        // making a copy first.
        this.decodeOptions.inMutable = true;
        // RGB_565 uses two bytes per pixel instead of the four of ARGB_8888, which halves the
        // memory each snapshot needs.
        this.decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        this.sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    public void setListener(CameraImageListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        // If params[0] is null, no request is made and null is returned, which onPostExecute
        // reports as a failed download.
        Object out = params[0];
        if (out != null) {
            IHHttpClient client = new IHHttpClient(15000, false, false);
            // Credentials are set only when both user name and password are given, and
            // AuthScope(null, -1) applies them to any host and port.
            if (params[1] != null && params[2] != null) {
                client.getCredentialsProvider().setCredentials(
                        new AuthScope(null, -1),
                        new UsernamePasswordCredentials((String) params[1], (String) params[2]));
            }
            try {
                HttpGet httpGet = (HttpGet) params[0];
                String debugUrl = httpGet.getURI().toString();
                // Anonymization
                debugUrl = debugUrl.replaceAll("[a-z]", "x").replaceAll("[0-9]", "Y");
                IHUtils.logDebug("IH_DoReadSnap", "Getting camimage : " + debugUrl);
                HttpResponse response = client.execute(httpGet);
                int status = response.getStatusLine().getStatusCode();
                // Only 401 is treated as a failure here; any other status has its body decoded,
                // and decodeStream yields null when the body is not an image.
                if (status != HttpStatus.SC_UNAUTHORIZED) {
                    BufferedInputStream bis = new BufferedInputStream(response.getEntity().getContent());
                    out = BitmapFactory.decodeStream(bis, null, decodeOptions);
                } else {
                    return null;
                }

            } catch (Exception e) {
                IHUtils.logError("IH_DoReadSnap", "Error reading image ", e);
                return null;
            } finally {
                // The client is closed on every path, including the early null returns inside the
                // try.
                client.close();
            }
        }
        return out;
    }

    @Override
    protected void onPostExecute(Object obj) {
        try {
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
            }
        } catch (Exception e) {
            // nothing;
        }
        if (activity != null)
            activity.setProgressBarIndeterminateVisibility(false);
        if (listener != null)
            listener.cameraImageInProgress(false);

        Bitmap bmp = null;
        if (obj != null) {
            bmp = (Bitmap) obj;
            if (addTimestamp) {
                String currentTime = sdf.format(new Date());

                // A Canvas can only draw on a mutable bitmap, so an immutable one is replaced by a
                // mutable ARGB_8888 copy and the original is recycled to free its pixels.
                if (!bmp.isMutable()) {
                    Bitmap newBmp = bmp.copy(Bitmap.Config.ARGB_8888, true);
                    bmp.recycle();
                    bmp = newBmp;
                }

                try {
                    Canvas cv = new Canvas(bmp);
                    Paint pt = new Paint();
                    pt.setAntiAlias(true);
                    pt.setTextSize(16.0f);
                    pt.setTypeface(Typeface.DEFAULT);
                    Rect rt = new Rect();
                    // The bounds give the text size, for example 150 by 12 pixels. That draws a
                    // black box from (0,0) to (154,16) and white text at x=2 on baseline y=14,
                    // leaving a 2-pixel margin.
                    pt.getTextBounds(currentTime, 0, currentTime.length(), rt);

                    pt.setColor(Color.BLACK);
                    cv.drawRect(0, 0, rt.width() + 4, rt.height() + 4, pt);
                    pt.setColor(Color.WHITE);
                    cv.drawText(currentTime, 2, rt.height() + 2, pt);
                } catch (Exception e) {
                    IHUtils.logError("IH_DoReadSnap", "Error adding Time to snapshot", e);
                }
            }
        }

        // Success means a bitmap was decoded, even if adding the timestamp failed.
        if (listener != null)
            listener.cameraImageDownloaded(obj != null);

        // The image view takes priority, and the listener's onRefreshedImage is called only when
        // there is no view; either one may receive null.
        if (imageView != null) {
            imageView.onRefreshedImage(bmp);
        }
        else if (listener != null)
            listener.onRefreshedImage(bmp);
    }

    @Override
    protected void onPreExecute() {
        if (activity != null)
            activity.setProgressBarIndeterminateVisibility(true);
        if (listener != null)
            listener.cameraImageInProgress(true);
    }
}
