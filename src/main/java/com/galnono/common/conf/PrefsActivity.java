/*
 * Hosts the settings screens. It whitelists the fragments a header may open, builds the header
 * list from a resource, and hides the smartwatch entry when no smartwatch is available. It also
 * wraps the default layout in one that carries a toolbar. It drives configuration export: the user
 * ticks which parts to send (main settings, dashboard, each configured connector, files), and they
 * go either to a server or locally. Permission results are handled too: code 1984 is recorded in
 * default preferences, and a grant for code 5215 restarts a local export. An account picked for
 * request 193 is passed on to PrefsCommon.sendForceCrash.
 */
package com.galnono.common.conf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.activities.KioskPreferenceActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Preferences
 */
public class PrefsActivity extends KioskPreferenceActivity {

    /**
     * Headers actually shown. They are set by onBuildHeaders or, if still null, built in
     * setListAdapter, and always wrapped in PrefsHeaderAdapter.
     */
    private List<PreferenceActivity.Header> mHeaders;

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only fragment classes named here, or accepted by the parent, may be opened from a
        // header; any other class is refused, so a new preference fragment must be added to this
        // list.
        return PrefsAddDataConnFragment.class.getName().equals(fragmentName)
                || PrefsAddConnFragment.class.getName().equals(fragmentName)
                || PrefsDashboardFragment.class.getName().equals(fragmentName)
                || PrefsMainFragment.class.getName().equals(fragmentName)
                || PrefsUsageFragment.class.getName().equals(fragmentName)
                || BoxPrefsFragment.class.getName().equals(fragmentName)
                || DemoPrefsFragment.class.getName().equals(fragmentName)
                || A_JSConnPrefsFragment.class.getName().equals(fragmentName)
                || EcoDevicesPrefsFragment.class.getName().equals(fragmentName)
                || EedomusPrefsFragment.class.getName().equals(fragmentName)
                || HUEPrefsFragment.class.getName().equals(fragmentName)
                || IPCamPrefsFragment.class.getName().equals(fragmentName)
                || IPX800PrefsFragment.class.getName().equals(fragmentName)
                || ISSPrefsFragment.class.getName().equals(fragmentName)
                || KoubachiPrefsFragment.class.getName().equals(fragmentName)
                || LightManagerPrefsFragment.class.getName().equals(fragmentName)
                || NetatmoPrefsFragment.class.getName().equals(fragmentName)
                || VeraPrefsFragment.class.getName().equals(fragmentName)
                || VeraUI6PrefsFragment.class.getName().equals(fragmentName)
                || ZibasePrefsFragment.class.getName().equals(fragmentName)
                || ZipaboxPrefsFragment.class.getName().equals(fragmentName)
                || NexusBridgePrefsFragment.class.getName().equals(fragmentName)
                || MyFoxPrefsFragment.class.getName().equals(fragmentName)
                || NetatmoThermPrefsFragment.class.getName().equals(fragmentName)
                || HC2PrefsFragment.class.getName().equals(fragmentName)
                || CtrlablePrefsFragment.class.getName().equals(fragmentName)
                || CtrlableUI6PrefsFragment.class.getName().equals(fragmentName)
                || KlickHPrefsFragment.class.getName().equals(fragmentName)
                || NexusNeroPrefsFragment.class.getName().equals(fragmentName)
                || UcontrolPrefsFragment.class.getName().equals(fragmentName)
                || IPX800v4PrefsFragment.class.getName().equals(fragmentName)
                || WizzConsoPrefsFragment.class.getName().equals(fragmentName)
                || ZNXTPrefsFragment.class.getName().equals(fragmentName)
                || super.isValidFragment(fragmentName);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 193: on RESULT_OK the extra holding the chosen account name goes to
        // sendForceCrash; other results and codes are ignored.
        if (requestCode == 193) {
            if (resultCode == RESULT_OK) {
                PrefsCommon.sendForceCrash(this,
                        data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
            }
        }
    }

    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        // The filtering below builds a new list and leaves target unchanged; only mHeaders, which
        // setListAdapter uses, drops the smartwatch header.
        loadHeadersFromResource(R.XmlRes.prefs_root, target);
        mHeaders = target;
        if (!IHUtils.isSmartwatchAvailable(this)) {
            List<PreferenceActivity.Header> headers = new ArrayList<>();
            for (PreferenceActivity.Header header : mHeaders) {
                // Headers are matched by title resource, so the smartwatch entry is recognised
                // only while it keeps this title.
                if (header.titleRes != R.StringIds.pref_header_smartwatch_title)
                    headers.add(header);
            }
            mHeaders = headers;
        }
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        // Fallback when onBuildHeaders has not filled mHeaders: the same smartwatch rule is
        // applied to the adapter's items. Once mHeaders is set, later adapters' contents are not
        // read.
        if (mHeaders == null) {
            mHeaders = new ArrayList<>();
            for (int i = 0; i < adapter.getCount(); i++) {
                if (((PreferenceActivity.Header)adapter.getItem(i)).titleRes != R.StringIds.pref_header_smartwatch_title
                        || IHUtils.isSmartwatchAvailable(this))
                    mHeaders.add(((PreferenceActivity.Header) adapter.getItem(i)));
            }
        }
        // The given adapter is replaced by one built from the filtered headers.
        super.setListAdapter(new PrefsHeaderAdapter(this, mHeaders));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reused toolbar
        ViewGroup contentView = (ViewGroup)findViewById(android.R.id.content);
        // The existing content child is moved into pref_content of activity_prefs, a layout that
        // also holds the toolbar.
        View contentChild = contentView.getChildAt(0);
        LinearLayout newContentView = (LinearLayout) View.inflate(this, R.LayoutIds.activity_prefs, null);
        // Must come before the addView below: a view that still has a parent cannot be added to
        // another, and removeAllViews also detaches contentChild.
        contentView.removeAllViews();
        ((ViewGroup)newContentView.findViewById(R.ViewIds.pref_content)).addView(contentChild);
        contentView.addView(newContentView);

