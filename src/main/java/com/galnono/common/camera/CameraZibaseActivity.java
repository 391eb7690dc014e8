/*
 * Shows the photos stored for one camera device in a horizontal gallery, with the selected photo's
 * relative date underneath, and lets the user take, delete or reload photos. onCreate resolves the
 * device from the "camera_uniqueid" extra, then findCamera matches it against the connector's
 * camera list to set ziCamera, whose photos list backs PhotoAdapter. The adapter caches one
 * ImageView per position and fills each with a bitmap downloaded by a background task. Take,
 * delete and reload change or refetch that list, clear the adapter cache through
 * notifyDataSetChanged and then show the date for index 0.
 */
package com.galnono.common.camera;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.ResourceIds;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.BaseActivity;
import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.connectors.IHConn_ZiBase;
import com.galnono.common.connectors.zibase.ZiCamera;
import com.galnono.common.connectors.zibase.ZiPhoto;
import com.galnono.common.devices.DevCameraZiBase;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Gallery selection drives the date label through onItemSelected and onNothingSelected below.
 */
public class CameraZibaseActivity extends BaseActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Null when the extra is missing or the lookup in onCreate fails; takePhoto, deletePhoto and
     * reloadCameras then return at once.
     */
    private DevCameraZiBase camera = null;
    /**
     * Entry from the connector's camera list whose two ids match the device; its photos list is
     * read by the adapter and edited in place by deletePhoto.
     */
    private ZiCamera ziCamera = null;

    private Gallery gallery;
    private TextView dateText;
    private PhotoAdapter photoAdapter;
    /**
     * Non-null only while takePhoto's background task runs, or null if creating the dialog failed.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Built in onCreate before the adapter exists; RGB_565 stores 2 bytes per pixel instead of 4
     * for ARGB_8888, halving the memory each decoded photo takes.
     */
    private BitmapFactory.Options decodeOptions = null;

    public class PhotoAdapter extends BaseAdapter {
        private Context context;
        /**
         * Cache of views keyed by gallery position, so a position asked for again reuses its view
         * instead of starting a new download.
         */
        SparseArray<ImageView> imageViews = null;

        public PhotoAdapter(Context c) {
            context = c;
            // Reads ziCamera.photos, so the adapter must only be built once ziCamera is non-null,
            // as onCreate ensures; the size is only an initial capacity hint.
            if (ziCamera.photos == null)
                imageViews = new SparseArray<>(0);
            else
                imageViews = new SparseArray<>(ziCamera.photos.size());
        }

        /**
         * Called from the background half of the task in getView; returns null if the URL is
         * malformed, the connection fails or decodeStream cannot decode the data, logging the
         * IOException cases.
         */
        private Bitmap downloadBitmap(String url) {
            Bitmap bitmap = null;

            URL url_;
            try {
                url_ = new URL(url);

                final URLConnection connection = url_.openConnection();
                connection.connect();
                final InputStream input = connection.getInputStream();

                final BufferedInputStream bufferedInputStream = new BufferedInputStream(input);
                try {
                    // decodeOptions applies the RGB_565 setting to every downloaded photo.
                    bitmap = BitmapFactory.decodeStream(bufferedInputStream, null, decodeOptions);
                    bufferedInputStream.close();
                    input.close();
                } catch (IOException e) {
                    IHUtils.logErrorMessage("IH_CameraZibaseActivity", "Error getting the image : " + e.getMessage());
                }
            } catch (IOException e) {
                IHUtils.logErrorMessage("IH_CameraZibaseActivity", "Error getting the image : " + e.getMessage());
            }

            return bitmap;
        }

        public int getCount() {
            if (ziCamera == null || ziCamera.photos == null) {
                return 0;
            } else {
                return ziCamera.photos.size();
            }
        }

        /**
         * Returns the boxed position itself; no caller here reads items, getView looks photos up
         * by position.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * convertView is ignored; each position owns its own cached view for the adapter's
         * lifetime until notifyDataSetChanged clears the cache.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            ImageView imageView = null;
            try {
                imageView = imageViews.get(position);
            } catch (Exception e) {
                // Cannot find imageview; weird, create a new one
            }
            if (imageView != null) {
                return imageView;
            }

            // Mount new image view
            imageView = new ImageView(context);
            // Cached before the photo lookup, so if the lookup fails the empty view is still
            // returned for that position later without retrying.
            imageViews.put(position, imageView);

            IHConn_ZiBase connector = (IHConn_ZiBase)camera.getConnector();

            // Grab photo
            ZiPhoto photo;
            try {
                // Throws for an index out of range, in which case the blank view is returned and
                // no download starts.
                photo = ziCamera.photos.get(position);
            } catch (Exception e) {
                IHUtils.logWarn("IH_CameraZibaseActivity", "Could not find photo id " + position);
                return imageView;
            }
            // The photo's time string is what identifies the photo to the connector when building
            // its URL.
            final String cameraPhotoURL = connector.getCameraPhotoURL(camera, photo.time);

            // Async download & populate
            final ImageView imageView_ = imageView;
            new IHAsyncTask() {
                protected Bitmap downloadInBackground(String... cameraPhotoURLs) {
                    return downloadBitmap(cameraPhotoURLs[0]);
                }

                // A null result, as downloadBitmap returns on failure, leaves the view blank.
                protected void onBitmapLoaded(Bitmap result) {
                    if (result != null)
                        imageView_.setImageBitmap(result);
                }

                @Override
                protected Object doInBackground(Object[] params) {
                    return downloadInBackground((String[]) params);
                }

                @Override
                protected void onPostExecute(Object result) {
                    onBitmapLoaded((Bitmap) result);
                }
            }.launch(new String[]{cameraPhotoURL});

            return imageView;
        }

        /**
         * Clearing first forces fresh views and downloads; without it, after deleting index 1, the
         * view cached for index 1 would keep showing the deleted photo although index 1 now holds
         * the next one.
         */
        @Override
        public void notifyDataSetChanged() {
            imageViews.clear();
            super.notifyDataSetChanged();
        }
    }

    /**
     * Resets ziCamera first, so it stays null when the connector has no camera list or no entry
     * matches both camId1 and camId2.
     */
    private void findCamera() {
        ziCamera = null;
        if (camera != null) {
            IHConn_ZiBase zibaseConnector = (IHConn_ZiBase)camera.getConnector();
            if ((zibaseConnector.ziCameras != null) && (zibaseConnector.ziCameras.cameras != null)) {
                for (ZiCamera cam : zibaseConnector.ziCameras.cameras) {
                    if (cam.cameraId.equals(camera.getCamId1()) && (cam.cameraId2.equals(camera.getCamId2()))) {
                        ziCamera = cam;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Out-of-range positions, including index 0 on an empty list and a null ziCamera, show "N/A";
     * a time that fails to parse leaves the previous text.
     */
    private void showPhotoDate(int position) {
        ZiPhoto photo;
        try {
            photo = ziCamera.photos.get(position);
        } catch (Exception e) {
            try {
                IHUtils.logWarn("IH_CameraZibaseActivity", "Could not find photo id " + position);
                dateText.setText("N/A");
            } catch (Exception e2) {
                // Ignore failures while showing the placeholder
            }
            return;
        }

        try {
            // photo.time holds seconds as text; for "1500" this gives 1500000 milliseconds.
            Long timeMillis = (Long.parseLong(photo.time))*1000;
            // SECOND resolution with a WEEK transition shows a relative text such as "5 mins ago"
            // for photos under a week old and an absolute date for older ones.
            dateText.setText(DateUtils.getRelativeDateTimeString(this, timeMillis, DateUtils.SECOND_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
        } catch (Exception e) {
            // Could not parse date
        }
    }

    /**
     * The dialog cannot be dismissed by back or outside taps; only the positive button leads to
     * deletePhoto.
     */
    private void confirmDeletePhoto() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setIcon(ResourceIds.DrawableRes.ic_help_outline_black_48dp)
               .setTitle(ResourceIds.StringIds.confirmation)
               .setMessage(ResourceIds.StringIds.msg_confirmdeletephotozibase)
               .setCancelable(false)
               .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       dialog.dismiss();
                   }
               })
               .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       dialog.dismiss();
                       deletePhoto();
                   }
               });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same non-cancelable yes/no pattern as confirmDeletePhoto, leading to takePhoto on yes.
     */
    private void confirmTakePhoto() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setIcon(ResourceIds.DrawableRes.ic_help_outline_black_48dp)
                .setTitle(ResourceIds.StringIds.confirmation)
                .setMessage(ResourceIds.StringIds.msg_confirmphotozibase)
                .setCancelable(false)
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        takePhoto();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Asks the connector to capture a photo in the background and, on a non-null response,
     * refreshes the camera list so the new photo can appear.
     */
    private void takePhoto() {
        if (camera == null)
            return;
        final IHConn_ZiBase connector = (IHConn_ZiBase)camera.getConnector();

        new IHAsyncTask() {
            protected String takePhotoInBackground(DevCameraZiBase... cameras) {
                DevCameraZiBase camera = cameras[0];
                String response = connector.takeCameraPhoto(camera);

                if (response != null) {
                    try {
                        // A failed refresh is swallowed, so the response is still returned and the
                        // UI update below still runs.
                        connector.getCameras(true);
                    } catch (Exception e) {
                        // NOP
                    }
                }
                return response;
            }

            protected void onPhotoTaken(String response) {
                try {
                    // Guarded because progressDialog is null when its creation failed in
                    // onPreExecute.
                    progressDialog.dismiss();
                } catch (Exception e) {
                    // NOP
                }
                progressDialog = null;

                // A null response means the capture failed; the gallery and date stay as they
                // were.
                if (response != null) {
                    // Camera reloaded
                    findCamera();
                    if (photoAdapter != null)
                        photoAdapter.notifyDataSetChanged();
                    showPhotoDate(0);
                }
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return takePhotoInBackground((DevCameraZiBase[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onPhotoTaken((String) result);
            }

            // Runs before the background step, so the dialog is up while the capture and refresh
            // run; a failure here only logs and leaves the field null.
            protected void onPreExecute() {
                try {
                    progressDialog = ProgressDialog.show(CameraZibaseActivity.this, "", getResources().getString(ResourceIds.StringIds.msg_takingphoto), false);
                } catch (Exception e) {
                    IHUtils.logError("IH_CameraZibaseActivity", "Exception during ProgressDialog creation ", e);
                    progressDialog = null;
                }
            }
        }.launch(new DevCameraZiBase[]{camera});
    }

    /**
     * Runs on the calling thread straight from the dialog's click handler; the photo is removed
     * locally only after deleteCameraPhoto returns without throwing.
     */
    private void deletePhoto() {
        if (camera == null)
            return;
        IHConn_ZiBase connector = (IHConn_ZiBase)camera.getConnector();

        // Grab index & photo
        int position = gallery.getSelectedItemPosition();
        try {
            ZiPhoto photo = ziCamera.photos.get(position);

            // Ask connector to delete picture
            connector.deleteCameraPhoto(camera, photo.time);

            // Editing ziCamera.photos in place changes what the adapter reads, so the cache must
            // be cleared below.
            ziCamera.photos.remove(position);
        } catch (Exception e) {
            // NOP
        }

        // Refresh gallery and show date of first photo
        if (photoAdapter != null)
            photoAdapter.notifyDataSetChanged();
        showPhotoDate(0);
    }

    /**
     * Refetches the camera list in the background while showing the title-bar spinner, then
     * rebinds the gallery on success.
     */
    private void reloadCameras() {
        if (camera == null)
            return;
        final IHConn_ZiBase connector = (IHConn_ZiBase) camera.getConnector();

        new IHAsyncTask() {
            protected Boolean loadCamerasInBackground(IHConn_ZiBase... connectors) {
                IHConn_ZiBase connector = connectors[0];
                boolean result = false;
                try {
                    // Any exception is treated as failure and leaves result false, so
                    // onCamerasLoaded only hides the spinner.
                    result = connector.getCameras(true);
                } catch (Exception e) {
                    // Exception caught
                }
                // A primitive boolean is always returned, so the unboxing in onCamerasLoaded never
                // meets null.
                return  result;
            }

            protected void onCamerasLoaded(Boolean result) {
                setProgressBarIndeterminateVisibility(false);

                if (result) {
                    // Camera reloaded
                    findCamera();
                    if (photoAdapter != null)
                        photoAdapter.notifyDataSetChanged();
                    showPhotoDate(0);
                }
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return loadCamerasInBackground((IHConn_ZiBase[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onCamerasLoaded((Boolean) result);
            }

            protected void onPreExecute() {
                setProgressBarIndeterminateVisibility(true);
            }
        }.launch(new IHConn_ZiBase[]{connector});
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mKioskAllowBack = true;

        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;

        IHMain ihMain = ((GalnoNoApplication)getApplicationContext()).getIhMain();

        // Device
        Bundle extras = getIntent().getExtras();
        String cameraUniqId = extras.getString("camera_uniqueid");
        if (cameraUniqId != null) {
            try {
                // Any exception, such as a ClassCastException when the device is of another type,
                // leaves camera null.
                camera = (DevCameraZiBase)ihMain.findDeviceFromUniqueID(cameraUniqId);
            } catch (Exception e) {
            }
        }

        // Window features must be requested before setContentView, which would otherwise raise an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setTitle(extras.getString("camera_title"));

        setContentView(ResourceIds.LayoutIds.activity_camzibase);

        Toolbar toolbar = (Toolbar) findViewById(ResourceIds.ViewIds.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        gallery = (Gallery) findViewById(ResourceIds.ViewIds.zicam_gallery);
        dateText = (TextView) findViewById(ResourceIds.ViewIds.photo_date);

        // The adapter and listener are set only when a matching camera is found; otherwise the
        // gallery stays empty and the date label is never filled.
        findCamera();
        if (ziCamera != null) {
            photoAdapter = new PhotoAdapter(this);
            gallery.setAdapter(photoAdapter);
            gallery.setOnItemSelectedListener(this);
        }

        AnalyticsTracker.getInstance().trackDeviceEmpty(camera);

        IHUtils.logInfo("IH_CameraZibaseActivity", "onCreate()");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(ResourceIds.MenuIds.activity_zibase_cam, menu);
        return true;
    }

    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        // Keeps the date label in step with the photo the gallery centres on.
        showPhotoDate(position);
    }

    public void onNothingSelected(AdapterView<?> parent) {
        // Clears the label when the gallery has no selection, for example when its list is empty.
        dateText.setText("");
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        int itemId = item.getItemId();
        // Delete and take photo go through confirmation dialogs first; reload starts at once.
        if (itemId == ResourceIds.ViewIds.menu_delete) {
            confirmDeletePhoto();
            return true;
        } else if (itemId == ResourceIds.ViewIds.menu_reload) {
            reloadCameras();
            return true;
        } else if (itemId == ResourceIds.ViewIds.menu_takephoto) {
            confirmTakePhoto();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hides the title-bar spinner on each resume; onCamerasLoaded also hides it when a reload
        // finishes.
        setProgressBarIndeterminateVisibility(false);
    }
}
