package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnono.common.CustomAction;
import com.galnono.common.DetailedHAActivity;
import com.galnono.common.IHUtils;
import com.galnono.common.LockPrefs;
import com.galnono.common.ResourceIds;
import com.galnono.common.VoiceRecoManager;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.conf.IconChooserDialog;
import com.galnono.common.conf.icons.DefaultIconsTable;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.devices.IVoiceControllable;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.DialogItemAdapter;
import com.galnono.common.menu.IconItem;
import com.galnono.common.menu.IconMultiChoiceItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Base view for one device. It observes that device, and any change notification from it redraws
 * the widget through mUpdateHandler. Subclasses supply the icon changes and the default icon
 * index.
 */
public abstract class IHWidget extends LinearLayout implements IBaseWidget, ICustomDetailsHandler, Observer {

    private static final String TAG = "IH_IHWidget";

    // Reference to the current context
    protected IHMain mIHm;

    // Reference to the device
    protected IHDevice mDevice;

    // Custom icon
    protected int custIcon = -1;

    /**
     * Receives the messages that update() posts for every device notification.
     */
    UpdateHandler mUpdateHandler = new UpdateHandler(this);

    public IHWidget(Context context) {
        super(context);
        // The application context must be an GalnoNoApplication, or this cast throws
        // ClassCastException.
        mIHm = ((GalnoNoApplication) getContext().getApplicationContext()).getIhMain();
    }

