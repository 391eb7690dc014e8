package com.galnono.common.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.galnono.common.AppLog;
import com.galnono.common.R;
import com.galnono.common.activities.BaseActivity;
import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.devices.DevCamera;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.auth.UsernamePasswordCredentials;

/**
 * MJPEG/JPEG camera activity.
 */
public class CameraActivity extends BaseActivity implements GestureDetector.OnGestureListener {
    private MjpegView mjpegView;
    private GestureDetector gestureDetector;
    private final int requestCode = 1612;
    private DevCamera camera = null;
    private Bitmap snapshot = null;
    ProgressDialog progressDialog;

    /**
     * Build file path for snapshot.
     * @param snapck Camera the snapshot comes from.
     * @param dirName Directory name.
     * @return File path.
     */
    private static String buildSnapshotFileName(DevCamera snapck, String dirName) {
        // The timestamp has one-second resolution, so two snapshots taken in the same second get
        // the same name and the second file replaces the first. The pattern yyyyMMdd_HHmmss gives
        // names of the form IH_Cam_<8 digits>_<6 digits>.jpeg, using the device's default time
        // zone.
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dt = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String currentTime = dt.format(calendar.getTime());
        String camName = snapck.getName();
        return dirName +
                "IH_Cam_" +
                currentTime +
                ".jpeg";
    }

