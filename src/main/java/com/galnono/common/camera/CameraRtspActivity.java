/*
 * Plays a camera's video stream in a VideoView, taking the stream address from the "url" extra or,
 * when that is absent, from the camera found by "camera_uniqueid". onCreate wires progress, error
 * and info listeners on the view, then runs an asynchronous task: fetchUrl resolves the address,
 * and onPostExecute starts playback and records the address in streamUrl. onPause stops playback
 * and onResume restarts it from streamUrl, so a stream resumes only after the task has delivered a
 * non-empty address. Flings go through the gesture detector to the PTZ helper, and the presets
 * menu appears only for cameras that report preset support.
 */
package com.galnono.common.camera;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;
import android.widget.VideoView;

import com.galnono.common.AppLog;
import com.galnono.common.R;
import com.galnono.common.activities.BaseActivity;
import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.devices.DevCamera;

import java.util.ArrayList;

/**
 * Video stream camera activity.
 */
public class CameraRtspActivity extends BaseActivity implements GestureDetector.OnGestureListener {
    /**
     * Stays null when the intent has no extras; onPause and onResume check for that.
     */
    private VideoView videoView;
    private GestureDetector gestureDetector;
    private DevCamera camera = null;
    /**
     * Address from the "url" extra; when set, fetchUrl returns it instead of asking the camera.
     */
    private String url = null;
    /**
     * Address actually being played, set by playStream once the task returns a non-empty URL, and
     * reused by onResume to reopen the stream.
     */
    private String streamUrl = null;
    /**
     * Dismissed by the error listener, by onPrepared below API 17, or by the first rendered frame
     * from API 17; the rendering-start branch also sets it to null, after which buffering messages
     * are no longer shown.
     */
    ProgressDialog progressDialog;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Allow back navigation in kiosk mode
        mKioskAllowBack = true;

        // Get IHMain.
        GalnoNoApplication mainApp = (GalnoNoApplication) getApplicationContext();
        IHMain ihMain = mainApp.getIhMain();

        // Create view
        View v = getLayoutInflater().inflate(R.LayoutIds.activity_camrtsp, null);

        // Parameters from intent
        Bundle extras = getIntent().getExtras();
        // Without extras no listeners are set and videoView stays null; the task then gets a null
        // camera and a null url, so playStream only logs an empty URL.
        if (extras != null) {
            String camId = extras.getString("camera_uniqueid");
            url = extras.getString("url");
            if (camId != null) {
                try {
                    // A failed lookup is only logged; camera stays null, and the analytics,
                    // presets and fling code below skips it.
                    camera = (DevCamera) ihMain.findDeviceFromUniqueID(camId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Set title
            setTitle(extras.getString("camera_title"));

            // Progressbar
            progressDialog = ProgressDialog.show(this, "", this.getResources().getString(R.StringIds.msg_cameraprogress), false, true);

            // Create videoview
            videoView = (VideoView) v.findViewById(R.ViewIds.videoview);
            videoView.setZOrderOnTop(true);

            // Add errors listener, to close progress dialog on error
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(CameraRtspActivity.this, "Error opening stream. ErrCode=" + String.valueOf(what) + "/" + String.valueOf(extra), Toast.LENGTH_LONG).show();
                    // Returning false lets MediaPlayer go on to call the completion listener,
                    // which from API 17 only logs.
                    return false;
                }
            });

            // Add prepared listener
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // MEDIA_INFO_VIDEO_RENDERING_START exists only from API 17, so older devices dismiss
                    // the dialog when the stream is prepared rather than when the first frame
                    // appears.
                    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        // For SDK < 17, dismiss the dialog here
                        progressDialog.dismiss();
                    }

