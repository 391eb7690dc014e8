/*
 * Dashboard widget that shows a regularly refreshed snapshot from a camera device, and falls back
 * to a plain icon when the camera cannot take snapshots. setupWidget binds the SnapImageView2 to
 * the camera with a download listener and first shows the camera's disk cache. It then applies the
 * stored refresh rate from the widget params and starts refreshing only when the widget's page is
 * the one on screen. After that, the focus callbacks start and stop refreshing as pages change.
 * The configuration menu adds a refresh-delay picker that writes the chosen value into the saved
 * dashboard definition and into the live image view. Taps open the camera screen; edit mode and
 * detaching disable or drop the image view.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Target;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.camera.CameraHelper;
import com.galnono.common.camera.CameraImageListener;
import com.galnono.common.camera.SnapImageView2;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.IconItem;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;

import java.io.File;
import java.util.List;

/**
 * Widget for Camera (Dash)
 */
public class WidgetCameraDash extends IHDashDeviceWidget {
	private static final String TAG = "IH_WidgetCameraDash";
    // static int
	public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_camera_dash;
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_camera_dash_desc;
    // members
    private SnapImageView2 imgCamera;
    private ProgressBar progress;
    private ImageView iconCamera;
    boolean isCameraVisible = false;
    /**
     * Tracks whether the name label currently shows the update-error warning, so the label is
     * rewritten only when a download result flips between success and failure.
     */
    boolean isImageError = false;
    // params
    private static final String PARAM_REFRESH = "refresh";
	
	// C-tor
	public WidgetCameraDash(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean validateDevice(IHDevice device) {
		// setupWidget and loadFromDiskCache cast mDevice to DevCamera, so only such devices are
		// accepted.
		return (device instanceof DevCamera);
	}

	@Override
	public void updateWidget() {
		super.updateWidget();
	}
	
	@Override
	public void enterEditMode(OnTouchListener onTouchListener) {
        // Turns off the image's click and long-click so that a tap does not open the camera screen
        // while editing; the null check covers calls after detach, which clears imgCamera.
        if (imgCamera != null) {
            imgCamera.setClickable(false);
            imgCamera.setLongClickable(false);
        }

		super.enterEditMode(onTouchListener);
	}

    @Override
    public List<DialogItem> getConfigurationMenuItems() {
        // Extends the inherited menu with a refresh-delay entry; the list returned by super is
        // changed in place.
        List<DialogItem> dialogItems = super.getConfigurationMenuItems();

        dialogItems.add(new IconItem() {
            @Override
            public String getName(Context context) {
                return context.getString(ResourceIds.StringIds.menu_setcamrefresh);
            }

            @Override
            public int getIconResource() {
                return ResourceIds.DrawableRes.ic_refresh_black_48dp;
            }

            @Override
            public boolean onClick(IHDevActivity activity, View v) {
                final DashboardActivity act = (DashboardActivity) activity;
                AlertDialog.Builder builder = new AlertDialog.Builder(WidgetCameraDash.this.getContext());
                builder.setTitle(ResourceIds.StringIds.refreshdelay);

                // Find current
                int current = 3;
                String currentStr = mParams.get(PARAM_REFRESH);
                if (currentStr != null) {
                    Integer delay = Integer.parseInt(currentStr);
                    String[] options = getResources().getStringArray(ResourceIds.ArrayIds.camrefreshrates_values);
                    for (int i = 0; i < options.length; i++) {
                        // Compares as integers rather than strings, so a stored "05" would still
                        // match an option "5" and preselect that option's index.
                        if (delay.equals(Integer.parseInt(options[i]))) {
                            current = i;
                            break;
                        }
                    }
                }

                // Labels come from camrefreshrates and values from camrefreshrates_values, both
                // read at the same index which, so the two arrays must have the same length and
                // order.
                builder.setSingleChoiceItems(ResourceIds.ArrayIds.camrefreshrates, current, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String[] vals = getResources().getStringArray(ResourceIds.ArrayIds.camrefreshrates_values);

                        // The choice is written into the dashboard definition found by this
                        // widget's id and then persisted; if no definition is found the error is
                        // logged, but persistDashboards still runs.
                        DashWidgetDef widget = act.findWidgetDefById(WidgetCameraDash.this.id);
                        if (widget != null) {
                            widget.params.put(PARAM_REFRESH, vals[which]);
                        } else {
                            IHUtils.logErrorMessage(TAG, "Could not save refresh pref");
                        }
                        act.persistDashboards();

                        // The live view takes the new rate at once, unless it was dropped on
                        // detach.
                        if (imgCamera != null) {
                            imgCamera.setRefreshRate(Integer.parseInt(vals[which]));
                        }

                        dialog.dismiss();
                    }
                });

                builder.create().show();
                return true;
            }
        });