    /**
     * Same precondition on the application context as the other constructor.
     */
    public IHWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIHm = ((GalnoNoApplication) getContext().getApplicationContext()).getIhMain();
    }

    /**
     * The message content is ignored; any message triggers a full updateWidget().
     */
    protected void handleMessage(android.os.Message msg) {
        updateWidget();
    }

    /**
     * Show the device name in italics while the device status is unknown
     */
    protected void handleUnknownStatus() {
        // If item status is unknown
        TextView tv = (TextView) findViewById(ResourceIds.ViewIds.device_name);
        if (tv != null) {
            // Italics need both an unknown status and the device asking for status on the UI. The
            // else branch restores normal style once the status becomes known.
            if (mDevice.isStatusUnknown() && mDevice.isSetStatusOnUI()) {
                tv.setTypeface(null, Typeface.ITALIC);
            } else {
                tv.setTypeface(null, Typeface.NORMAL);
            }
        }

    }

    /**
     * Called whenever the widget's representation needs to be updated.
     */
    @Override
    public void updateWidget() {
        if (mDevice != null) {
            // Handle battery level
            int batLvl = mDevice.getBatteryLevel();
            // -1 means the device reports no battery level, and the indicator is left untouched.
            // Otherwise the layout is expected to contain a battery_level view.
            if (batLvl != -1) {
                ImageView iv = (ImageView) findViewById(ResourceIds.ViewIds.battery_level);
                iv.setVisibility(VISIBLE);
                // Ranges map as 25 or below to 1, 26-50 to 2, 51-75 to 3 and 76 or more to 4.
                if (batLvl <= 25) {
                    iv.setImageResource(ResourceIds.DrawableRes.battery_1_vertical_32);
                } else if (batLvl <= 50 && batLvl > 25) {
                    iv.setImageResource(ResourceIds.DrawableRes.battery_2_vertical_32);
                } else if (batLvl <= 75 && batLvl > 50) {
                    iv.setImageResource(ResourceIds.DrawableRes.battery_3_vertical_32);
                } else if (batLvl > 75) {
                    iv.setImageResource(ResourceIds.DrawableRes.battery_4_vertical_32);
                }
            }

        }
    }

    /**
     * Called when the device is set, before the UI elements are updated.
     */
    @Override
    public void setupWidget() {

    }

    /**
     * This also stores the value read into custIcon, so the call has a side effect. mDevice must
     * be set. The key is the unique id plus "_CUSTICON", and -1 means no icon was chosen.
     */
    protected boolean hasCustomIcon() {
        custIcon = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt(mDevice.getUniqueId()
                + "_CUSTICON", -1);
        return custIcon != -1;
    }

    /**
     * The key is the unique id plus "_INVERTICON"; it is false when never stored. mDevice must be
     * set.
     */
    protected boolean hasInvertedIcon() {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(mDevice.getUniqueId()
                + "_INVERTICON", false);
    }

    // ==========================================================================
    // = Icons update
    // ==========================================================================
    protected int curIconIdx() {
        // The state index passed to IHMain.listIcon for table icons; subclasses with several
        // states override it.
        return 0;
    }

    /**
     * Change the current icons of the widget.
     *
     * @param bmp   Bitmap icon
     * @param state Index of the icon state to change
     */
    public abstract void changeIcons(Bitmap bmp, int state);

    /**
     * Change the current icons of the widget.
     *
     * @param idx Index of the icon to show
     */
    public abstract void changeIcons(int idx);

    /**
     * Change the current icons of the widget.
     *
     * @param url URL of the icon to show
     */
    public abstract void changeIcons(String url);

    /**
     * Retrieve the icon's index that must be used if no default icon was specified for
     * a device.
     */
    protected abstract int getDefaultIconIdx();

    /**
     * Measure the widget without constraints and return its height.
     */
    protected int computeHeight() {
        // Measuring with UNSPECIFIED on both axes gives the widget's natural height, which then
        // sizes the icon.
        this.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return this.getMeasuredHeight();
    }

    /**
     * Call whenever the icon of the UI elements need to be updated.
     */
    protected void updateUIElements() {
        // Update icons to match widget's height
        int widgetHeight = computeHeight();
        ImageView img = (ImageView) findViewById(ResourceIds.ViewIds.device_icon);
        // The icon is resized only when the height is known (greater than 0) and differs, so
        // repeated calls do not keep requesting layout. The icon is made square; a height of 96 px
        // gives 96x96.
        if (img != null && widgetHeight > 0 && img.getLayoutParams().height != widgetHeight) {
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            img.getLayoutParams().height = widgetHeight;
            img.getLayoutParams().width = widgetHeight;
            img.requestLayout();
        }
        // No device set
        if (mDevice == null) {
            // The icon resize above runs even without a device; only the icon choice needs one.
            return;
        }
        // Proceed icons changing
        custIcon = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt(mDevice.getUniqueId()
                + "_CUSTICON", -1);
        // -1 means no stored choice and uses the device's defaultIcon param. -2 means custom
        // bitmaps stored per state. Any other value is an icon index for changeIcons(int).
        switch (custIcon) {
            case -1:
                // Use device default icon
                if (mDevice == null || mDevice.getParam("defaultIcon") == null) {
                    custIcon = getDefaultIconIdx();
                    changeIcons(custIcon);
                } else {
                    String url = mDevice.getParam("defaultIcon");
                    // The prefix check is case-sensitive; the full URL is handed to the widget as
                    // is.
                    if (url.startsWith("http://") || url.startsWith("https://")) {
                        changeIcons(url);
                        break;
                    } else {
                        // Try to use default icons table
                        DefaultIconsTable.DefaultIcon di = mIHm.mCurIcons.getDefaultIcon(mDevice.getParam("defaultIcon"));
                        int fetchedIcon = -1;
                        Bitmap bmp = null;
                        int iconSize = IHUtils.getIconSizeForDensity(getContext());
                        if (di != null) {
                            IHUtils.logDebug(TAG, "Default icon " + di.list);
                            // Only a positive list yields an icon. Otherwise bmp stays null and
                            // the icons are left unchanged.
                            if (di.list > 0) {
                                fetchedIcon = IHMain.listIcon(di.list, curIconIdx());
                                bmp = BitmapFactory.decodeResource(getResources(), fetchedIcon);
                            }
                        } else {
                            // Try to use direct image
                            int resId = getContext().getResources()
                                    .getIdentifier(url, "drawable", getContext().getPackageName());
                            // getIdentifier returns 0 when no drawable has that name, so nothing
                            // is fetched.
                            if (resId > 0) {
                                fetchedIcon = resId;
                                bmp = BitmapFactory.decodeResource(getResources(), fetchedIcon);
                            }
                        }

                        // Change icon if something was fetched properly
                        if (bmp != null) {
                            // Fix size
                            Bitmap bmpScaled = Bitmap.createScaledBitmap(bmp, iconSize,
                                    iconSize, false);
                            changeIcons(bmpScaled, 0);
                            changeIcons(bmpScaled, 1);
                            changeIcons(bmpScaled, 2);
                        }
                    }
                }
                break;
            case -2:
                // Custom icon received: one bitmap per state, the first one is used when another is missing
            {
                // If bitmap 0 cannot be loaded, no state is changed at all.
                Bitmap bmp = IHUtils
                        .loadCustomIconBitmap(getContext(), mDevice.getUniqueId(), 0);
                if (bmp != null) {
                    changeIcons(bmp, 0);
                    Bitmap bmpSecond = IHUtils.loadCustomIconBitmap(getContext(), mDevice.getUniqueId(),
                            1);
                    changeIcons(bmpSecond != null ? bmpSecond : bmp, 1);
                    Bitmap bmpThird = IHUtils.loadCustomIconBitmap(getContext(), mDevice.getUniqueId(),
                            2);
                    changeIcons(bmpThird != null ? bmpThird : bmp, 2);
                }
            }
            break;
            default:
                changeIcons(custIcon);
                break;
        }
    }

    /**
     * Return the device mapped by this widget.
     *
     * @return Reference to the HA device.
     */
    public IHDevice getDevice() {
        return mDevice;
    }

    /**
     * Called when the widget is clicked. Does nothing by default.
     *
     * @param me Reference to the device's activity
     */
    public void onItemClick(IHDevActivity me) {
        // No action by default
    }

    /**
     * Return the items to display in the device's root menu.
     */
    public List<DialogItem> getRootMenuItems() {
        // The order is details (when the popup is enabled), configuration (unless locked), then
        // custom actions. mDevice must be set.
        List<DialogItem> items = new ArrayList<DialogItem>();
        // Add details item
        if (mIHm.showDeviceDetailsPopup()) {
            items.add(new IconItem() {

                @Override
                public int getIconResource() {
                    return ResourceIds.DrawableRes.ic_info_outline_black_48dp;
                }

                @Override
                public String getName(Context context) {
                    return context.getString(ResourceIds.StringIds.menu_details);
                }

                @Override
                public boolean onClick(IHDevActivity activity, View view) {
                    // Open device details dialog
                    IHDevice device = mDevice;
                    // The widget itself is passed because it implements ICustomDetailsHandler.
                    DetailsDialog dialog = new DeviceDetailsDialog(activity, IHWidget.this, device);

                    AnalyticsTracker.getInstance().trackDetails(mDevice);

                    dialog.show();
                    return true;
                }
            });
        }
        // Add configuration item
        boolean lockConf = LockPrefs.isConfigLocked(getContext());
        if (!lockConf) {
            items.add(new IconItem() {

                @Override
                public int getIconResource() {
                    return ResourceIds.DrawableRes.ic_settings_black_48dp;
                }

                @Override
                public String getName(Context context) {
                    return context.getString(ResourceIds.StringIds.menu_configuration_right);
                }

                @Override
                public boolean onClick(IHDevActivity activity, View view) {
                    // Retrieve configuration menu items
                    List<DialogItem> menuItems = null;
                    // If building the items fails, the trace is printed, false is returned and no
                    // dialog is shown.
                    try {
                        menuItems = getConfigurationMenuItems();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        return false;
                    }
                    // Display menu
                    DialogItemAdapter adapter = new DialogItemAdapter(view, activity, menuItems);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(ResourceIds.StringIds.menu_configuration)
                            .setAdapter(adapter, adapter);
                    builder.create().show();
                    return true;
                }
            });
        }
        // Add custom action menu items (in a submenu only if there is more than one)
        if (mDevice.hasCustomActions()) {
            // Two or more actions go in a submenu. A single action is added directly to the root
            // menu.
            if (mDevice.getCustomActions().size() > 1) {
                items.add(new IconItem() {
                    @Override
                    public int getIconResource() {
                        return ResourceIds.DrawableRes.ic_code_black_48dp;
                    }

                    @Override
                    public String getName(Context context) {
                        return context.getString(ResourceIds.StringIds.menu_otheractions_right);
                    }

                    @Override
                    public boolean onClick(IHDevActivity activity, View view) {
                        // Retrieve custom actions menu items
                        List<DialogItem> menuItems = null;
                        try {
                            menuItems = getCustomActionsMenuItems();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            return false;
                        }
                        // Display menu
                        DialogItemAdapter adapter = new DialogItemAdapter(view, activity, menuItems);
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(ResourceIds.StringIds.menu_otheractions)
                                .setAdapter(adapter, adapter)
                                .setNeutralButton(ResourceIds.StringIds.menu_close,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                dialog.dismiss();
                                            }
                                        }
                                );
                        builder.create().show();
                        return true;
                    }
                });
            } else {
                items.addAll(getCustomActionsMenuItems());
            }
        }

        return items;
    }

    /**
     * Return the dialog items that corresponds to the items the submenu "configuration" should
     * contain. By default these are a "favorite" entry, a "hide" entry, a "change icon" entry,
     * a "custom name" entry and, for voice controllable devices, a "customize voice" entry.
     * This method can be overloaded in subclasses to return more items, such as widget-specific
     * settings.
     *
     * @return List of dialog entries that can be used with a list adapter
     */
    public List<DialogItem> getConfigurationMenuItems() {
        // Items appear in the order favorite, hide, change icon, custom name, then voice.
        List<DialogItem> items = new ArrayList<DialogItem>();
        // Favorite device
        items.add(new IconMultiChoiceItem() {
            @Override
            public int getIconResource() {
                return ResourceIds.DrawableRes.ic_star_black_48dp;
            }

            @Override
            public boolean isChecked(Context context, View view) {
                return mDevice.isFavorite();
            }

            @Override
            public String getName(Context context) {
                return context.getString(ResourceIds.StringIds.menu_favdevice);
            }

            @Override
            public boolean onClick(IHDevActivity activity, View view) {
                // Add to favorites list
                SharedPreferences shprefs =
                        PreferenceManager.getDefaultSharedPreferences(activity);
                // Favorites are kept as a string list of unique ids under FAV_DEVICES. The device
                // flag, not list membership, decides whether to add or remove. remove() drops one
                // matching entry.
                ArrayList<String> favs =
                        IHUtils.loadStringList(activity, shprefs, "FAV_DEVICES");
                // Test if it was already favorite
                if (mDevice.isFavorite()) {
                    // Remove
                    favs.remove(mDevice.getUniqueId());
                    mDevice.setFavorite(false);
                } else {
                    // Add
                    favs.add(mDevice.getUniqueId());
                    mDevice.setFavorite(true);
                }
                IHUtils.saveStringList(activity, shprefs, "FAV_DEVICES", favs);
                // Actually handle refresh
                activity.notifyDataChanged();
                // Analytics tracking
                AnalyticsTracker.getInstance().trackFavorite(mDevice, mDevice.isFavorite());
                return true;
            }
        });
        // Hide device
        items.add(new IconMultiChoiceItem() {
            @Override
            public int getIconResource() {
                return ResourceIds.DrawableRes.ic_visibility_off_black_48dp;
            }

            @Override
            public boolean isChecked(Context context, View view) {
                return getDevice().isHidden();
            }

            @Override
            public String getName(Context context) {
                return context.getString(ResourceIds.StringIds.menu_hidedevice);
            }

            @Override
            public boolean onClick(IHDevActivity activity, View view) {
                // Add to hidden list
                SharedPreferences shprefs =
                        PreferenceManager.getDefaultSharedPreferences(activity);
                // The hidden list works like favorites, under HIDDEN_DEVICES.
                ArrayList<String> hidden =
                        IHUtils.loadStringList(activity, shprefs, "HIDDEN_DEVICES");
                // Test if it was already hidden
                if (mDevice.isHidden()) {
                    // Un-hide
                    hidden.remove(mDevice.getUniqueId());
                    mDevice.setHidden(false);
                } else {
                    // Hide
                    hidden.add(mDevice.getUniqueId());
                    mDevice.setHidden(true);
                }
                IHUtils.saveStringList(activity, shprefs, "HIDDEN_DEVICES",
                        hidden);
                // Actually handle refresh
                try {
                    activity.notifyDataChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Analytics tracking
                AnalyticsTracker.getInstance().trackHide(mDevice, mDevice.isHidden());
                return true;
            }
        });
        // Change icon
        items.add(new IconItem() {
            @Override
            public int getIconResource() {
                return ResourceIds.DrawableRes.ic_image_black_48dp;
            }

            @Override
            public String getName(Context context) {
                return context.getString(ResourceIds.StringIds.menu_changeicon);
            }

            @Override
            public boolean onClick(IHDevActivity activity, View view) {
                // Open icon selector dialog
                try {
                    // If the activity is not a DetailedHAActivity, the cast throws. That is caught
                    // and logged, and no dialog opens.
                    IconChooserDialog diag = new IconChooserDialog((DetailedHAActivity) activity,
                            IHWidget.this);
                    diag.show();
                } catch (Exception e) {
                    IHUtils.logWarnWithError(TAG, "Could not start IconChooserDialog", e);
                }
                return true;
            }
        });
        // Change name
        items.add(new IconItem() {
            @Override
            public int getIconResource() {
                return ResourceIds.DrawableRes.ic_mode_edit_black_48dp;
            }

            @Override
            public String getName(Context context) {
                return context.getString(ResourceIds.StringIds.menu_setcustomname);
            }

            @Override
            public boolean onClick(IHDevActivity activity, View view) {
                // Open editing dialog
                CustomNameDialog diag = new CustomNameDialog(activity, mDevice);
                diag.show();
                return true;
            }
        });
        // Customize voice
        if (mDevice instanceof IVoiceControllable) {
            // The voice item needs both an IVoiceControllable device and LockPrefs.lockOverride.
            if (LockPrefs.lockOverride) {
                items.add(new IconItem() {
                    @Override
                    public int getIconResource() {
                        return ResourceIds.DrawableRes.ic_mic_black_48dp;
                    }

                    @Override
                    public String getName(Context context) {
                        return context.getString(ResourceIds.StringIds.menu_customizevoice);
                    }

                    @Override
                    public boolean onClick(IHDevActivity activity, View view) {
                        // Open customize voice dialog
                        VoiceRecoManager.showCustomizeVoiceDialog(activity, mDevice);
                        return true;
                    }
                });
            }
        }

        return items;
    }

    /**
     * Builds one menu item per custom action, in the device's order.
     */
    private List<DialogItem> getCustomActionsMenuItems() {
        List<DialogItem> items = new ArrayList<DialogItem>();

        for (final CustomAction action : mDevice.getCustomActions()) {
            items.add(new IconItem() {
                @Override
                public int getIconResource() {
                    return ResourceIds.DrawableRes.ic_code_black_48dp;
                }

                @Override
                public String getName(Context context) {
                    // A null action name falls back to the action's string resource.
                    if (action.getName() != null) {
                        return action.getName();
                    } else {
                        return context.getString(action.getNameResource());
                    }
                }

                @Override
                public boolean onClick(IHDevActivity activity, View view) {
                    mDevice.launchCustomAction(action, activity);
                    return true;
                }
            });
        }

        return items;
    }

    /**
     * Handle potential update messages from the device this widget represents.
     *
     * @see Observer
     */
    @Override
    public void update(Observable observable, Object data) {
        // Send message to handler for action handling in the UI thread
        Message msg = new Message();
        // The Observable and data are ignored. Each notification posts a new empty message, and
        // each one leads to a full updateWidget().
        mUpdateHandler.sendMessage(msg);
    }

    @Override
    public LinkedHashMap<String, String> getCustomDetails() {
        // mDevice must be set before details are requested.
        return mDevice.getCustomDetails();
    }

    /**
     * Set the device this widget must map. Used to set up internal references and register the
     * widget as an observer.
     *
     * @param mDevice Reference to the device.
     */
    public void setDevice(IHDevice mDevice) {
        // A null device throws at addObserver. The order matters: this widget observes first,
        // setupWidget() runs before the UI update as its contract states, and icons are chosen
        // last.
        this.mDevice = mDevice;
        this.mDevice.addObserver(this);
        setupWidget();
        updateUIElements();
    }
}
