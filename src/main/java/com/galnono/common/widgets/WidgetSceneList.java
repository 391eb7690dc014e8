/*
 * List row for a scene device: a name label, an icon, a launch button, and extra configuration
 * menu entries for NFC tags and app shortcuts. setupWidget needs mDevice already set; it fills in
 * the name, refreshes the UI through updateWidget, then wires the button. Pressing the button
 * shows a yes/no dialog when the connector's IHMain confirm flag is on, otherwise it launches at
 * once; either way launchSceneFromUI runs through ActionAsyncTask and a toast follows.
 * getConfigurationMenuItems extends the parent's list with an NFC item when LockPrefs.lockChecked
 * is set and an add-shortcut item in all cases. A remove-shortcut item is added only on API 25 and
 * up.
 */
package com.galnono.common.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.galnono.common.IHUtils;
import com.galnono.common.LockPrefs;
import com.galnono.common.NfcWriteActivity;
import com.galnono.common.ResourceIds;
import com.galnono.common.activities.CreateSceneShortcutActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.ActionAsyncTask;
import com.galnono.common.common.Action;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevScene;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.IconItem;

import java.util.Arrays;
import java.util.List;

public class WidgetSceneList extends IHWidget {

    private static final String TAG = "IH_WidgetSceneList";

    public WidgetSceneList(Context context) {
        super(context);
    }

    public WidgetSceneList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void changeIcons(int newIconIdx) {
        ImageView iv = (ImageView)findViewById(ResourceIds.ViewIds.device_icon);
        // Uses the list-sized variant of the icon index, unlike the dashboard widget.
        iv.setImageResource(IHMain.listIcon(newIconIdx, 0));
    }

    @Override
    public void changeIcons(Bitmap icon, int h) {
        // Only h equal to 0 updates the image; other values are ignored.
        if (h == 0) {
            ImageView iv = (ImageView)findViewById(ResourceIds.ViewIds.device_icon);
            iv.setImageBitmap(icon);
        }
    }

    @Override
    public void changeIcons(String url) {
        ImageView iv = (ImageView)findViewById(ResourceIds.ViewIds.device_icon);
        // Width 0 with a fixed height lets Picasso scale the image to computeHeight() while
        // keeping its aspect ratio.
        Picasso.with(getContext()).load(url)
                .resize(0, computeHeight())
                .into(iv);
    }

    @Override
    public List<DialogItem> getConfigurationMenuItems() {
        List<DialogItem> items = super.getConfigurationMenuItems();

        // The NFC tag entry appears only while LockPrefs.lockChecked is true.
        if (LockPrefs.lockChecked) {
            items.add(new IconItem() {
                @Override
                public String getName(Context c) {
                    return c.getString(ResourceIds.StringIds.nfc_configuretag);
                }

                @Override
                public int getIconResource() {
                    return ResourceIds.DrawableRes.ic_nfc_black_48dp;
                }

                @Override
                public boolean onClick(IHDevActivity activity, View item) {
                    // Start NFC Write activity here
                    Intent nfcWriteIntent = new Intent(activity, NfcWriteActivity.class);
                    // NfcWriteActivity receives the action type 1 and the scene's unique id as
                    // extras.
                    nfcWriteIntent.putExtra("actiontype", 1);
                    nfcWriteIntent.putExtra("actionuid", WidgetSceneList.this.mDevice.getUniqueId());
                    activity.startActivity(nfcWriteIntent);
                    return true;
                }
            });
        }

        items.add(new IconItem() {
            @Override
            public String getName(Context c) {
                return c.getString(ResourceIds.StringIds.menu_addshortcut);
            }

            @Override
            public int getIconResource() {
                return ResourceIds.DrawableRes.ic_get_app_black_48dp;
            }

            @Override
            public boolean onClick(IHDevActivity activity, View item) {
                // ShortcutManager exists from API 25, so newer devices get a dynamic shortcut and
                // older ones fall back to the launcher broadcast below.
                if (Build.VERSION.SDK_INT >= 25) {
                    ShortcutInfo shortcut = CreateSceneShortcutActivity.createPinnedShortcut(activity, (DevScene)WidgetSceneList.this.mDevice);
                    if (shortcut != null) {
                        try {
                            ShortcutManager shortcutManager = activity.getSystemService(ShortcutManager.class);
                            // Copies the current dynamic shortcuts into a mutable list, appends
                            // the new one, and submits the whole list.
                            List<ShortcutInfo> dynShortcuts = new java.util.ArrayList<ShortcutInfo>(shortcutManager.getDynamicShortcuts());
                            dynShortcuts.add(shortcut);
                            shortcutManager.addDynamicShortcuts(dynShortcuts);

                            Resources resources = WidgetSceneList.this.getResources();
                            String successMsg = String.format(resources.getString(ResourceIds.StringIds.add_shortcut), WidgetSceneList.this.mDevice.getName());
                            Toast.makeText(WidgetSceneList.this.getContext(), successMsg, Toast.LENGTH_SHORT).show();
                        } catch (Exception exp) {
                            Toast.makeText(WidgetSceneList.this.getContext(), "Can't add shortcut", Toast.LENGTH_SHORT).show();
                            return false;
                        }
                    }
                } else {
                    // Older launchers receive the INSTALL_SHORTCUT broadcast; a null intent sends
                    // nothing, yet the item still returns true.
                    Intent shortcut = CreateSceneShortcutActivity.createShortcut(activity, (DevScene) WidgetSceneList.this.mDevice);
                    if (shortcut != null) {
                        shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                        activity.getApplicationContext().sendBroadcast(shortcut);
                    }
                }
                return true;
            }
        });

        IconItem removeShortcutItem = new IconItem() {
            @Override
            public String getName(Context c) {
                return c.getString(ResourceIds.StringIds.menu_removeshortcut);
            }

            @Override
            public int getIconResource() {
                return ResourceIds.DrawableRes.ic_get_app_black_48dp;
            }

            @Override
            @SuppressLint({"NewApi"})
            public boolean onClick(IHDevActivity activity, View item) {
                if (Build.VERSION.SDK_INT >= 25) {
                    try {
                        ShortcutManager shortcutManager = activity.getSystemService(ShortcutManager.class);
                        List<ShortcutInfo> dynShortcuts = shortcutManager.getDynamicShortcuts();
                        String devUniqueId = WidgetSceneList.this.mDevice.getUniqueId();
                        for (ShortcutInfo sci : dynShortcuts) {
                            // Only a dynamic shortcut whose id equals the device's unique id is
                            // removed, and the loop returns after the first match.
                            if (sci.getId().equals(devUniqueId)) {
                                shortcutManager.removeDynamicShortcuts(Arrays.asList(new String[] { sci.getId() }));

                                Resources res = WidgetSceneList.this.getResources();
                                String successMsg = String.format(res.getString(ResourceIds.StringIds.remove_shortcut), WidgetSceneList.this.mDevice.getName());
                                Toast.makeText(WidgetSceneList.this.getContext(), successMsg, Toast.LENGTH_SHORT).show();

                                return true;
                            }
                        }

                        // When no shortcut matches, a notice is shown and false is returned.
                        Toast.makeText(WidgetSceneList.this.getContext(), WidgetSceneList.this.getContext().getResources().getText(ResourceIds.StringIds.no_shortcut), Toast.LENGTH_SHORT).show();
                        return false;
                    } catch (Exception exp) {
                        return false;
                    }
                }
                // Reached only below API 25, where this item is never added to the menu.
                return false;
            }
        };
        if (Build.VERSION.SDK_INT >= 25) {
            items.add(removeShortcutItem);
        }

        return items;
    }

