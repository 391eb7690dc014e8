/*
 * Lets the user pick one camera and returns a launcher shortcut for it as the activity result.
 * Each connector or IHMain refresh from the base activity calls showCameraPicker. That method
 * collects the devices that are cameras, lists their names in a dialog and, on a pick, sets
 * RESULT_OK with the intent from createShortcut and finishes. The shortcut targets
 * ExecuteShortcutActivity with TYPE set to LAUNCH_CAMERA and the camera's unique id in CAM_ID.
 */
package com.galnono.common.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.connectors.ConnectorErrors;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.devices.IHDevice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CreateCameraShortcutActivity extends ShortcutBaseActivity {
    /**
     * Counts an added shortcut in analytics on every call. The returned intent carries the inner
     * launch intent, the camera name as the label and the camera shortcut icon.
     */
    public static Intent createShortcut(Context context, DevCamera camera) {
        AnalyticsTracker.getInstance().trackAddShortcut();

        Intent shortcutIntent;

        shortcutIntent = new Intent(context, ExecuteShortcutActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcutIntent.putExtra("TYPE", "LAUNCH_CAMERA");
        shortcutIntent.putExtra("CAM_ID", camera.getUniqueId());

        Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(context, ResourceIds.DrawableRes.ic_camera_shortcut);

        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, camera.getName());
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

        return intent;
    }

    /**
     * Keeps the last dialog built, so a later refresh can dismiss it before showing a new one.
     */
    private AlertDialog mCameraPicker;

    private void showCameraPicker() {
        // The list is iterated while holding its own monitor. A null list yields no cameras, and
        // the error dialog appears.
        List<IHDevice> devices = mIHm.getDevices();
        final List<DevCamera> cameras = new ArrayList<DevCamera>();

        if(devices != null) {
            synchronized (devices) {
                Iterator iter = devices.iterator();
                while (iter.hasNext()) {
                    IHDevice dev = (IHDevice) iter.next();
                    // Both tests are needed: instanceof keeps the cast from failing, and the type
                    // check drops DevCamera objects of any other type.
                    if (dev instanceof DevCamera && dev.getType() == IHDevice.DEVTYPE_CAMERA) {
                        cameras.add((DevCamera) dev);
                    }
                }
            }
        }

        // Names are copied in list order, so the index the dialog passes as which matches
        // cameras.get(which).
        String list[] = new String[cameras.size()];
        int i = 0;
        Iterator iter = cameras.iterator();
        while (iter.hasNext()) {
            DevCamera dev = (DevCamera)iter.next();
            list[i] = dev.getName();
            i++;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // With no cameras the dialog shows the no-camera message and only a close button, which
        // finishes the activity without setting a result.
        if(list.length > 0)
            builder.setTitle(ResourceIds.StringIds.menu_choosecamera)
                .setItems(list, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = createShortcut(CreateCameraShortcutActivity.this, cameras.get(which));
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                })
                .setNeutralButton(ResourceIds.StringIds.menu_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        CreateCameraShortcutActivity.this.finish();
                    }
                });
        else
            builder.setTitle(ResourceIds.StringIds.error)
                    .setIcon(ResourceIds.DrawableRes.ic_block_black_48dp)
                    .setMessage(ResourceIds.StringIds.msg_nocamerafound)
                    .setNeutralButton(ResourceIds.StringIds.menu_close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            CreateCameraShortcutActivity.this.finish();
                        }
                    });

        if (mCameraPicker != null && mCameraPicker.isShowing()) {
            mCameraPicker.dismiss();
        }
        AlertDialog d = builder.create();
        mCameraPicker = d;

        // A show failure is only logged; the activity stays open, and the next refresh builds the
        // picker again.
        try {
            d.show();
        } catch (Exception e) {
            IHUtils.logError("IH_CreateCameraShortcut", "Error showing popup", e);
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // No picker appears here; it first shows when a refresh callback fires.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRefreshConnectors(ConnectorErrors errors) {
        IHUtils.logDebug("IH_CreateCameraShortcut", "onRefreshConnectors()");
        super.onRefreshConnectors(errors);

        // Both refresh callbacks rebuild the picker each time they fire; a new one replaces any
        // picker already shown.
        showCameraPicker();
    }

    @Override
    public void onRefreshIHMain(ConnectorErrors errors) {
        IHUtils.logDebug("IH_CreateCameraShortcut", "onRefreshIHMain()");
        super.onRefreshIHMain(errors);

        showCameraPicker();
    }
}