        Toolbar toolbar = (Toolbar) findViewById(R.ViewIds.my_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up arrow acts like the back key instead of navigating to a parent activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1984:
                // Request 1984: LOCATION_AVAILABLE records whether the first permission was
                // granted; an empty result array stores false.
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    editor.putBoolean("LOCATION_AVAILABLE", true);
                } else {
                    editor.putBoolean("LOCATION_AVAILABLE", false);
                }
                editor.commit();
                break;
            case 5215:
                // Request 5215: the export is retried locally (onServ false) only when granted; a
                // denial does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    performConfExport(PrefsActivity.this, false);
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is reset on every resume.
        setTitle(R.StringIds.menu_settings);
    }

    protected void performConfExport(final Activity activity, final boolean onServ) {

        // idList holds export keys and valList the matching labels at the same index. selectedList
        // holds checked indices and starts with every index, since all items start checked.
        final ArrayList<String> idList = new ArrayList<>();
        ArrayList<String> valList = new ArrayList<>();
        final ArrayList<Integer> selectedList = new ArrayList<>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        idList.add("DEFAULT");
        selectedList.add(idList.indexOf("DEFAULT"));
        valList.add(getString(R.StringIds.pref_header_main_title));

        idList.add("DASH");
        selectedList.add(idList.indexOf("DASH"));
        valList.add(getString(R.StringIds.pref_header_dashboard_title));

        // Example: pref_connectors "c1,c2" gives idList DEFAULT, DASH, c1, c2, FILES and
        // selectedList 0 to 4. An empty setting splits into one empty string, which the check
        // below skips.
        String[] connectionlist = prefs.getString("pref_connectors", "").split(",");
        for (String connId: connectionlist) {
            SharedPreferences confPrefs = this.getSharedPreferences(connId, Context.MODE_PRIVATE);
            if (connId != null && !connId.equals("")) {
                idList.add(connId);
                selectedList.add(idList.indexOf(connId));
                // The label is confimport_system filled with the connector's pref_systemname, or
                // an empty name when that is unset.
                valList.add(getString(R.StringIds.confimport_system, confPrefs.getString("pref_systemname", "")));
            }
        }

        idList.add("FILES");
        selectedList.add(idList.indexOf("FILES"));
        valList.add(getString(R.StringIds.confimport_files));

        // Both arrays are sized by idList, which grows in step with valList.
        String[] items = valList.toArray(new String[idList.size()]);
        boolean[] selections = new boolean[idList.size()];
        for (int i = 0; i < selections.length; i++) {
            selections[i] = true; // Yes by default
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.StringIds.confimport_exporttitle)

                .setMultiChoiceItems(items, selections, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int indexSelected, boolean isChecked) {
                        // Checking appends the index and unchecking removes its first occurrence,
                        // so selectedList order follows click order.
                        if (isChecked) {
                            // If the user checked the item, add it to the selected items
                            selectedList.add(indexSelected);
                        } else {
                            // Else, if the item is already in the array, remove it
                            selectedList.remove(selectedList.indexOf(indexSelected));
                        }
                    }
                })

                // Set the action buttons
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        ArrayList<String> targetObjects = new ArrayList<>();
                        // Indices are turned back into keys in selectedList order; with everything
                        // unticked, nothing is exported.
                        for (Integer selected: selectedList) {
                            targetObjects.add(idList.get(selected));
                        }
                        if (targetObjects.size() > 0) {
                            // onServ picks server export over local export; both receive the
                            // caller's activity and this one.
                            if (onServ) {
                                IHUtils.exportConfToServer(activity, PrefsActivity.this, targetObjects);
                            } else {
                                IHUtils.exportConf(activity, PrefsActivity.this, targetObjects);
                            }
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }

    /**
     * Import has no selection step; the whole job is handed to IHUtils.importConf.
     */
    protected void performConfImport(Activity activity) {
        IHUtils.importConf(activity, this);
    }
}
