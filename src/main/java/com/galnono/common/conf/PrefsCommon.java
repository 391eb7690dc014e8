/*
 * Wires the app's settings screens built on the android.preference framework. It fills categories
 * with one entry per configured connector, attaches listeners to individual settings and builds
 * pick lists for groups, devices and dashboards from the live model held by IHMain. Every method
 * is static and the class keeps no mutable state. Data lives in the default SharedPreferences, a
 * separate "DASH" preferences file and the IHMain instance reached through the application
 * context. The init and setup methods look items up by key and cast them to concrete preference
 * types, so the matching preference XML must already be inflated. Every change listener returns
 * true, so the framework stores each new value.
 */
package com.galnono.common.conf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.common.AccountPicker;
import com.galnono.common.IHUtils;
import com.galnono.common.LockPrefs;
import com.galnono.common.ResourceIds;
import com.galnono.common.ResourceIds.ArrayIds;
import com.galnono.common.ResourceIds.DrawableRes;
import com.galnono.common.ResourceIds.LayoutIds;
import com.galnono.common.ResourceIds.StringIds;
import com.galnono.common.activities.AboutActivity2;
import com.galnono.common.activities.UploadConfActivityHAPI;
import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.common.CreateCodeDialog;
import com.galnono.common.common.FingerprintCreateDialog;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.common.LiteLimitDialog;
import com.galnono.common.config.LicenseManager;
import com.galnono.common.connectors.IHConnector;
import com.galnono.common.dashboards.DashStaticDef;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.groups.IHGroup;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Suppresses the deprecation warnings raised by the android.preference classes (Preference,
 * PreferenceManager, PreferenceScreen and the typed preferences) that every method here builds on.
 */
@SuppressWarnings("deprecation")
public class PrefsCommon {

    /**
     * Log tag passed to every IHUtils logging call in this class.
     */
    private static final String TAG = "IH_PrefsCommon";

    /**
     * Request code handed to startActivityForResult when the crash-report entry opens the account
     * picker; the hosting activity's result handling has to match this value to recognise the
     * picked account.
     */
    public static final int PICK_ACCOUNT_REQUEST = 193;

    /**
     * Request code for the runtime WRITE_EXTERNAL_STORAGE request made by the export entry; the
     * grant result goes to the activity's permission callback under this value, not to this class.
     */
    public static final int PERMISSION_STORAGE_REQUEST = 5215;
    /**
     * Result codes for adding a connector; addConnectorToPrefs returns only ADDCONN_OK or
     * ADDCONN_DUPLICATE.
     */
    public static final int ADDCONN_OK = 0;
    public static final int ADDCONN_DUPLICATE = 1;
    public static final int ADDCONN_LIMIT = 2;

    /**
     * Registers a connector id in the comma-separated "pref_connectors" list of the default
     * preferences, then reloads the connectors. The id is compared to each stored entry by exact
     * string match. With "a,b" stored, adding "b" returns ADDCONN_DUPLICATE and adding "c" stores
     * "a,b,c". A null id skips the scan. A null, empty or simulated id returns ADDCONN_OK without
     * writing, tracking analytics or reloading.
     */
    public static int addConnectorToPrefs(Context ctx, String connId, boolean simulated) {
        boolean duplicateFound = false;
        SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(ctx);
        if (connId != null) {
            String prefConnectors = settings.getString("pref_connectors", "");
            for (String conn : prefConnectors.split(",")) {
                if (conn.equals(connId)) {
                    duplicateFound = true;
                    break;
                }
            }
        }
        // The duplicate check runs before the simulated test, so a simulated id that is already in
        // the list still reports ADDCONN_DUPLICATE.
        if (duplicateFound) {
            return PrefsCommon.ADDCONN_DUPLICATE;
        }
        if (connId == null || connId.equals("") || simulated) {
            return PrefsCommon.ADDCONN_OK;
        }

        String prefValue = settings.getString("pref_connectors", "");
        // A comma is inserted only when the list already has entries, so the first id is stored as
        // "c" and not ",c".
        if (!prefValue.equals("")) {
            prefValue = prefValue + ",";
        }
        prefValue = prefValue + connId;

        SharedPreferences.Editor prefedit = settings.edit();
        prefedit.putString("pref_connectors", prefValue);
        // commit() writes synchronously, so the updated list is in storage before the analytics
        // call, the dirty flag and the reload that follow.
        prefedit.commit();
        // The analytics event carries the code that IHUtils.extractConnectorCode derives from the
        // id, not the full id.
        AnalyticsTracker.getInstance().trackConnectorCreation(IHUtils.extractConnectorCode(connId));
        // Marks the preferences as changed, then asks the IHMain held by the application object to
        // reload. The application context must be a GalnoNoApplication, or the cast throws.
        IHMain.setPrefsDirty(true, ctx);
        /* Reload connectors */
        ((GalnoNoApplication) ctx.getApplicationContext()).getIhMain().performIHMainReload();
        return PrefsCommon.ADDCONN_OK;
    }