    /**
     * Save snapshot bitmap to file.
     */
    private void saveSnapshot() {
        if (snapshot != null) {
            // The directory ends with "/" because buildSnapshotFileName appends the file name
            // directly, without a separator.
            String dirName = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM + "/Security Cams/";
            String fName = buildSnapshotFileName(camera, dirName);
            saveBitmap(snapshot, fName);
            // The snapshot is recycled and cleared once written, so a repeated permission callback
            // finds null and saves nothing.
            snapshot.recycle();
            snapshot = null;
            // saveBitmap removes the file when writing fails, so this message is shown only when
            // the snapshot file exists.
            if (new File(fName).isFile())
                Toast.makeText(this, R.StringIds.msg_screenshot_saved, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Saves a bitmap to disk.
     * @param bmp Bitmap to save.
     * @param fName File name to save.
     */
    private static void saveBitmap(Bitmap bmp, String fName) {
        File imageFile = new File(fName);
        // This creates the Security Cams folder on the first save. The mkdirs result is not
        // checked; if the folder cannot be created, opening the stream below throws
        // FileNotFoundException.
        imageFile.getParentFile().mkdirs();
        try {
            FileOutputStream fos = new FileOutputStream(imageFile);
            // JPEG quality is on a 0–100 scale.
            boolean ok = bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            fos.close();
            if (!ok) imageFile.delete();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            imageFile.delete();
        } catch (IOException e) {
            e.printStackTrace();
            imageFile.delete();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Allow back navigation in kiosk mode
        mKioskAllowBack = true;

        // Get IHMain.
        GalnoNoApplication mainApp = (GalnoNoApplication) getApplicationContext();
        IHMain ihMain = mainApp.getIhMain();

        // Parameters from intent
        Bundle extras = getIntent().getExtras();
        // Without extras or a matching camera, the activity returns before setContentView and
        // shows no stream. mjpegView and gestureDetector then stay null, which is why onPause,
        // onResume and onTouchEvent check them.
        if (extras == null) { return; }
        String camId = extras.getString("camera_uniqueid");
        if (camId != null) {
            try {
                camera = (DevCamera) ihMain.findDeviceFromUniqueID(camId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (null == camera) { return; }

        // Set title
        setTitle(extras.getString("camera_title"));

        // Progressbar
        progressDialog = ProgressDialog.show(this, "", this.getResources().getString(R.StringIds.msg_cameraprogress), false, true);

        // Set layout
        View v = getLayoutInflater().inflate(R.LayoutIds.activity_camera, null);

        // Create mjpegView
        mjpegView = (MjpegView) v.findViewById(R.ViewIds.videoview);
        mjpegView.init(this.getApplicationContext());
        // This keeps the video surface drawn above the activity window.
        mjpegView.setZOrderOnTop(true);
        setContentView(v);

        // Make toolbar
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
                DevCamera cam = (DevCamera) args[0];
                return cam.getURL(true);
            }

            @SuppressLint("WrongThread")
            @Override
            protected String doInBackground(Object... params) {
                // The URL lookup runs in doInBackground; the stream is started from onPostExecute
                // with its result.
                return fetchUrl(params);
            }

            /**
             * Launch MJPEG/JPG stream for camera
             * @param url URL of MJPEG/JPG stream
             */
            protected void startStream(String url) {
                // Start MJPEG stream
                MjpegStreamTask mjpegTask = new MjpegStreamTask(mjpegView);
                // Pass progress dialog
                mjpegTask.setProgressDialog(progressDialog);
                // Pass HTTP credentials if any
                UsernamePasswordCredentials uCreds = camera.getHttpCredentials();
                // Credentials are optional; passing null user and password launches the stream
                // without authentication.
                if (uCreds != null) {
                    mjpegTask.launch(url, uCreds.getUserName(), uCreds.getPassword());
                }
                else {
                    mjpegTask.launch(url, null, null);
                }
                AppLog.logDebug("IH_CameraActivity", "Launching doRead() " + url);
            }

            @Override
            protected void onPostExecute(String url) {
                startStream(url);
            }
        };

        // Track camera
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
        }
        else {
            getMenuInflater().inflate(R.MenuIds.activity_camera_gen_snapshot, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == R.ViewIds.menu_campresets) {
            // Handle presets menu => displays list of presets
            ArrayList<String> pres = new ArrayList<String>();
            // The six preset labels are fixed and do not depend on the camera.
            pres.add("Preset 1");
            pres.add("Preset 2");
            pres.add("Preset 3");
            pres.add("Preset 4");
            pres.add("Preset 5");
            pres.add("Preset 6");

            // Display preset list
            CameraHelper.showPresetsDialog(this, camera, pres);
            return true;
        }
        else if (id == R.ViewIds.snapshot) {
            // Handle SNAPSHOT option; nothing to save before the first frame
            Bitmap frame = mjpegView.getLastFrame();
            if (frame == null)
                return super.onOptionsItemSelected(item);
            // A copy, so recycling it after saving leaves the view's frame intact.
            snapshot = frame.copy(Bitmap.Config.ARGB_8888, false);
            // Get IHMain.
            GalnoNoApplication mainApp = (GalnoNoApplication) getApplicationContext();
            IHMain ihMain = mainApp.getIhMain();
            int result = ActivityCompat.checkSelfPermission(ihMain.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            String permissions[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // Without the permission, saving is deferred to onRequestPermissionsResult with code
            // 1612; the request goes through the current device activity.
            if (result != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(ihMain.getCurrentIHDevActivity(), permissions, requestCode);
            else
                saveSnapshot();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // mjpegView is null when onCreate returned early.
        if (mjpegView != null) {
            mjpegView.stopPlayback();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Playback stopped in onPause starts again.
        if (mjpegView != null) {
            mjpegView.setStreamActive(true);
        }

        // Disable standby if set in preferences
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Keeping the screen on defaults to true when the preference was never set. The flag is
        // reapplied on every resume, so a preference change takes effect on return.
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
        return CameraHelper.handlePtzSwipe(this, camera, e1, e2, velocityX, velocityY);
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
        // gestureDetector is null when onCreate returned before creating it.
        if (this.gestureDetector != null)
            return this.gestureDetector.onTouchEvent(me);
        else
            return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // This value must equal the requestCode field used when requesting the permission.
            // Empty grantResults, as on a cancelled request, leaves the snapshot unsaved.
            case 1612: {
                // Case is linked to saving picture
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission for write external storage granted
                    saveSnapshot();
                }
            }
        }
    }
}
