package com.galnono.common.conf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.galnono.common.AppLog;
import com.galnono.common.R;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConnector;

/**
 * Builds the old-style settings: one PreferenceActivity whose root screen holds a sub-screen per
 * part (general, systems, data services, usage, dashboard), each filled from the same XML and by
 * the same PrefsCommon code as the pages of the current settings screen. A system row opens
 * PrefsActivityBoxOldStyle with the connector's preference XML, or, for a connector that has none,
 * its preference fragment in PrefsActivity.
 */
public final class PrefsHelper {

    private static final String TAG = "IH_PrefsHelper";

    private PrefsHelper() {
    }

    /**
     * Adds the general settings (display, local network, locks, backups, API server).
     */
    public static void setupRootScreen(PreferenceScreen root, PreferenceManager pm, PreferenceActivity activity,
                                       IHMain ihm, Activity pactivity) {
        PreferenceScreen sub = beginSubScreen(activity, R.xml.prefs_main, R.string.pref_header_main_title,
                R.string.pref_header_main_summary);
        PrefsCommon.initMainPrefScreen(sub, pm, activity, ihm, pactivity);
        endSubScreen(activity, root, sub);
    }

    /**
     * Adds the systems and the data services, each with its "add" entry; their rows are made by
     * refreshSummaries.
     */
    public static void setupConnectorPreferences(PreferenceManager pm, PreferenceActivity activity, IHMain ihm) {
        PreferenceScreen root = activity.getPreferenceScreen();
        PreferenceScreen sub = beginSubScreen(activity, R.xml.prefs_addconn, R.string.prefs_systems_title,
                R.string.pref_header_systems_summary);
        PrefsCommon.setupAddSystemButton(pm, activity);
        endSubScreen(activity, root, sub);

        sub = beginSubScreen(activity, R.xml.prefs_adddataconn, R.string.prefs_smartcity_title,
                R.string.pref_header_smartcity_summary);
        PrefsCommon.setupAddServiceButton(pm, activity);
        endSubScreen(activity, root, sub);
    }

    /**
     * Adds the usage settings (device order, favourite devices, first room).
     */
    public static void setupDevicePreferences(PreferenceManager pm, PreferenceActivity activity, IHMain ihm) {
        PreferenceScreen root = activity.getPreferenceScreen();
        PreferenceScreen sub = beginSubScreen(activity, R.xml.prefs_usage, R.string.pref_header_usage_title,
                R.string.pref_header_usage_summary);
        PrefsCommon.initUsagePrefScreen(pm, activity, ihm);
        endSubScreen(activity, root, sub);
    }

    /**
     * Adds the dashboard settings (first page, motion threshold, kiosk mode).
     */
    public static void setupGeneralPreferences(PreferenceManager pm, PreferenceActivity activity) {
        PreferenceScreen root = activity.getPreferenceScreen();
        PreferenceScreen sub = beginSubScreen(activity, R.xml.prefs_dashboard, R.string.pref_header_dashboard_title,
                R.string.pref_header_dashboard_summary);
        PrefsCommon.initDashboardPrefScreen(pm, activity,
                ((GalnoNoApplication) activity.getApplicationContext()).getIhMain());
        endSubScreen(activity, root, sub);
    }

    /**
     * Shows the chosen entry of each list setting as its summary.
     */
    public static void updateSummaries(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference pref = group.getPreference(i);
            if (pref instanceof PreferenceGroup) {
                updateSummaries((PreferenceGroup) pref);
            } else if (pref instanceof ListPreference && ((ListPreference) pref).getEntry() != null) {
                pref.setSummary(((ListPreference) pref).getEntry());
            }
        }
    }

    /**
     * Makes the rows of the configured systems and data services again (name, state, number of
     * devices), so a connector added, removed or renamed shows.
     */
    public static void refreshSummaries(PreferenceManager pm, IHMain ihm, PreferenceActivity activity) {
        PreferenceScreen root = activity.getPreferenceScreen();
        PrefsCommon.clearConfiguredConnectors(root);
        PrefsCommon.clearConfiguredDataConnectors(root);
        PrefsCommon.addConfiguredObjectConnectors(pm, ihm, activity);
        PrefsCommon.addConfiguredDataConnectors(pm, ihm, activity);
        setConnectorIntents((PreferenceCategory) pm.findPreference("prefs_connectorslist"), ihm, activity);
        setConnectorIntents((PreferenceCategory) pm.findPreference("prefs_dataconnectorslist"), ihm, activity);
    }

    /**
     * The account chosen for sending a problem report.
     */
    public static void onAccountChosen(Context ctx, String accountName) {
        PrefsCommon.sendForceCrash(ctx, accountName);
    }

    /**
     * Makes an empty sub-screen the activity's screen and loads the XML into it, so the PrefsCommon
     * code finds its keys there only (the parts share some keys).
     */
    @SuppressWarnings("deprecation")
    private static PreferenceScreen beginSubScreen(PreferenceActivity activity, int xmlRes, int titleRes, int summaryRes) {
        PreferenceScreen sub = activity.getPreferenceManager().createPreferenceScreen(activity);
        sub.setTitle(titleRes);
        sub.setSummary(summaryRes);
        activity.setPreferenceScreen(sub);
        activity.addPreferencesFromResource(xmlRes);
        return sub;
    }

    @SuppressWarnings("deprecation")
    private static void endSubScreen(PreferenceActivity activity, PreferenceScreen root, PreferenceScreen sub) {
        activity.setPreferenceScreen(root);
        root.addPreference(sub);
    }

    /**
     * The rows made by PrefsCommon name a preference fragment, which only a header-based
     * PreferenceActivity opens; here each row gets an intent instead.
     */
    private static void setConnectorIntents(PreferenceCategory category, IHMain ihm, Context ctx) {
        if (category == null) {
            return;
        }
        for (int i = 0; i < category.getPreferenceCount(); i++) {
            Preference row = category.getPreference(i);
            Bundle extras = row.getExtras();
            String connId = extras.getString("connid");
            Integer prefRes = prefResource(findConnector(ihm, connId));
            Intent intent;
            if (prefRes != null) {
                intent = new Intent(ctx, PrefsActivityBoxOldStyle.class);
                intent.putExtra("pref_resource", prefRes.intValue());
                intent.putExtra("pref_title", extras.getString("name"));
                intent.putExtra("connid", connId);
            } else {
                intent = new Intent(ctx, PrefsActivity.class);
                intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, row.getFragment());
                intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, new Bundle(extras));
                intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            }
            row.setIntent(intent);
        }
    }

    private static IHConnector findConnector(IHMain ihm, String connId) {
        if (connId != null) {
            java.util.ArrayList<IHConnector> connectors = ihm.getIHConnectors();
            synchronized (connectors) {
                for (IHConnector conn : connectors) {
                    if (connId.equals(conn.getUniqueId())) {
                        return conn;
                    }
                }
            }
        }
        return null;
    }

    /**
     * @return the preference XML a connector class declares in CONN_PREFRESOURCE, or null
     */
    private static Integer prefResource(IHConnector conn) {
        if (conn == null) {
            return null;
        }
        try {
            return conn.getClass().getField("CONN_PREFRESOURCE").getInt(null);
        } catch (NoSuchFieldException e) {
            return null;
        } catch (IllegalAccessException e) {
            AppLog.warn(TAG, "Cannot read CONN_PREFRESOURCE of " + conn.getClass().getName());
            return null;
        }
    }
}
