package com.galnono.common.camera;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.devices.DevCamera;
import com.galnono.common.devices.DevCameraZiBase;
import com.galnono.common.groups.GroupImageView;
import com.galnono.common.groups.GroupedDevicesView;
import com.galnono.common.ResourceIds;

import java.util.List;

public class CameraHelper {

    /**
     * Create a new camera viewing activity for a camera.
     *
     * @param ctx the current context
     * @param d the DevCamera to view
     * @return the new camera viewing Intent with the right data attached
     */
    public static Intent createCameraIntent(Context ctx, DevCamera d) {
        Intent intent = null;
        final boolean useLive = d.getStreamCapability();
        // Snapshot is chosen only when streaming is unavailable, so a camera with both
        // capabilities takes the live path. With neither, the method returns null.
        final boolean useSnapshot = !useLive && d.getSnapshotCapability();
        if (!(useLive || useSnapshot)) {
            return null;
        }

        if (useLive || !useSnapshot) {
            final String curl = d.getURL(false).toLowerCase();
            if (curl.startsWith("rtsp://") || curl.endsWith(".m3u8")) {
                intent = new Intent(ctx, CameraRtspActivity.class);
            } else {
                intent = new Intent(ctx, CameraActivity.class);
            }
        } else {
            intent = new Intent(ctx, CameraSnapActivity.class);
        }
        Bundle data = new Bundle();
        data.putString("camera_title", d.getName());
        // Uses cacheKeyFor, so views keyed the same way share one cached image for this camera.
        data.putString("camera_cachekey", CameraHelper.cacheKeyFor(d));
        data.putBoolean("camera_norefresh", d.getNoRefresh());
        data.putString("camera_uniqueid", d.getUniqueId());
        intent.putExtras(data);

        return intent;
    }

    /**
     * Create a new camera viewing activity for a ZiBase camera.
     *
     * @param ctx         the current context
     * @param devCameraZB the DevCameraZiBase to view
     * @return the new camera viewing Intent with the right data attached
     */
    public static Intent createZibaseIntent(Context ctx, DevCameraZiBase devCameraZB) {
        // Unlike createCameraIntent, this intent carries no cache key or norefresh extra.
        Intent intent = new Intent(ctx, CameraZibaseActivity.class);
        Bundle data = new Bundle();
        data.putString("camera_title", devCameraZB.getName());
        data.putString("camera_uniqueid", devCameraZB.getUniqueId());
        intent.putExtras(data);

        return intent;
    }

    /**
     * Generic camera viewing intent.
     *
     * @param ctx    current context
     * @param url    url to view
     * @param title  title of the window
     * @return the viewing intent
     */
    public static Intent createUrlIntent(Context ctx, String url, String title) {
        Intent i;
        Bundle data = new Bundle();
        data.putString("camera_title", title);
        data.putString("url", url);

        if (url.toLowerCase().startsWith("rtsp://") || url.toLowerCase().endsWith(".m3u8")) {
            i = new Intent(ctx, CameraRtspActivity.class);
        } else {
            i = new Intent(ctx, CameraSnapActivity.class);
            data.putBoolean("camera_norefresh", true);
        }
        i.putExtras(data);

        return i;
    }

    /**
     * Get the cache key for a specific camera.
     * @param camera camera to get cache key for
     * @return the cache key
     */
    public static String cacheKeyFor(DevCamera camera) {
        // For example, unique id "12" gives "CAM_12".
        return "CAM_"+camera.getUniqueId();
    }