    @Override
    protected int getDefaultIconIdx() {
        // Default icon index for list rows, taken from the current icon set's scene entry.
        return mIHm.mCurIcons.DEV_SCENE.list;
    }

    @Override
    public void setupWidget() {
        TextView devName = (TextView)findViewById(ResourceIds.ViewIds.device_name);
        // Dereferences mDevice directly, so the device must be bound before setupWidget runs.
        devName.setText(mDevice.getName());

        updateWidget();

        Button b = (Button)findViewById(ResourceIds.ViewIds.launchButton);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DevScene ds = (DevScene)mDevice;
                // Reads the confirm flag through the device's connector, unlike the dashboard
                // widget, which reads it from the application.
                if (mDevice.getConnector().getIHMain().mConfirmScene) {
                    Context c = WidgetSceneList.this.getContext();
                    // The dialog is attached to the IHMain's detailed activity rather than the
                    // view context.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mDevice.getConnector().getIHMain().mDetailedHAActivity);
                    builder.setMessage(c.getString(ResourceIds.StringIds.msg_confirmscene_message, new Object[]{ds.getName()})).setCancelable(false).setIcon(ResourceIds.DrawableRes.ic_help_outline_black_48dp).setTitle(c.getString(ResourceIds.StringIds.msg_confirmscene_title)).setPositiveButton(c.getString(android.R.string.yes), new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which) {
                            // A failure to dismiss the dialog is logged, and the scene launch
                            // still goes ahead.
                            try {
                                dialog.cancel();
                            } catch (Exception e) {
                                IHUtils.logWarnWithError(TAG, "Could not dismiss dialog", e);
                            }
                            ActionAsyncTask.launchAction(new Action(){
                                @Override
                                public boolean runTask() {
                                    return ds.launchSceneFromUI();
                                }
                            });
                            Toast.makeText(WidgetSceneList.this.getContext(), WidgetSceneList.this.getContext().getString(ResourceIds.StringIds.toast_scene, new Object[]{mDevice.getName()}), Toast.LENGTH_SHORT).show();
                        }
                    }).setNegativeButton(c.getString(android.R.string.no), new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.create().show();
                } else {
                    // With confirmation off, the launch is queued and the toast shown immediately,
                    // without waiting for the result.
                    ActionAsyncTask.launchAction(new Action() {
                        @Override
                        public boolean runTask() {
                            return ds.launchSceneFromUI();
                        }
                    });
                    Toast.makeText(WidgetSceneList.this.getContext(), WidgetSceneList.this.getContext().getString(ResourceIds.StringIds.toast_scene, new Object[]{mDevice.getName()}), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void updateWidget() {
        // Only refreshes the UI elements; it does not call the parent's updateWidget.
        updateUIElements();
    }
}