                    AppLog.logDebug("IH_CameraActivity", "Stream prepared !");
                }
            });

            // Add info listener (at start of video)
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Example: a stream that buffers first shows "Buffering..." on BUFFERING_START,
                // then the dialog closes on VIDEO_RENDERING_START.
                videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        // Display a message when stream is buffering
                        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                            if (progressDialog != null)
                                progressDialog.setMessage("Buffering...");
                        }
                        // Stop loading progressbar when stream started
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        }

                        AppLog.logDebug("IH_CameraActivity", "Received stream info : " + what);
                        // Returning true marks every info event as handled, including codes
                        // neither branch above checks.
                        return true;
                    }
                });

                // Add complete listener, in case of stream is ending
                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        AppLog.logDebug("IH_CameraActivity", "Completed stream !");
                    }
                });
            }
        }

        // Set layout
        setContentView(v);

        // The toolbar comes from the layout set just above, so this runs even when extras are
        // missing.
        Toolbar myToolbar = (Toolbar) findViewById(R.ViewIds.my_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Create gesture detector
        gestureDetector = new GestureDetector(this, this);

        // Launch asynchronous task to obtain URL and launch stream
        IHAsyncTask<Object, Void, String> launchAsyncTask = new IHAsyncTask<Object, Void, String>() {
            @SuppressLint("WrongThread")
            protected String fetchUrl(Object... args) {
                // Example: with both a url extra and a camera, the extra is returned and getURL is
                // not called; with neither, null is returned.
                DevCamera cam = (DevCamera) args[0];
                if ((url == null) && (cam != null)) {
                    return cam.getURL(true);
                }
                else {
                    return url;
                }
            }

            @SuppressLint("WrongThread")
            @Override
            protected String doInBackground(Object... params) {
                return fetchUrl(params);
            }

            protected void playStream(String url) {
                // videoView is null only when extras were missing, and then the address is always
                // null, so this check also covers that case.
                if ((url != null) && (url.length() > 0)) {
                    videoView.setVideoPath(url);
                    videoView.start();
                    // Recorded only after start, so onResume restarts nothing until a stream has
                    // begun.
                    streamUrl = url;

                    AppLog.logDebug("IH_CameraActivity", "Launching video " + url);
                } else {
                    AppLog.logWarn("IH_CameraActivity", "Empty video URL");
                }
            }

            @Override
            protected void onPostExecute(String streamUrl) {
                // The parameter hides the streamUrl field; playStream is what assigns the field.
                playStream(streamUrl);
            }
        };

        // Track camera
        if (camera != null)
            AnalyticsTracker.getInstance().trackDeviceEmpty(camera);

        // Launch async task
        launchAsyncTask.launch(camera);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Create menu
        // Inflate the menu; this adds items to the action bar if it is present.
        if ((camera != null) && camera.isPresetsCapable()) {
            getMenuInflater().inflate(R.MenuIds.activity_camera_gen, menu);
            return true;
        }
        else {
            // Returning false keeps the options menu from being shown, so cameras without presets
            // get no menu.
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.ViewIds.menu_campresets) {
            // Handle presets menu => displays list of presets
            ArrayList<String> pres = new ArrayList<String>();
            pres.add("Preset 1");
            pres.add("Preset 2");
            pres.add("Preset 3");
            pres.add("Preset 4");
            pres.add("Preset 5");
            pres.add("Preset 6");

            // Display preset list
            if (camera != null)
                CameraHelper.showPresetsDialog(this, camera, pres);
            // Reported as handled even when camera is null, so the presets item never falls
            // through to the base class.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Until playStream has stored an address nothing is restarted; after onPause stopped
        // playback, the stream is reopened from the same address.
        if ((videoView != null) && (streamUrl != null)) {
            videoView.setVideoPath(streamUrl);
            videoView.start();
        }

        // Disable standby if set in preferences
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true, so the screen stays on unless the preference is set to false.
        boolean disableStandby = pref.getBoolean("DISABLE_CAMSTANDBY", true);
        if (disableStandby) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Handle gestures
        if (camera != null) {
            return CameraHelper.handlePtzSwipe(this, camera, e1, e2, velocityX, velocityY);
        }
        else {
            return false;
        }
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        if (this.gestureDetector != null)
            return this.gestureDetector.onTouchEvent(me);
        else
            return false;
    }

}
