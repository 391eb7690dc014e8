/*
 * Puts a dashboard button on screen that opens an installed Android app chosen by the user.
 * configure() gets the launcher entries from getInstalledApps, sorts them by label through PInfo
 * and shows them with icons in a picker dialog. Choosing one writes the app label and package name
 * into mParams and calls saveAndReloadDashDefs. setupWidget reads those two params back, resolves
 * the package's launch intent into launchApp and passes the package to kioskAddWhitelist. If all
 * of that succeeds outside demo mode, it wires a click that starts the app after
 * askConfirmationIfNeeded; the default icon and label then come from the chosen app.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.IconItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Widget: Launch Android Application.
 */
public class WidgetGenLaunchAppDash extends IHDashGenericWidget implements ICustomizableActionText, ICustomizableIcon,
                                                                           IWidgetConfigurable {
    private static final String TAG = "IH_WidgetGenLaunchAppDash";

    /**
     * Keys under which the chosen app's label and package are kept in mParams; configure writes
     * both and setupWidget needs both before it does anything with them.
     */
    private static final String PARAM_APPNAME = "appname";
    private static final String PARAM_APPPKG = "apppkg";

    public static int WIDGET_LAYOUTRESOURCE = R.layout.widget_gen_launchapp_dash;
    public static int WIDGET_DESCRIPTION = R.string.widget_gen_launchapp_dash_desc;

    /**
     * State local variables.
     */
    private String mAppName = null;

    /**
     * Param local variables.
     */
    private String mAppPkg = null;

    /**
     * The application that will be launched.
     */
    private Intent launchApp = null;

    /**
     * Constructor.
     * @param context Context
     */
    public WidgetGenLaunchAppDash(Context context) {
        this(context, null);
    }

    public WidgetGenLaunchAppDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Collects one PInfo for each activity that answers ACTION_MAIN with CATEGORY_LAUNCHER, the
     * entries a home screen lists. A package with several launcher activities therefore appears
     * several times, and every entry needs the widget's activity to reach the package manager.
     */
    private ArrayList<PInfo> getInstalledApps() {
        final ArrayList<PInfo> res = new ArrayList<>();
        final Intent main = new Intent(Intent.ACTION_MAIN, null);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        for (final ResolveInfo p : activity.getPackageManager().queryIntentActivities(main, 0)) {
            final PInfo newInfo = new PInfo();
            newInfo.info = p;
            res.add(newInfo);
        }
        return res;
    }

    @Override
    public void changeActionText(String pText) {
        // The null checks mean a missing label view or a null text leaves the current label as it
        // is.
        TextView valView = (TextView)findViewById(R.id.goto_text);
        if ((valView != null) && (pText != null)) {
            valView.setText(pText);
        }
    }

    @Override
    public void changeActionTextDefault() {
        // mAppName stays null until setupWidget has read both params, and changeActionText then
        // makes no change.
        changeActionText(mAppName);
    }

    @Override
    public void changeIconDefault() {
        try {
            ImageView valView = (ImageView)findViewById(R.id.icon);
            // With a resolved launch intent the icon is read from the package manager for that
            // intent; otherwise the theme's generic launch-app dashboard icon is used.
            if ((valView != null) && (activity != null) && (launchApp != null)) {
                valView.setImageDrawable(activity.getPackageManager().getActivityIcon(launchApp));
            } else {
                valView.setImageResource(IHMain.dashIcon(mIHm.mCurIcons.GEN_LAUNCHAPP.dash, 0));
            }
        } catch (PackageManager.NameNotFoundException err) {
            IHUtils.logError(TAG, "App not found", err);
        }
    }

    @Override
    public void changeIcons(int pIcon) {
        // Returns early when iconUnChanged reports the requested icon, so the same image is not
        // loaded again.
        if (iconUnChanged(pIcon)) {
            return;
        }
        final ImageView valView = (ImageView)findViewById(R.id.icon);
        if (valView != null) {
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(pIcon, 0)).noFade().into(valView);
        }
    }

    @Override
    public void changeIcons(Uri pIcon, int pIconRes) {
        if (iconUnChanged(pIcon, pIconRes)) {
            return;
        }
        final ImageView valView = (ImageView)findViewById(R.id.icon);
        // Only a URI icon is loaded here; a nonzero pIconRes makes this call load nothing.
        if ((valView != null) && (pIconRes == 0)) {
            mIHm.getDashIconsPicassoDownloader().load(pIcon).noFade().into(valView);
        }
    }

    @Override
    public void configure() {
        /* Create popup with application list. */
        final ArrayList<PInfo> apps = getInstalledApps();
        // Sorting first makes filterStr and apps share one order, so an adapter position picks the
        // same app in both lists, both in getView and in the click handler below.
        Collections.sort(apps);
        // This label array backs the ArrayAdapter, and its length sets the number of rows.
        final String filterStr[] = new String[apps.size()];
        int i = 0;
        for (PInfo appI: apps) {
            filterStr[i] = appI.getName();
            i++;
        }
        final ListAdapter listAdapter = new ArrayAdapter<String>(
                activity,
                R.layout.dep_selectlist,
                android.R.id.text1,
                filterStr) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view;

                // A recycled row is reused as it is; a new row is inflated by ArrayAdapter from
                // dep_selectlist, which has to hold both text1 and icon views.
                if (convertView == null) {
                    view = super.getView(position, convertView, parent);
                } else {
                    view = convertView;
                }

                TextView textView = (TextView)view.findViewById(android.R.id.text1);
                ImageView iconView = (ImageView)view.findViewById(android.R.id.icon);

                // Label and icon are set per row from apps by position. Icons are loaded on every
                // bind. Any failure, such as a layout without an icon view, is logged and the row
                // is returned without an icon.
                try {
                    textView.setText(apps.get(position).getName());
                    iconView.setImageDrawable(apps.get(position).getIcon());
                } catch (Exception e) {
                    e.printStackTrace();
                    IHUtils.logWarnWithError(TAG, "Error while displaying app view", e);
                }

                return view;
            }
        };

        final AlertDialog.Builder dlg;
        dlg = new AlertDialog.Builder(activity);

        dlg.setTitle(R.string.menu_chooseapp)
            .setIcon(R.drawable.ic_folder_black_48dp)
            .setAdapter(listAdapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // item is the row position, which indexes apps directly because the adapter
                    // was built from the same sorted list.
                    mParams.put(PARAM_APPNAME, apps.get(item).getName());
                    mParams.put(PARAM_APPPKG, apps.get(item).getPackage());
                    saveAndReloadDashDefs();
                    dialog.dismiss();
                }
            })
            .setNeutralButton(R.string.menu_close,
               new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        dlg.create().show();
    }

    @Override
    public List<DialogItem> getConfigurationMenuItems() {
        final List<DialogItem> lst = super.getConfigurationMenuItems();
        // Adds a choose-app entry to the base configuration menu that opens the same picker as
        // configure(); returning true marks the click as handled.
        lst.add(new IconItem() {
            @Override
            public int getIconResource() {
                return R.drawable.ic_folder_black_48dp;
            }

            @Override
            public String getName(Context context) {
                return context.getString(R.string.menu_chooseapp);
            }

            @Override
            public boolean onClick(IHDevActivity currentActivity, View widgetView) {
                // Popup application list.
                configure();
                return true;
            }
        });
        return lst;
    }

    @Override
    public boolean isActionWidget() {
        return true;
    }

    @Override
    public void setupWidget() {
        super.setupWidget();
        // Both params must be set. Before the first choice, neither is, so launchApp stays null
        // and the widget gets no click action.
        if ((mParams.get(PARAM_APPNAME) != null) && (mParams.get(PARAM_APPPKG) != null)) {
            mAppName = mParams.get(PARAM_APPNAME);
            mAppPkg = mParams.get(PARAM_APPPKG);
            // getLaunchIntentForPackage gives null when the package is not installed or has no
            // launch activity, which also skips the click wiring below.
            launchApp = activity.getPackageManager().getLaunchIntentForPackage(mAppPkg);
            mIHm.kioskAddWhitelist(mAppPkg);
        }
        final TextView valView = (TextView)findViewById(R.id.goto_text);
        final ImageView cImage = (ImageView)findViewById(R.id.icon);
        // In demo mode, or without the views or an intent, the layout's defaults stay and a click
        // does nothing.
        if (!this.isDemoMode() && (valView != null) && (cImage != null) && (launchApp != null)) {
            try {
                valView.setText(mAppName);
                updateUIElements();

                setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        askConfirmationIfNeeded(new IDashAction() {
                            @Override
                            public void performAction() {
                                // Tracking runs only after the user confirms, right before the app
                                // is started.
                                trackWidgetAction();
                                try {
                                    activity.startActivity(launchApp);
                                } catch (Exception e) {
                                    IHUtils.logError(TAG, "Could not start third party activity", e);
                                    Toast.makeText(activity, R.string.error_launchthirdapp, Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void cancelAction() {
                            }
                        });
                    }
                });
            } catch (Exception err) {
                IHUtils.logError(TAG, "App not found", err);
            }
            // A saved "action-text" param overrides the app label set above.
            if (mParams.get("action-text") != null) {
                changeActionText(mParams.get("action-text"));
            }
        }
    }

    @Override
    public void updateWidget() { }

    /**
     * Description of application properties.
     */
    class PInfo implements Comparable<Object> {
        private ResolveInfo info = null;

        @Override
        public int compareTo(Object arg0) {
            final PInfo a = (PInfo)arg0;
            // The cast expects another PInfo. Ignoring case sorts "alpha" before "Beta", where a
            // plain compare would put "Beta" first.
            return getName().compareToIgnoreCase(a.getName());
        }

        public Drawable getIcon() {
            if (info != null) {
                return info.loadIcon(activity.getPackageManager());
            } else {
                return null;
            }
        }

        public String getName() {
            if (info != null) {
                // Each call loads the label again, so sorting loads two labels per comparison.
                return info.loadLabel(activity.getPackageManager()).toString();
            } else {
                return "";
            }
        }

        public String getPackage() {
            if (info != null) {
                return info.activityInfo.packageName;
            } else {
                return "";
            }
        }
    }
}
