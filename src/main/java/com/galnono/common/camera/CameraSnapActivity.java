/*
 * Shows a camera as a series of still images in a SnapImageView, refreshed at the rate set by the
 * CAMSNAP_REFRESH preference. onCreate reads the extras, optionally fills the view from a cache
 * key, then hands it either the camera or a bare URL; onResume starts the periodic refresh and
 * onPause stops it. The snapshot menu copies the displayed bitmap into the snapshot field and
 * saves it as a JPEG under DCIM. The save happens at once, or after onRequestPermissionsResult
 * reports storage permission granted. Flings are passed to the PTZ helper when a camera is known.
 */
package com.galnono.common.camera;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.galnono.common.AppLog;
import com.galnono.common.R;
import com.galnono.common.activities.BaseActivity;
import com.galnono.common.analytics.AnalyticsTracker;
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

/**
 * Snap by snap camera activity
 */
public class CameraSnapActivity extends BaseActivity implements GestureDetector.OnGestureListener {
    private SnapImageView snapImageView;
    private GestureDetector gestureDetector;
    private final int requestCode = 1612;
    /**
     * Stays null when the id extra is missing or the lookup throws; onFling checks it.
     */
    private DevCamera camera = null;
    /**
     * Used only when no camera was found; see the choice after setContentView.
     */
    private String url = null;
    private String parentActivity = null;
    /**
     * Holds a copy of the shown image from the snapshot menu until saveSnapshot writes and
     * recycles it, which may wait for the permission result.
     */
    private Bitmap snapshot = null;

    /**
     * Build file path for snapshot.
     * @param snapck Camera the snapshot comes from.
     * @param dirName Directory name.
     * @return File path.
     */
    private static String buildSnapshotFileName(DevCamera snapck, String dirName) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dt = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String currentTime = dt.format(calendar.getTime());
        // The name has one-second resolution: dirName, "IH_Cam_", eight date digits, "_", six time
        // digits, ".jpeg". Two snapshots in the same second get the same name, and the later one
        // overwrites the earlier file.
        return dirName +
                "IH_Cam_" +
                currentTime +
                ".jpeg";
    }

    /**
     * Save snapshot bitmap to file.
     */
    private void saveSnapshot() {
        // Nothing happens when no copy is held, so a permission result arriving after a save does
        // nothing.
        if (snapshot != null) {
            String dirName = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM + "/Security Cams/";
            String fileName = buildSnapshotFileName(camera, dirName);
            saveBitmap(snapshot, fileName);
            // Recycled and cleared whether or not writing succeeded; the image on screen is
            // unaffected because this is a copy.
            snapshot.recycle();
            snapshot = null;
            // saveBitmap deletes the file on failure, so the toast appears only when a file
            // remains at that path.
            if (new File(fileName).exists())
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
        // A directory that cannot be created shows up as FileNotFoundException when the stream is
        // opened below.
        imageFile.getParentFile().mkdirs();
        FileOutputStream fos = null;
        // Becomes true only after compress and flush finish without an exception; the finally
        // block deletes the file whenever it is still false.
        boolean saved = false;
        try {
            fos = new FileOutputStream(imageFile);
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            saved = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failing close also counts as a failed save, so the file is deleted.
                    saved = false;
                }
            }
            // Example: opening the stream throws FileNotFoundException, fos stays null, saved
            // stays false and delete runs on a file that was never written.
            if (!saved) imageFile.delete();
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
        Bundle extras = this.getIntent().getExtras();
        String cacheKey = null;
        // With extras present, getBoolean always fills this, with false when the key is absent, so
        // null here means the intent had no extras.
        Boolean norefresh = null;

        if (extras != null) {
            cacheKey = extras.getString("camera_cachekey");
            norefresh = extras.getBoolean("camera_norefresh");
            String camId = extras.getString("camera_uniqueid");
            parentActivity = extras.getString("parent_activity");
            url = extras.getString("url");
            if (camId != null) {
                try {
                    camera = (DevCamera) ihMain.findDeviceFromUniqueID(camId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Rotating progressbar and gestures
            requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
            gestureDetector = new GestureDetector(this, this);

            // Set title
            setTitle(extras.getString("camera_title"));
        }

        // Set layout
        View v = getLayoutInflater().inflate(R.LayoutIds.activity_camerasnap, null);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The refresh preference is stored as a string, so it is parsed here; when unset it reads
        // "0".
        int refreshDelay = Integer.parseInt(pref.getString("CAMSNAP_REFRESH", "0"));
        snapImageView = (SnapImageView) v.findViewById(R.ViewIds.videoview);
        snapImageView.setRefreshRate(refreshDelay);

        // The cached image is applied before setContentView and before the camera or URL is handed
        // to the view.
        if (cacheKey != null) {
            snapImageView.loadFromCache(cacheKey);
        }

        // requestWindowFeature above must run before this call, as Android requires for window
        // features.
        setContentView(v);

        // Example: extras with a found camera and a url use the camera and ignore the url; extras
        // with an unknown camera id but a url fall back to the url.
        if ((camera != null) && (norefresh != null)) {
            snapImageView.setCameraWithActivity(camera, norefresh, this);
        }
        else if (url != null) {
            // url is set only from extras, so norefresh is non-null here too.
            snapImageView.setUrl(url, norefresh, this);
        }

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

        // Track camera
        if (camera != null)
            AnalyticsTracker.getInstance().trackDeviceEmpty(camera);

        AppLog.logDebug("IH_CameraSnapActivity", "onCreate()");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Create menu
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.MenuIds.activity_camera_gen, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == R.ViewIds.menu_campresets) {
            ArrayList<String> pres = new ArrayList<String>();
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
            // Before the view shows a bitmap there is nothing to copy, so the item falls through
            // to the base class.
            if (!(snapImageView.getDrawable() instanceof BitmapDrawable))
                return super.onOptionsItemSelected(item);
            // This takes a copy of the bitmap currently displayed by snapImageView.
            snapshot = ((BitmapDrawable) snapImageView.getDrawable()).getBitmap().copy(Bitmap.Config.ARGB_8888, false);
            // Get IHMain.
            GalnoNoApplication mainApp = (GalnoNoApplication) getApplicationContext();
            IHMain ihMain = mainApp.getIhMain();
            // Checked on each snapshot; when permission is missing, the copy stays in snapshot and
            // saving waits for onRequestPermissionsResult with code 1612.
            int result = ActivityCompat.checkSelfPermission(ihMain.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            String permissions[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (result != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(ihMain.getCurrentIHDevActivity(), permissions, requestCode);
            else
                saveSnapshot();
        }
        else if (id == android.R.id.home) {
            // Handled here and by the toolbar navigation listener; both go back.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stop snap timer
        snapImageView.stopRefresh();
    }

    @Override
    public void onResume() {
        // Pairs with stopRefresh in onPause, so images refresh only while the activity is resumed.
        super.onResume();

        // Start periodic refresh
        snapImageView.startRefresh();

        // Remove rotating progress bar
        setProgressBarIndeterminateVisibility(false);

        // Disable standby if set in preferences
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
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
        return this.gestureDetector.onTouchEvent(me);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Same value as the requestCode field used when asking for storage permission; a
            // denial or an empty result leaves the copy in snapshot unsaved.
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
