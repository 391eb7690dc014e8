/*
 * Lets the user pick a scene and returns a launcher shortcut for it; a static helper also builds a
 * pinned ShortcutInfo. If LockPrefs reports the configuration as locked, onCreate shows
 * err_lockedconf and finishes. Otherwise each connector or IHMain refresh from the base activity
 * rebuilds the scene picker. A pick sets RESULT_OK with the intent from createShortcut, which
 * opens ExecuteShortcutActivity with TYPE set to LAUNCH_SCENE and the scene's unique id in
 * SCENE_ID; createPinnedShortcut uses the same target.
 */
package com.galnono.common.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.galnono.common.IHUtils;
import com.galnono.common.LockPrefs;
import com.galnono.common.ResourceIds;
import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.connectors.ConnectorErrors;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.IHDevice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CreateSceneShortcutActivity extends ShortcutBaseActivity {
    /**
     * Counts an added shortcut in analytics on every call; the label is the scene name, and the
     * icon is the scene shortcut icon.
     */
    public static Intent createShortcut(Context context, DevScene scene) {
        AnalyticsTracker.getInstance().trackAddShortcut();

        Intent shortcutIntent;

        shortcutIntent = new Intent(context, ExecuteShortcutActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcutIntent.putExtra("TYPE", "LAUNCH_SCENE");
        shortcutIntent.putExtra("SCENE_ID", scene.getUniqueId());

        Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(context, ResourceIds.DrawableRes.ic_scene_shortcut);

        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, scene.getName());
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

        return intent;
    }

    /**
     * Keeps the last dialog built, so a later refresh can dismiss it before showing a new one.
     */
    private AlertDialog mScenePicker;

    private void showScenePicker() {
        // The list is iterated while holding its own monitor. A null list yields no scenes and the
        // error dialog.
        List<IHDevice> devices = mIHm.getDevices();
        final List<DevScene> scenes = new ArrayList<DevScene>();

        if(devices != null) {
            synchronized (devices) {
                Iterator iter = devices.iterator();
                while (iter.hasNext()) {
                    IHDevice dev = (IHDevice) iter.next();
                    // Selection relies on getType() == IHDevice.DEVTYPE_SCENE alone. The cast assumes every device of
                    // that type is a DevScene, otherwise it throws ClassCastException.
                    if (dev.getType() == IHDevice.DEVTYPE_SCENE) {
                        scenes.add((DevScene) dev);
                    }
                }
            }
        }
        
        // Names are copied in list order, so the index the dialog passes as which matches
        // scenes.get(which).
        String list[] = new String[scenes.size()];
        int i = 0;
        Iterator iter = scenes.iterator();
        while (iter.hasNext()) {
            DevScene dev = (DevScene)iter.next();
            list[i] = dev.getName();
            i++;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // With no scenes the dialog shows the no-scene message and only a close button, which
        // finishes the activity without setting a result.
        if(list.length > 0)
            builder
                .setTitle(ResourceIds.StringIds.menu_choosescene)
                .setItems(list, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = createShortcut(CreateSceneShortcutActivity.this, scenes.get(which));
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                })
                .setNeutralButton(ResourceIds.StringIds.menu_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        CreateSceneShortcutActivity.this.finish();
                    }
                });
        else
            builder
                .setTitle(ResourceIds.StringIds.error)
                .setIcon(ResourceIds.DrawableRes.ic_block_black_48dp)
                .setMessage(ResourceIds.StringIds.msg_noscenefound)
                .setNeutralButton(ResourceIds.StringIds.menu_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        CreateSceneShortcutActivity.this.finish();
                    }
                });

        if (mScenePicker != null && mScenePicker.isShowing()) {
            mScenePicker.dismiss();
        }
        AlertDialog d = builder.create();
        mScenePicker = d;
        // A show failure logs a message and finishes the activity; the camera picker, by contrast,
        // only logs.
        try {
            d.show();
        } catch (Exception e) {
            IHUtils.logErrorMessage("IH_CreateSceneShortcutActivity", "Error showing scene selection. Aborting");
            finish();
        }
    }

    /**
     * Marked for API 25 and later, where ShortcutInfo exists, so callers must check the version
     * first. The scene's unique id is also the shortcut id, so two calls for the same scene yield
     * the same id. The ShortcutInfo is only returned, not published, but the analytics count is
     * recorded on every call.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    public static ShortcutInfo createPinnedShortcut(Context context, DevScene scene) {
        AnalyticsTracker.getInstance().trackAddShortcut();

        Intent intent = new Intent(context, ExecuteShortcutActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra("TYPE", "LAUNCH_SCENE");
        intent.putExtra("SCENE_ID", scene.getUniqueId());

        return new ShortcutInfo.Builder(context, scene.getUniqueId())
                .setShortLabel(scene.getName())
                .setLongLabel(scene.getName())
                .setIcon(Icon.createWithResource(context, ResourceIds.DrawableRes.ic_scene_shortcut))
                .setIntent(intent)
                .build();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // On a locked configuration the toast and finish close the screen, and no shortcut result
        // is set.
        super.onCreate(savedInstanceState);

        // Check for locked config
        if(LockPrefs.isConfigLocked(this)) {
            Toast.makeText(this, ResourceIds.StringIds.err_lockedconf, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onRefreshConnectors(ConnectorErrors errors) {
        IHUtils.logDebug("IH_CreateSceneShortcutActivity", "onRefreshConnectors()");
        super.onRefreshConnectors(errors);

        // Both refresh callbacks rebuild the picker each time they fire; a new one replaces any
        // picker already shown.
        showScenePicker();
    }

    @Override
    public void onRefreshIHMain(ConnectorErrors errors) {
        IHUtils.logDebug("IH_CreateSceneShortcutActivity", "onRefreshIHMain()");
        super.onRefreshIHMain(errors);

        showScenePicker();
    }
}