    /**
     * Shows the presets dialog for a given camera.
     * @param a the current activity
     * @param camera the associated camera
     * @param presets list of presets for that camera
     */
    public static void showPresetsDialog(Activity a, final DevCamera camera, final List<String> presets) {
        ArrayAdapter adapter = new ArrayAdapter(a, android.R.layout.select_dialog_item,
                android.R.id.text1, presets) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView text =(TextView) v.findViewById(android.R.id.text1);
                // A failure is only printed, and the row is returned with the adapter's default
                // text.
                try {
                    //Put the preset name on the TextView
                    text.setText(presets.get(position));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return v;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(a);
        builder.setTitle(ResourceIds.StringIds.menu_campresets)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (camera != null && camera.isPresetsCapable()) {
                            // The clicked position is sent as the preset index, so the list order
                            // must match the camera's preset numbering.
                            camera.movePTZPreset(i);
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Clears the current camera for a group's image view.
     * @param a current activity
     * @param v view to update
     */
    public static void clearGroupImageCamera(Activity a, GroupImageView v) {
        removeGroupCameraPreference(a, null, v);
    }

    /**
     * Sets a camera as the source of a group image.
     * @param a current activity
     * @param v view to update
     * @param dc new camera to set
     * @param saveChoice whether to tag this camera on that group
     */
    public static void setGroupImageCamera(Activity a, GroupImageView v, DevCamera dc, boolean saveChoice) {
        applyGroupCamera(a, null, v, dc, saveChoice);
    }

    /**
     * Clears the current camera for a grouped device view.
     * @param a current activity
     * @param v view to update
     */
    public static void clearGroupedDevicesCamera(Activity a, GroupedDevicesView v) {
        GroupImageView img = (GroupImageView)v.findViewById(ResourceIds.ViewIds.groupIcon);
        removeGroupCameraPreference(a, v, img);
    }

    /**
     * Sets a camera as the source of a grouped device view.
     * @param a current activity
     * @param v view to update
     * @param dc new camera to set
     * @param saveChoice whether to tag this camera on that group
     */
    public static void setGroupedDevicesCamera(Activity a, GroupedDevicesView v, DevCamera dc, boolean saveChoice) {
        GroupImageView img = (GroupImageView)v.findViewById(ResourceIds.ViewIds.groupIcon);
        applyGroupCamera(a, v, img, dc, saveChoice);
    }


    private static void removeGroupCameraPreference(Activity a, GroupedDevicesView g, GroupImageView v) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(a);
        // The group comes from v when given, otherwise from g, so at least one of them must be
        // non-null. The stored key is the group id plus "_CAM".
        String gid = (v != null ? v.getGroup() : g.getGroup()).getUniqueId();

        SharedPreferences.Editor e = sp.edit();
        e.remove(gid+"_CAM");
        e.commit();

        // Force reload
        if (v != null)
            v.startDownload();
    }

    /**
     * When saveChoice is true, dc must be non-null because its id is read before any check. The
     * association survives restarts through default shared preferences.
     */
    private static void applyGroupCamera(Activity a, GroupedDevicesView g, GroupImageView v, DevCamera dc, boolean saveChoice) {
        // Permanently save choice (aka camera/group association)
        if (saveChoice) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(a);
            String did = dc.getUniqueId();
            String gid = (v != null ? v.getGroup() : g.getGroup()).getUniqueId();
            SharedPreferences.Editor e = sp.edit();
            e.putString(gid + "_CAM", did);
            e.commit();
        }

        // Set it there and show it
        if (dc != null && dc.getSnapshotCapability() && v != null) {
            v.setCamera2(dc, dc.getNoRefresh());
            v.startRefresh();
        }
    }


    public static void showCameraIssue(final Activity a, final boolean softfinish) {
        try {
            // Any failure while building or showing the dialog is swallowed. The dialog cannot be
            // cancelled, so the close button is the only way out.
            AlertDialog.Builder builder = new AlertDialog.Builder(a);
            builder.setIcon(ResourceIds.DrawableRes.ic_block_black_48dp)
                    .setTitle(ResourceIds.StringIds.error)
                    .setMessage(ResourceIds.StringIds.msg_cameraissue)
                    .setCancelable(false)
                    .setNeutralButton(ResourceIds.StringIds.menu_close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (softfinish) {
                                a.finish();
                            } else {
                                dialogInterface.dismiss();
                            }
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {}
    }

    public static boolean handlePtzSwipe(Context ctx, DevCamera camera, MotionEvent before, MotionEvent after, float velocityX, float velocityY) {
        if (camera != null && camera.isPTZCapable() && before != null && after != null) {
            int dir = 0;
            String singledir = "";

            // The axis with the larger velocity wins, and ties go to the vertical axis. Codes are
            // 1 left, 2 right, 3 up, 4 down.
            if (Math.abs(velocityX) > Math.abs(velocityY)) {
                if (before.getRawX() < after.getRawX()){
                    dir = 2;
                    singledir = ctx.getString(ResourceIds.StringIds.ptz_moveright);
                }else {
                    dir = 1;
                    singledir = ctx.getString(ResourceIds.StringIds.ptz_moveleft);
                }
            } else {
                // Raw Y grows downward, so a downward swipe sends 3 with the move-up label.
                if (before.getRawY() < after.getRawY()){
                    dir = 3;
                    singledir = ctx.getString(ResourceIds.StringIds.ptz_moveup);
                }else {
                    dir = 4;
                    singledir = ctx.getString(ResourceIds.StringIds.ptz_movedown);
                }
            }
            camera.movePTZCamera(dir);
            Toast.makeText(ctx, singledir, Toast.LENGTH_SHORT).show();
            // true tells the caller the gesture was consumed by a PTZ move.
            return true;
        }
        return false;
    }

}