        return dialogItems;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Clearing the listener and the reference stops callbacks into this widget after detach;
        // the focus, edit-mode and refresh-menu paths check imgCamera for null and so become
        // no-ops.
        if (imgCamera != null) {
            imgCamera.setListener(null);
            imgCamera = null;
        }
    }

    @Override
    public void onWidFocusGet() {
        // Refresh runs only while the widget's page has focus; onWidFocusLost stops it again.
        if (imgCamera != null)
            imgCamera.startRefresh();
    }

    @Override
    public void onWidFocusLost() {
        if (imgCamera != null)
            imgCamera.stopRefresh();
    }

    /**
     * Visible shows the image and hides both spinner and icon; not visible shows the spinner in
     * place of the image and leaves the icon as it was.
     */
    private void cameraVisible(boolean visible) {
        if (visible) {
            progress.setVisibility(View.GONE);
            imgCamera.setVisibility(View.VISIBLE);
            iconCamera.setVisibility(View.GONE);
        }
        else {
            progress.setVisibility(View.VISIBLE);
            imgCamera.setVisibility(View.GONE);
        }

        isCameraVisible = true;
    }
    
    // ------ UTILITIES

    @Deprecated
    private File getOldDiskFile() {
        // Location of an older per-widget image file in the app's files directory, named from the
        // widget id; setupWidget deletes it if it is present. Returns null when there is no
        // device.
        if (mDevice != null) {
            Context ctx = mIHm.getContext().getApplicationContext();
            return new File(ctx.getFilesDir(), id + "_dashimg.png");
        }
        return null;
    }

    private void loadFromDiskCache() {
        // Nothing is loaded without a device or in demo mode, where setupWidget shows a bundled
        // image instead.
        if (mDevice == null || isDemoMode())
            return;

        File file = ((DevCamera) mDevice).getDiskCacheFile();
        try {
            if (file.exists() && imgCamera != null) {
                IHUtils.logDebug(TAG, "Loading from disk : " + mDevice.getName() + " - " + file.getName());
                // Cancels any pending Picasso load into the image view so that a late download
                // cannot replace the cached bitmap shown next.
                mIHm.getDashPicassoDownloader().cancelRequest((Target) imgCamera);
                imgCamera.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
                cameraVisible(true);
            }
        }
        catch (Exception e) {
            // Any failure reading or decoding the file is only logged, and the view keeps its
            // previous state.
            IHUtils.logWarnWithError(TAG, "Error while loading from disk", e);
        }
    }
    
    // ACTIONS
    
    @Override
    public void setupWidget() {
        // Setup runs once per widget; later calls return before any views or listeners are wired
        // again.
        if (mSetupDone)
            return;

        super.setupWidget();
        final DevCamera cam = (DevCamera) mDevice;

        imgCamera = (SnapImageView2) findViewById(ResourceIds.ViewIds.img_camera);
        progress = (ProgressBar) findViewById(ResourceIds.ViewIds.img_progress);
        iconCamera = (ImageView) findViewById(ResourceIds.ViewIds.icon);

        // Demo mode shows a bundled picture through a grayscale filter: each of the three color
        // rows weights red, green and blue by 0.33, and the fourth row keeps alpha unchanged.
        if (isDemoMode) {
            imgCamera.setImageResource(ResourceIds.DrawableRes.room_desk);
            cameraVisible(true);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(new float[]
            {
                    0.33f, 0.33f, 0.33f, 0, 0,
                    0.33f, 0.33f, 0.33f, 0, 0,
                    0.33f, 0.33f, 0.33f, 0, 0,
                    0, 0, 0, 1f, 0,
            });
            imgCamera.setColorFilter(filter);
        }

        // Remove old disk file
        File oldFile = getOldDiskFile();
        // Removes the file from getOldDiskFile; the result of delete is ignored.
        if (oldFile != null && oldFile.exists()) {
            oldFile.delete();
        }

        // Long clicks on image
        if (imgCamera != null) {
            imgCamera.setDrawingCacheEnabled(true);
            // Long presses on the image and on the icon are forwarded to the widget itself, so the
            // widget's own long-click handling also works over these child views.
            imgCamera.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    WidgetCameraDash.this.performLongClick();
                    return true;
                }
            });
        }
        if (iconCamera != null) {
            iconCamera.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    WidgetCameraDash.this.performLongClick();
                    return true;
                }
            });
        }

        if (cam != null) {
            // Without snapshot support only the static icon is shown, and no image listener or
            // refresh is set up; taps on the icon still open the camera screen.
            if (!cam.getSnapshotCapability()) {
                progress.setVisibility(View.GONE);
                imgCamera.setVisibility(View.GONE);
                iconCamera.setVisibility(View.VISIBLE);
            }
            else {
                // Binds the view to the camera with its no-refresh setting and a listener; the
                // callbacks below run on each download result and on each refreshed bitmap.
                imgCamera.setCameraWithListener(
                        cam,
                        cam.getNoRefresh(),
                        new CameraImageListener() {
                            @Override
                            public void cameraImageInProgress(boolean inProgress) {}
                            @Override
                            public void cameraImageDownloaded(boolean success) {
                                // On success the image is shown, and only if a warning was showing
                                // does the name label return to normal text with the device name.
                                if (success) {
                                    cameraVisible(true);
                                    if (isImageError) {
                                        isImageError = false;
                                        // Remove warning
                                        TextView name = (TextView) findViewById(ResourceIds.ViewIds.device_name);
                                        if (name != null) {
                                            name.setTypeface(null, Typeface.NORMAL);
                                            name.setText(mDevice.getName());
                                        }
                                    }
                                }
                                else {
                                    // On failure the label switches to italic error text once;
                                    // further failures leave it alone until a success clears
                                    // isImageError. Example: fail, fail, succeed changes the label
                                    // twice.
                                    if (!isImageError) {
                                        isImageError = true;

                                        // Add warning
                                        TextView name = (TextView) findViewById(ResourceIds.ViewIds.device_name);
                                        if (name != null) {
                                            name.setTypeface(null, Typeface.ITALIC);
                                            name.setText(getContext().getString(ResourceIds.StringIds.msg_errupdating, mDevice.getName()));
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onRefreshedImage(Bitmap bitmap) {
                                IHUtils.logDebug(TAG, mDevice.getName() + " refreshed bitmap !");
                                // Stores the latest refreshed bitmap on the DevCamera.
                                if (mDevice != null)
                                    ((DevCamera)mDevice).setLastBitmap(bitmap);
                            }
                        }
                );

                // Shows any cached image right after binding, ahead of the refreshed downloads.
                loadFromDiskCache();

                // Start refresh according to configured speed
                String refreshStr = mParams.get(PARAM_REFRESH);
                // Without a stored param the view keeps its own default rate.
                if (refreshStr != null)
                    imgCamera.setRefreshRate(Integer.parseInt(refreshStr));

                DashboardActivity act = (DashboardActivity) activity;

                int pageIdx = getDashPageIndex();
                boolean shouldStart = false;

                // Refresh starts now only when the page index is -1 or equals the activity's
                // current page; widgets on other pages wait for onWidFocusGet.
                if (pageIdx == -1) {
                    shouldStart = true;
                }
                else {
                    if (pageIdx == act.getCurrentPageIndex()) {
                        shouldStart = true;
                    }
                }

                if (shouldStart) {
                    imgCamera.startRefresh();
                }
            }

            // The image and the icon both open the camera screen built by CameraHelper; a null
            // intent means nothing happens, and the tap is tracked only when an activity is
            // started.
            imgCamera.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View unused) {
                    Intent intent = CameraHelper.createCameraIntent(WidgetCameraDash.this.activity, cam);
                    if (intent != null) {
                        trackWidgetAction();
                        WidgetCameraDash.this.activity.startActivity(intent);
                    }
                }
            });

            iconCamera.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View unused) {
                    Intent intent = CameraHelper.createCameraIntent(WidgetCameraDash.this.activity, cam);
                    if (intent != null) {
                        trackWidgetAction();
                        WidgetCameraDash.this.activity.startActivity(intent);
                    }
                }
            });
        }
    }
}