    /**
     * Appends one clickable Preference for each visible object connector to the
     * "prefs_connectorslist" category and returns how many were added. Each entry opens the
     * connector's own preference fragment. The fragment receives the connector's short name,
     * unique id and instance name as extras under "shortname", "connid" and "name". The method
     * only adds entries, so calling it twice without clearConfiguredConnectors in between lists
     * each connector twice.
     */
    public static int addConfiguredObjectConnectors(android.preference.PreferenceManager pm, final IHMain ihMain, final Context ctx) {
        PreferenceCategory category = (PreferenceCategory) pm.findPreference("prefs_connectorslist");
        int nbConnectors = 0;
        ArrayList<IHConnector> connectors = ihMain.getIHConnectors();
        // Holds the connector list's monitor during the loop. Code that changes the list under the
        // same lock has to wait, so the iteration never sees the list change partway through.
        synchronized (connectors) {
            for (IHConnector ihc: connectors) {
                String connShortName = ihc.getShortName();
                // Invisible connectors are skipped. Only connectors whose short name IHMain
                // classes as object connectors are listed here; data connectors go to the other
                // category.
                if (!ihMain.isConnectorInvisible(connShortName) && ihMain.isObjectConnector(connShortName)) {
                    Preference connPref = new Preference(ctx);
                    connPref.setIntent(null);
                    // The title is the instance name. An inactive connector named Garage gets the
                    // title Garage followed by the text_disabled string in parentheses.
                    connPref.setTitle(ihc.getInstanceName() + (ihc.isActivated() ? "" : " (" + ctx.getString(ResourceIds.StringIds.text_disabled) + ")"));
                    // The icon bitmap is wrapped with the resources of IHMain's context, so the
                    // drawable takes that context's display density.
                    connPref.setIcon(new BitmapDrawable(ihMain.getContext().getResources(), ihc.getIconBitmap()));
                    String connDescription = ihc.getName();
                    // A negative last device count means no count is shown. With 4 devices, the
                    // summary becomes the connector name, then " / 4 ", then the text_devices
                    // string.
                    if (ihc.getLastNbDevices() >= 0) {
                        connDescription += " / " + ihc.getLastNbDevices() + " " + ctx.getString(ResourceIds.StringIds.text_devices);
                    }
                    connPref.setSummary(connDescription);
                    // setFragment makes the framework open this fragment class when the entry is
                    // tapped, and the null intent set above keeps an intent from being launched
                    // instead.
                    connPref.setFragment(ihc.getPrefsFragmentClass().getName());
                    connPref.getExtras().putString("shortname", ihc.getShortName());
                    connPref.getExtras().putString("connid", ihc.getUniqueId());
                    connPref.getExtras().putString("name", ihc.getInstanceName());
                    category.addPreference(connPref);
                    nbConnectors += 1;
                }
            }
        }
        return nbConnectors;
    }

    /**
     * @return the number of data connector in the list
     */
    public static int addConfiguredDataConnectors(android.preference.PreferenceManager pm, final IHMain ihMain, final Context ctx) {
        PreferenceCategory category = (PreferenceCategory) pm.findPreference("prefs_dataconnectorslist");
        int nbConnectors = 0;
        ArrayList<IHConnector> connectors = ihMain.getIHConnectors();
        synchronized (connectors) {
            for (IHConnector ihc: connectors) {
                String connShortName = ihc.getShortName();
                // The filter differs from the object-connector variant only in using
                // isDataConnector.
                if (!ihMain.isConnectorInvisible(connShortName) && ihMain.isDataConnector(connShortName)) {
                    Preference connPref = new Preference(ctx);
                    connPref.setIntent(null);
                    connPref.setTitle(ihc.getInstanceName() + (ihc.isActivated() ? "" : " (" + ctx.getString(ResourceIds.StringIds.text_disabled) + ")"));
                    connPref.setIcon(new BitmapDrawable(ihMain.getContext().getResources(), ihc.getIconBitmap()));
                    String connDescription = ihc.getName();
                    if (ihc.getLastNbDevices() >= 0) {
                        connDescription += " / " + ihc.getLastNbDevices() + " " + ctx.getString(ResourceIds.StringIds.text_devices);
                    }
                    connPref.setSummary(connDescription);
                    connPref.setFragment(ihc.getPrefsFragmentClass().getName());
                    connPref.getExtras().putString("shortname", ihc.getShortName());
                    connPref.getExtras().putString("connid", ihc.getUniqueId());
                    connPref.getExtras().putString("name", ihc.getInstanceName());
                    category.addPreference(connPref);
                    nbConnectors += 1;
                }
            }
        }
        return nbConnectors;
    }

    /**
     * Empties the object-connector category so that addConfiguredObjectConnectors can rebuild it;
     * a screen without that category is left unchanged.
     */
    public static void clearConfiguredConnectors(PreferenceScreen prefSc) {
        PreferenceCategory category = (PreferenceCategory) prefSc.findPreference("prefs_connectorslist");
        if (category != null) {
            category.removeAll();
        }
    }

    /**
     * Data-connector counterpart of clearConfiguredConnectors, keyed on
     * "prefs_dataconnectorslist".
     */
    public static void clearConfiguredDataConnectors(PreferenceScreen prefSc) {
        PreferenceCategory category = (PreferenceCategory) prefSc.findPreference("prefs_dataconnectorslist");
        if (category != null) {
            category.removeAll();
        }
    }

    /**
     * Makes the "prefs_addconnector" entry open a dialog listing the object connector classes that
     * IHMain offers; tapping a row starts that class's setup wizard. The lookup assumes the entry
     * exists on the screen.
     */
    public static void setupAddSystemButton(android.preference.PreferenceManager pm, final Context ctx) {
        final IHMain ihMain = ((GalnoNoApplication) ctx.getApplicationContext()).getIhMain();
        Preference addConnectorPref = pm.findPreference("prefs_addconnector");
        final LinkedList<Class> connectorClasses = ihMain.getObjectConnectorsToDisplay();
        addConnectorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The adapter's item array is built from connectorClasses in the same order, so
                // one row position indexes both the array and the list.
                ArrayAdapter<Object> arrayAdapter = new ArrayAdapter<Object>(ctx, LayoutIds.system_selectlist, android.R.id.text1, connectorClasses.toArray()) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // Each row is filled from public static fields read by reflection:
                        // CONN_NAME gives the title, and CONN_DESCRIPTION and CONN_ICON give
                        // resource ids. If a lookup fails, the error is logged, fields read before
                        // the failure keep their values and the rest keep the defaults: an empty
                        // name and id 0.
                        Class connClass = connectorClasses.get(position);
                        int connIcon = 0;
                        int connDescr = 0;
                        String connName = "";
                        try {
                            connName = (String) connClass.getField("CONN_NAME").get(null);
                            connIcon = connClass.getField("CONN_ICON").getInt(null);
                            connDescr = connClass.getField("CONN_DESCRIPTION").getInt(null);
                        } catch (Exception ex) {
                            IHUtils.logError(TAG, "Error getting conn fields", ex);
                        }

                        // super.getView inflates or reuses the system_selectlist row, which must
                        // contain text1, text2 and icon views. Binding errors are caught and
                        // logged, so one bad row does not stop the list from rendering.
                        View view = super.getView(position, convertView, parent);
                        TextView text1 = (TextView) view.findViewById(android.R.id.text1);
                        TextView text2 = (TextView) view.findViewById(android.R.id.text2);
                        ImageView imageView = (ImageView) view.findViewById(android.R.id.icon);
                        try {
                            text1.setText(connName);
                            // connDescr is an int, so this call resolves a string resource rather
                            // than displaying the number.
                            text2.setText(connDescr);
                            imageView.setImageResource(connIcon);
                        } catch (Exception ex) {
                            IHUtils.logError(TAG, "Error reading conn properties", ex);
                        }
                        return view;
                    }
                };
                final AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
                alert.setTitle(StringIds.title_boxtypes);

                alert
                        .setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the tapped row position, matching the same index in
                                // connectorClasses.
                                Class connClass = connectorClasses.get(which);
                                try {
                                    String shortName = (String) connClass.getField("CONN_SHORTNAME").get(null);
                                    // If a connector class has a null CONN_WIZARD, tapping its row
                                    // does nothing. Any reflection failure is logged and also
                                    // starts nothing.
                                    Class wizardClass = (Class) connClass.getField("CONN_WIZARD").get(null);
                                    if (wizardClass != null) {
                                        // prepareAddConnector in IHMain decides whether the wizard
                                        // may open; when it returns false, nothing is started. The
                                        // wizard activity receives the connector's short name
                                        // under "shortname".
                                        if (((GalnoNoApplication) ctx.getApplicationContext()).getIhMain().prepareAddConnector(ctx, connClass)) {
                                            Intent intent = new Intent(ctx, wizardClass);
                                            intent.putExtra("shortname", shortName);
                                            ctx.startActivity(intent);
                                        }
                                    }
                                } catch (Exception ex) {
                                    IHUtils.logError(TAG, "Error starting wizard", ex);
                                }
                            }
                        })
                        .setNegativeButton(StringIds.menu_close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // cancel closes the list without choosing a connector.
                                dialog.cancel();
                            }
                        });

                // The dialog is shown through IHUtils.showDialog rather than the builder's own
                // show().
                IHUtils.showDialog(alert);
                return true;
            }
        });
    }

    /**
     * Works like setupAddSystemButton, but is bound to "prefs_add_data_connector" and lists
     * IHMain's data connector classes under the title_servicetypes heading. Rows and the wizard
     * launch follow the same reflection rules.
     */
    public static void setupAddServiceButton(android.preference.PreferenceManager pm, final Context ctx) {
        final IHMain ihMain = ((GalnoNoApplication) ctx.getApplicationContext()).getIhMain();
        Preference addConnectorPref = pm.findPreference("prefs_add_data_connector");
        final LinkedList<Class> connectorClasses = ihMain.getDataConnectorsToDisplay();
        addConnectorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ArrayAdapter<Object> arrayAdapter = new ArrayAdapter<Object>(ctx, LayoutIds.system_selectlist, android.R.id.text1, connectorClasses.toArray()) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        Class connClass = connectorClasses.get(position);
                        int connIcon = 0;
                        int connDescr = 0;
                        String connName = "";
                        try {
                            connName = (String) connClass.getField("CONN_NAME").get(null);
                            connIcon = connClass.getField("CONN_ICON").getInt(null);
                            connDescr = connClass.getField("CONN_DESCRIPTION").getInt(null);
                        } catch (Exception ex) {
                            IHUtils.logError(TAG, "Error getting conn fields", ex);
                        }

                        View view = super.getView(position, convertView, parent);
                        TextView text1 = (TextView) view.findViewById(android.R.id.text1);
                        TextView text2 = (TextView) view.findViewById(android.R.id.text2);
                        ImageView imageView = (ImageView) view.findViewById(android.R.id.icon);
                        try {
                            text1.setText(connName);
                            text2.setText(connDescr);
                            imageView.setImageResource(connIcon);
                        } catch (Exception ex) {
                            IHUtils.logError(TAG, "Error reading conn properties", ex);
                        }
                        return view;
                    }
                };
                final AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
                alert.setTitle(StringIds.title_servicetypes);

                alert
                        .setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Class connClass = connectorClasses.get(which);
                                try {
                                    String shortName = (String) connClass.getField("CONN_SHORTNAME").get(null);
                                    Class wizardClass = (Class) connClass.getField("CONN_WIZARD").get(null);
                                    if (wizardClass != null) {
                                        if (((GalnoNoApplication)ctx.getApplicationContext()).getIhMain().prepareAddConnector(ctx, connClass)) {
                                            Intent intent = new Intent(ctx, wizardClass);
                                            intent.putExtra("shortname", shortName);
                                            ctx.startActivity(intent);
                                        }
                                    }
                                } catch (Exception ex) {
                                    IHUtils.logError(TAG, "Error starting wizard", ex);
                                }
                            }
                        })
                        .setNegativeButton(StringIds.menu_close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                IHUtils.showDialog(alert);
                return true;
            }
        });
    }

    /**
     * Fills the usage screen: it attaches listeners that mark preferences dirty and builds the
     * first-group and favourite-device pick lists from IHMain's current groups and devices. The
     * arrays are built once here, so groups or devices added later appear only after the screen is
     * initialised again.
     */
    public static void initUsagePrefScreen(android.preference.PreferenceManager pm, final Context ctx, final IHMain ihMain) {
        ListPreference dispOrder = (ListPreference) pm.findPreference("DISPLAY_ORDER");
        // A change to DISPLAY_ORDER only flags the preferences through IHMain.setPrefsDirty; the
        // framework stores the order itself because the listener returns true.
        dispOrder.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                IHMain.setPrefsDirty(true, ctx);
                return true;
            }
        });

        List<IHGroup> lsgroups = ihMain.getGroupsToDisplay();
        // The arrays are one longer than the group list because slot 0 holds a fixed entry. With
        // groups A and B, the labels are the quoted default text, then A and B, and the values are
        // LAST_ONE followed by the two groups' unique ids.
        String[] lgroupnames = new String[lsgroups.size() + 1];
        String[] lgroupuids = new String[lsgroups.size() + 1];
        // The default label is wrapped in double quotes, which sets it apart from real group names
        // in the list.
        lgroupnames[0] = "\"" + ctx.getString(StringIds.pref_general_firstgroup_default) + "\"";
        lgroupuids[0] = "LAST_ONE";
        int i = 1;
        for (IHGroup group : lsgroups) {
            IHConnector ihConn = group.getConnector();
            String groupName = group.getName();
            // A group tied to a connector is shown with the connector name in parentheses, so
            // same-named groups from different connectors can be told apart.
            if (ihConn != null) {
                groupName += " (" + ihConn.getName() + ")";
            }
            lgroupnames[i] = groupName;
            lgroupuids[i] = group.getUniqueId();
            i += 1;
        }
        ListPreference firstgroupPref = (ListPreference) pm.findPreference("FIRST_GROUP");
        firstgroupPref.setEntries(lgroupnames);
        firstgroupPref.setEntryValues(lgroupuids);
        firstgroupPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                IHMain.setPrefsDirty(true, ctx);
                return true;
            }
        });


        // The favourite-devices list is an IHMultiSelectPreference. Slot 0 carries the value
        // IH_CHECK_ALL behind the localized check-all label.
        IHMultiSelectPreference favDevices = (IHMultiSelectPreference) pm.findPreference("FAV_DEVICES");
        List<IHDevice> lsdevices = ihMain.getDevices();
        String[] fdevicenames = new String[lsdevices.size() + 1];
        String[] fdeviceuids = new String[lsdevices.size() + 1];
        fdevicenames[0] = "\"" + ctx.getString(StringIds.menu_checkall) + "\"";
        fdeviceuids[0] = "IH_CHECK_ALL";
        i = 1;
        // The device list is iterated while holding its own monitor, as with the connector list.
        synchronized (lsdevices) {
            for (IHDevice ihd : lsdevices) {
                IHConnector ihConn = ihd.getConnector();
                String connName = ihd.getName();
                if (ihConn != null) {
                    connName += " (" + ihConn.getName() + ")";
                }
                fdevicenames[i] = connName;
                fdeviceuids[i] = ihd.getUniqueId();
                i += 1;
            }
        }
        // Names and values are parallel arrays: the label at index i is shown for the value at
        // index i, so both arrays must be filled in the same order.
        favDevices.setEntries(fdevicenames);
        favDevices.setEntryValues(fdeviceuids);
        favDevices.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                IHMain.setPrefsDirty(true, ctx);
                return true;
            }
        });
    }

    /**
     * Wires the main settings screen: server, threading, display, crash report, theme, language,
     * icon set, configuration lock, analytics, configuration upload, export and import, and hidden
     * groups and devices. pactivity receives activity results and permission requests. It is cast
     * to PrefsActivity for export and import, so it must be a PrefsActivity. Only
     * APIHTTPSERVER_PORT and APP_LAUNCHVIEW are null-checked; every other key must exist in the
     * inflated screen.
     */
    public static void initMainPrefScreen(PreferenceScreen prefSc, android.preference.PreferenceManager pm, final Context ctx, final IHMain ihMain, final Activity pactivity) {

        EditTextPreference etp = (EditTextPreference) pm.findPreference("APIHTTPSERVER_PORT");
        if (etp != null) {
            // Restricts the port field's keyboard to digits. This affects input only;
            // EditTextPreference still stores the value as text.
            etp.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        CheckBoxPreference cbp = (CheckBoxPreference) pm.findPreference("APIHTTPSERVER_ENABLE");
        // Unlicensed installs keep the switch, but the lite-version warning is appended to its
        // summary.
        if (!LicenseManager.getInstance().isLicensed()) {
            cbp.setSummary(cbp.getSummary() + ctx.getString(StringIds.liteversion_prefwarning));
        }
        // The new value arrives as a Boolean. If its string form equals "true", the API HTTP
        // server starts at once; any other value stops it, with no restart needed.
        cbp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                AnalyticsTracker.getInstance().trackHttpServer(o.toString());
                if (o.toString().equals("true")) {
                    ihMain.startApiHTTPServer();
                } else {
                    ihMain.stopApiHTTPServer();
                }
                return true;
            }
        });

        ListPreference lpthreads = (ListPreference) pm.findPreference("THREADING_LEVEL");
        lpthreads.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // The new threading level string goes straight to initializeThreadPool, so the
                // pool is set up again as soon as the choice changes.
                ihMain.initializeThreadPool(o.toString());
                return true;
            }
        });

        CheckBoxPreference cbpStatusBar = (CheckBoxPreference) pm.findPreference("STATUSBAR_DISPLAYED");
        cbpStatusBar.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                AnalyticsTracker.getInstance().trackStatusBar(o.toString());
                IHMain.setPrefsDirty(true, ctx);
                return true;
            }
        });

        // The values and entries arrays are index-aligned resources. The summary shows the label
        // at the index whose value equals the stored value, ignoring case; if nothing matches, the
        // summary from the XML stays.
        final ListPreference orientationPref = (ListPreference) pm.findPreference("APP_ORIENTATION");
        final String[] orientationEntries = ctx.getResources().getStringArray(ArrayIds.pref_apporientation_values);
        final String[] orientationLabels = ctx.getResources().getStringArray(ArrayIds.pref_apporientation_entries);
        for (int i = 0; i < orientationEntries.length; i++) {
            if (orientationEntries[i].equalsIgnoreCase(orientationPref.getValue())) {
                orientationPref.setSummary(orientationLabels[i]);
            }
        }
        orientationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                AnalyticsTracker.getInstance().trackDisplayMode(o.toString());
                IHMain.setPrefsDirty(true, ctx);
                // The summary is taken from the incoming value o because the preference's stored
                // value only changes after this listener returns true.
                for (int i = 0; i < orientationEntries.length; i++) {
                    if (orientationEntries[i].equalsIgnoreCase(o.toString())) {
                        orientationPref.setSummary(orientationLabels[i]);
                    }
                }
                return true;
            }
        });

        // The launch-view setting is optional on this screen; when present, it gets the same
        // value-to-label summary handling as orientation.
        final ListPreference preflaunchview = (ListPreference) pm.findPreference("APP_LAUNCHVIEW");
        if (preflaunchview != null) {
            final String[] launchviewEntries = ctx.getResources().getStringArray(ArrayIds.pref_launchview_values);
            final String[] launchviewLabels = ctx.getResources().getStringArray(ArrayIds.pref_launchview_entries);
            for (int i = 0; i < launchviewEntries.length; i++) {
                if (launchviewEntries[i].equalsIgnoreCase(preflaunchview.getValue())) {
                    preflaunchview.setSummary(launchviewLabels[i]);
                }
            }
            preflaunchview.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    IHMain.setPrefsDirty(true, ctx);
                    for (int i = 0; i < launchviewEntries.length; i++) {
                        if (launchviewEntries[i].equalsIgnoreCase(o.toString())) {
                            preflaunchview.setSummary(launchviewLabels[i]);
                        }
                    }
                    return true;
                }
            });
        }

        PreferenceCategory config = (PreferenceCategory) pm.findPreference("prefs_configuration");
        PreferenceCategory display = (PreferenceCategory) pm.findPreference("prefs_display");
        ListPreference ssidPref = (ListPreference) pm.findPreference("LOCAL_SSID");
        EditTextPreference ssid2Pref = (EditTextPreference) pm.findPreference("LOCAL_SSID2");
        Preference listSsidPref = pm.findPreference("prefs_ssid");

        // When GET_ACCOUNTS is granted, the crash-report entry first asks for an account. The
        // picker lists only accounts of type "com.google", always prompts, and returns its result
        // to pactivity under PICK_ACCOUNT_REQUEST. Without the permission, the report is sent
        // immediately with no email.
        Preference registerPref = pm.findPreference("prefs_acrasend");
        registerPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                IHUtils.logDebug(TAG, "Selecting email account");
                if (ctx.checkCallingOrSelfPermission(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = AccountPicker.newChooseAccountIntent(null,
                            null, new String[] { "com.google" }, true,
                            ctx.getString(StringIds.crash_accountpick),
                            null, null, null);
                    pactivity.startActivityForResult(intent, PICK_ACCOUNT_REQUEST);
                } else {
                    sendForceCrash(ctx, null);
                }
                return true;
            }
        });

        // Opens the SSID chooser dialog, built on pactivity.
        listSsidPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ChooseMainSSIDDialog cssai = new ChooseMainSSIDDialog(pactivity);
                cssai.show();
                return true;
            }
        });

        ListPreference prefTheme = (ListPreference) pm.findPreference("APP_THEME");
        // The theme value is stored because the listener returns true. The user is then offered a
        // restart, and the new theme takes effect only after a restart.
        prefTheme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                /* Ask for restart */
                askForRestartApplication(ctx);
                AnalyticsTracker.getInstance().trackThemeChange(o.toString());
                return true;
            }
        });

        ListPreference prefIconSet = (ListPreference) pm.findPreference("APP_ICONSET");
        // The icon set choice is offered only when IHMain knows more than one icon set. Otherwise
        // the entry is removed from the display category, which must contain it.
        if (IHMain.availableIconsets.size() > 1) {
            prefIconSet.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    // setIconSet applies the new set at once, unlike theme and language, which go
                    // through the restart prompt.
                    ihMain.setIconSet(o.toString());
                    AnalyticsTracker.getInstance().trackIconSetChange(o.toString());
                    return true;
                }
            });

        } else { /* Remove the prefIconSet fom the prefs screen */
            display.removePreference(prefIconSet);
        }

        ListPreference prefLanguage = (ListPreference) pm.findPreference("APP_LANGUAGE");
        prefLanguage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                /* Ask for restart */
                askForRestartApplication(ctx);
                AnalyticsTracker.getInstance().trackLanguageChange(o.toString());
                return true;
            }
        });

        /* Config locks */
        final CheckBoxPreference locksPref = (CheckBoxPreference) pm.findPreference("LOCK_CONFIG");
        // Lock switch: except on builds where isEvertygoBuild is true, turning it on opens a
        // dialog for choosing how the settings are locked, and turning it off clears
        // LOCK_CONFIGTOUCHID. The listener always returns true, so the switch is stored as on
        // before the user picks anything. createConfigLockCode and createConfigLockFingerPrint
        // turn it back off when their dialog is abandoned.
        locksPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                if (!IHUtils.isEvertygoBuild(ctx)) {
                    // o is compared with Boolean.TRUE and Boolean.FALSE because CheckBoxPreference
                    // passes a Boolean.
                    if (o.equals(Boolean.TRUE)) {
                        /* Ask for password */
                        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
                        // When a config code is already stored, the user can define a new code or
                        // reset the stored one. The third choice is fingerprint on API level 23
                        // and up, or keeping the old code below that level.
                        final String codeValue = LockPrefs.getConfigCode(ctx);
                        alert.setIcon(DrawableRes.ic_lock_outline_black_48dp);
                        alert.setTitle(StringIds.dialog_lockcode_title);
                        alert.setMessage(StringIds.dialog_conflockcode_message);
                        if (codeValue != null) {
                            // Fingerprint locking needs API level 23 (M). Below it, the neutral
                            // button only closes the dialog and leaves the stored code in use.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                alert.setNeutralButton(StringIds.dialog_lock_fingerprint, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        createConfigLockFingerPrint(pactivity, locksPref);
                                        dialog.dismiss();
                                    }
                                });
                            } else {
                                alert.setNeutralButton(StringIds.dialog_lockcode_reuse, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                });
                            }
                            alert.setPositiveButton(StringIds.dialog_lockcode_define, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    createConfigLockCode(pactivity, locksPref);
                                    dialog.dismiss();
                                }
                            });
                            alert.setNegativeButton(StringIds.dialog_lockcode_reset, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Resetting stores null as the config code; the switch itself
                                    // stays on.
                                    LockPrefs.setConfigCode(ctx, null);
                                    dialog.dismiss();
                                }
                            });

                        } else { /* First time */
                            // With no code stored yet, the user can set a code, use fingerprint on
                            // API level 23 and up, or pick the normal option, which only closes
                            // the dialog.
                            alert.setPositiveButton(StringIds.dialog_lock_code, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    createConfigLockCode(pactivity, locksPref);
                                    dialog.dismiss();
                                }
                            });

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                alert.setNeutralButton(StringIds.dialog_lock_fingerprint, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        createConfigLockFingerPrint(pactivity, locksPref);
                                        dialog.dismiss();
                                    }
                                });
                            }

                            alert.setNegativeButton(StringIds.dialog_lock_normal, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });

                        }
                        AlertDialog dialog = alert.create();
                        dialog.show();
                    } else if (o.equals(Boolean.FALSE)) {
                        /* Reset touchID */
                        SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(pactivity);
                        // Only the fingerprint flag is cleared here; the stored config code is
                        // left as it is.
                        SharedPreferences.Editor prefedit = settings.edit();
                        prefedit.putBoolean("LOCK_CONFIGTOUCHID", false);
                        prefedit.commit();
                    }
                }
                // Tracking happens on every change, including builds where the lock handling above
                // is skipped.
                AnalyticsTracker.getInstance().trackLockConf(o.toString());
                return true;
            }
        });

        // Handle google analytics opt out
        CheckBoxPreference gaPref = (CheckBoxPreference) pm.findPreference("ga.enable");
        // The tracker's opt-out flag receives whether the new value's string form equals "true".
        gaPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                AnalyticsTracker.getInstance().setOptOut(ctx, newValue.toString().equals("true"));
                return true;
            }
        });

        // Configuration upload is kept only on builds where isEvertygoBuild is true; elsewhere it
        // is removed from the configuration category.
        Preference uploadPref = pm.findPreference("prefs_confupload");
        if (!IHUtils.isEvertygoBuild(ctx)) {
            config.removePreference(uploadPref);
        } else {
            uploadPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(ctx, UploadConfActivityHAPI.class);
                    ctx.startActivity(intent);
                    return true;
                }
            });
        }

        Preference exportPref = pm.findPreference("prefs_confexport");
        exportPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Export is a licensed feature, and unlicensed users get the LiteLimitDialog. With
                // storage permission granted, the export runs through
                // PrefsActivity.performConfExport with false. Otherwise permission is requested
                // and nothing more happens here; the activity handles the
                // PERMISSION_STORAGE_REQUEST result.
                if (LicenseManager.getInstance().isLicensed()) {
                    /* Check write permission for config export */
                    if (ContextCompat.checkSelfPermission(pactivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        ((PrefsActivity) pactivity).performConfExport(pactivity, false);
                    } else {
                        IHUtils.logInfo(TAG, "Requestiong permission...");
                        ActivityCompat.requestPermissions(pactivity,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                PERMISSION_STORAGE_REQUEST);
                    }
                } else {
                    LiteLimitDialog dialog = new LiteLimitDialog(ctx, StringIds.liteversion_feature);
                    dialog.show();
                }
                return true;
            }
        });

        Preference exportServerPref = pm.findPreference("prefs_confexportserver");
        // The server export and import entries exist only when IHMain.isHeimaCompatible is true.
        // Server export passes true to performConfExport and makes no storage permission check
        // here.
        if (!IHMain.isHeimaCompatible(ctx)) {
            config.removePreference(exportServerPref);
        } else {
            exportServerPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if (LicenseManager.getInstance().isLicensed()) {
                        ((PrefsActivity) pactivity).performConfExport(pactivity, true);
                    } else {
                        LiteLimitDialog dialog = new LiteLimitDialog(ctx, StringIds.liteversion_feature);
                        dialog.show();
                    }
                    return true;
                }
            });
        }

        Preference importServerPref = pm.findPreference("prefs_confimportserver");
        if (!IHMain.isHeimaCompatible(ctx)) {
            config.removePreference(importServerPref);
        } else {
            importServerPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Import uses the same licence gate and then calls performConfImport on the
                    // activity.
                    if (LicenseManager.getInstance().isLicensed()) {
                        ((PrefsActivity) pactivity).performConfImport(pactivity);
                    } else {
                        LiteLimitDialog dialog = new LiteLimitDialog(ctx, StringIds.liteversion_feature);
                        dialog.show();
                    }
                    return true;
                }
            });
        }

        // The warning is appended to the current summary, so each call on the same inflated screen
        // adds it again.
        if (!LicenseManager.getInstance().isLicensed()) {
            exportPref.setSummary(exportPref.getSummary() + ctx.getString(StringIds.liteversion_prefwarning));
        }

        CheckBoxPreference sceneConf = (CheckBoxPreference) pm.findPreference("CONFIRM_SCENE");
        sceneConf.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                IHMain.setPrefsDirty(true, ctx);
                return true;
            }
        });
        // CUSTOMICONS_HQ reuses the CONFIRM_SCENE listener object, so a change to either setting
        // only flags the preferences as dirty.
        pm.findPreference("CUSTOMICONS_HQ").setOnPreferenceChangeListener(sceneConf.getOnPreferenceChangeListener());

        // Hidden groups are built from all groups returned by getGroups, whereas the usage
        // screen's first-group list uses getGroupsToDisplay. Slot 0 is again the IH_CHECK_ALL
        // entry.
        IHMultiSelectPreference hiddengroups = (IHMultiSelectPreference) pm.findPreference("HIDDEN_GROUPS");
        List<IHGroup> lsgroups = ihMain.getGroups();
        String[] hgroupnames = new String[lsgroups.size() + 1];
        String[] hgroupuids = new String[lsgroups.size() + 1];

        hgroupnames[0] = "\"" + ctx.getString(StringIds.menu_checkall) + "\"";
        hgroupuids[0] = "IH_CHECK_ALL";
        int i = 1;
        synchronized (lsgroups) {
            for (IHGroup group : lsgroups) {
                IHConnector ihConn = group.getConnector();
                String groupName = group.getName();
                if (ihConn != null) {
                    groupName += " (" + ihConn.getName() + ")";
                }
                hgroupnames[i] = groupName;
                hgroupuids[i] = group.getUniqueId();
                i += 1;
            }
        }
        hiddengroups.setEntries(hgroupnames);
        hiddengroups.setEntryValues(hgroupuids);
        hiddengroups.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                IHMain.setPrefsDirty(true, ctx);
                return true;
            }
        });

        // Hidden devices follow the favourite-device pattern: the same label format and an
        // IH_CHECK_ALL first entry.
        IHMultiSelectPreference hiddendevices = (IHMultiSelectPreference) pm.findPreference("HIDDEN_DEVICES");
        List<IHDevice> lsdevices = ihMain.getDevices();
        String[] hdevicenames = new String[lsdevices.size() + 1];
        String[] hdeviceuids = new String[lsdevices.size() + 1];
        i = 1;
        hdevicenames[0] = "\"" + ctx.getString(StringIds.menu_checkall) + "\"";
        hdeviceuids[0] = "IH_CHECK_ALL";
        synchronized (lsdevices) {
            for (IHDevice ihd : lsdevices) {
                IHConnector ihConn = ihd.getConnector();
                String connName = ihd.getName();
                if (ihConn != null) {
                    connName += " (" + ihConn.getName() + ")";
                }
                hdevicenames[i] = connName;
                hdeviceuids[i] = ihd.getUniqueId();
                i += 1;
            }
        }
        hiddendevices.setEntries(hdevicenames);
        hiddendevices.setEntryValues(hdeviceuids);
        hiddendevices.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                IHMain.setPrefsDirty(true, ctx);
                return true;
            }
        });
    }

    /**
     * Sets up the dashboard screen: a numeric motion threshold, the first-page pick list built
     * from dashboards stored as JSON, and the kiosk switch.
     */
    public static void initDashboardPrefScreen(android.preference.PreferenceManager pm, final Context ctx, final IHMain ihMain) {

        EditTextPreference etp = (EditTextPreference) pm.findPreference("dash_motionthreshold");
        etp.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);

        // Dashboard definitions live in the private "DASH" preferences file, not the default one,
        // under DASH_DEFS as a JSON array; "[]" is used when nothing is stored.
        final SharedPreferences prefs = ctx.getSharedPreferences("DASH", Context.MODE_PRIVATE);
        String dashstr = prefs.getString("DASH_DEFS", "[]");
        ObjectMapper objectMapper = IHUtils.createMapperWithOptions(true);
        ArrayList<DashStaticDef> listdashdef = null;
        try {
            listdashdef = objectMapper.readValue(dashstr, new TypeReference<ArrayList<DashStaticDef>>(){});
        } catch (Exception ex) {
            IHUtils.logError(TAG, "Could not read dashdefs", ex);
        }
        // A parse failure is logged and treated as having no dashboards, so the list still gets
        // its default first entry. With two stored dashboards, the list has three entries, the
        // first valued LAST_ONE.
        if (listdashdef == null) {
            listdashdef = new ArrayList<DashStaticDef>();
        }
        String[] ldashnames = new String[listdashdef.size() + 1];
        String[] ldashuids = new String[listdashdef.size() + 1];
        ldashnames[0] = "\"" + ctx.getString(StringIds.pref_general_firstpage_default) + "\"";
        ldashuids[0] = "LAST_ONE";
        int i = 1;
        for (DashStaticDef def: listdashdef) {
            // Each entry's label and value come straight from the name and id fields of
            // DashStaticDef.
            ldashnames[i] = def.name;
            ldashuids[i] = def.id;
            i += 1;
        }
        ListPreference lp = (ListPreference) pm.findPreference("FIRST_PAGE");
        lp.setEntries(ldashnames);
        lp.setEntryValues(ldashuids);
        lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                IHMain.setPrefsDirty(true, ctx);
                return true;
            }
        });

        PreferenceCategory display = (PreferenceCategory) pm.findPreference("prefs_display");
        CheckBoxPreference kioskPref = (CheckBoxPreference) pm.findPreference("DASH_KIOSKMODE");
        // The kiosk switch is removed unless LicenseManager reports that HAPI is configured.
        if (!LicenseManager.getInstance().isHapiConfigured()) {
            display.removePreference(kioskPref);
        } else {
            kioskPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    /* Handle kiosk mode */
                    PackageManager pm = ctx.getPackageManager();
                    // pm here is the PackageManager, shadowing the method's PreferenceManager
                    // parameter of the same name.
                    ComponentName componentName = new ComponentName(ctx, AboutActivity2.class);

                    IHUtils.logDebug(TAG, "Kiosk pref changed " + o);
                    // The kiosk flag is written as a boolean to the "DASH" file. The framework
                    // also stores the switch value in the default preferences once the listener
                    // returns true.
                    SharedPreferences.Editor localEditor = prefs.edit();
                    localEditor.putBoolean("DASH_KIOSKMODE", o.equals(Boolean.TRUE));
                    localEditor.commit();
                    // AboutActivity2's component is disabled, then enabled, then a HOME intent is
                    // started, then the component is disabled again. The component is therefore
                    // enabled only while the home intent is dispatched, and DONT_KILL_APP keeps
                    // the process running through each state change.
                    pm.setComponentEnabledSetting(componentName,
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    pm.setComponentEnabledSetting(componentName,
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    ctx.startActivity(startMain);
                    pm.setComponentEnabledSetting(componentName,
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    return true;
                }
            });
        }
    }

    /**
     * Sends a non-fatal report through Crashlytics. When userEmail is given, it is first saved
     * under "crashemail" in the default preferences and set as the Crashlytics user email. A null
     * email skips both steps, and the report is sent without one.
     */
    public static void sendForceCrash(Context ctx, String userEmail) {
        IHUtils.logWarn(TAG, "Sending force Crash for " + userEmail);
        if (userEmail != null) {
            SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor prefedit = settings.edit();
            prefedit.putString("crashemail", userEmail);
            prefedit.commit();
            com.crashlytics.android.Crashlytics.setUserEmail(userEmail);
        }
        try {
            // The RuntimeException is thrown and caught at once, so it reaches logException as a
            // handled exception and the app keeps running.
            throw new RuntimeException("ForceCrash");
        } catch (Exception ex) {
            com.crashlytics.android.Crashlytics.logException(ex);
            Toast.makeText(ctx, "Sending debuglog...", Toast.LENGTH_LONG).show();
            // After the toast, the user is offered a restart.
            askForRestartApplication(ctx);
        }
    }

    /**
     * Shows a restart prompt: OK dismisses it and calls IHUtils.restartApp, while Cancel only
     * dismisses it. Either way, the setting change that triggered the prompt has already been
     * accepted.
     */
    private static void askForRestartApplication(final Context ctx) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        alert.setTitle(StringIds.restart_required_title);
        alert.setMessage(StringIds.restart_required_message);
        alert.setIcon(DrawableRes.ic_refresh_black_48dp);
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                IHUtils.restartApp(ctx);
            }
        });

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        AlertDialog alDlg = alert.create();
        alDlg.show();
    }

    /**
     * Opens CreateCodeDialog and acts when it is dismissed. A non-null code becomes the config
     * code through LockPrefs; a null code means the user gave up.
     */
    private static void createConfigLockCode(final Activity act, final CheckBoxPreference bpref) {
        final CreateCodeDialog dialog = new CreateCodeDialog(act);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (dialog.code != null) {
                    LockPrefs.setConfigCode(act, dialog.code);
                } else { /* Abort - reset lock pref*/
                    // Both the stored LOCK_CONFIG value and the on-screen checkbox are turned off,
                    // so storage and the switch agree again after the listener stored true.
                    SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(act);
                    SharedPreferences.Editor prefedit = settings.edit();
                    prefedit.putBoolean("LOCK_CONFIG", false);
                    prefedit.commit();
                    bpref.setChecked(false);
                }
            }
        });
        dialog.show();
    }

    /**
     * Fingerprint variant of createConfigLockCode: confirmation sets the touch-ID lock through
     * LockPrefs, and cancelling turns LOCK_CONFIG back off in the same way as the code dialog.
     */
    private static void createConfigLockFingerPrint(final Activity act, final CheckBoxPreference bpref) {
        final FingerprintCreateDialog dialog = new FingerprintCreateDialog(act);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (dialog.confirmed) {
                    LockPrefs.setTouchIdLock(act, true);
                } else { /* Abort - reset lock pref*/
                    SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(act);
                    SharedPreferences.Editor prefedit = settings.edit();
                    prefedit.putBoolean("LOCK_CONFIG", false);
                    prefedit.commit();
                    bpref.setChecked(false);
                }
            }
        });
        // The dismiss listener is attached before availability is checked. If fingerprint is
        // unavailable or the check throws, the dialog is never shown and the lock is turned back
        // off directly below.
        boolean available = false;
        try {
            available = IHUtils.checkFingerprintAvailable(act, false);
        } catch (Exception ex) {
            // Fingerprint considered unavailable
        }

        if (available) {
            dialog.show();
        } else {
            SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(act);
            SharedPreferences.Editor prefedit = settings.edit();
            prefedit.putBoolean("LOCK_CONFIG", false);
            prefedit.commit();
            bpref.setChecked(false);
        }
    }
}
