/*
 * Builds the settings screen for an existing JavaScript connector in code. buildPreferenceScreen
 * creates the connector with the IHMain and connid, reads the "fields" list of the configuration's
 * "editStep", and assembles three categories: General (system name with the connector's icon, an
 * optional wizard launcher, an activation checkbox), Advanced settings for "list" and "switch"
 * fields, and Delete. Before the advanced fields are built, the saved value of every declared
 * field id is read from the preferences file named by connid into outConnParams. That map is
 * passed to the JavaScript functions that return list choices and supplies the current list and
 * switch values.
 */
package com.galnono.common.conf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.connectors.A_IHConn_Javascript;
import com.galnono.common.connectors.ConvertJsValueForJava;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class A_JSConnPrefsFragment extends BoxPrefsFragment {

    private static final String TAG = "IH_A_JSConnPrefsFragment";

    /**
     * Created again on each build with the connid being edited.
     */
    private A_IHConn_Javascript myConn;
    HashMap<String, Object> hmJsConn = new HashMap<String, Object>();
    /**
     * Saved value for each declared field id, null when never saved.
     */
    HashMap<String, Object> outConnParams = new HashMap<String, Object>();

    /**
     * Calls a static function of the connector script by name and converts the result to Java
     * objects; the cast expects the function to return an object, which arrives as a map.
     */
    private HashMap<String, Object>executeFunctionJs(String functionName, HashMap<String, Object>params) {
        Object obj = myConn.callStaticFunction(functionName, params);
        return (HashMap<String, Object>) ConvertJsValueForJava.convertValueForJava(obj);
    }

    public void buildPreferenceScreen() {
        EditTextPreference editTextPref;

        // GET CLASS
        Class<?> myConnClass = IHUtils.findConnectorClass(this.getActivity(), shortname);
        GalnoNoApplication application = (GalnoNoApplication) this.getActivity().getApplicationContext();
        IHMain ihMain = application.getIhMain();

        // This connector class is built with a (IHMain, String) constructor; on failure the method
        // returns without setting any preference screen.
        try {
            Constructor<?> ctor = myConnClass.getConstructor(IHMain.class, String.class);
            this.myConn = (A_IHConn_Javascript) ctor.newInstance(ihMain, this.connid);

        } catch (Exception e) {
            IHUtils.logError(TAG, "Error while getting editStep connector " + this.shortname, e);
            return;
        }

        // GET JS CONFIG
        hmJsConn = myConn.getConfiguration();
        // With no configuration or no editStep, lst stays null and only the General items, without
        // the wizard launcher, and the Delete category are shown.
        HashMap<String, Object> editStep = hmJsConn != null ? (HashMap<String, Object>) hmJsConn.get("editStep") : null;
        ArrayList<Object> lst = null;
        if (editStep != null) {
            lst = (ArrayList<Object>) editStep.get("fields");
        }

        // TOP
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());

        // GENERAL SETTINGS
        PreferenceCategory general_cat = new PreferenceCategory(root.getContext());
        general_cat.setTitle(ResourceIds.string.prefs_general);
        root.addPreference(general_cat);

        // System Name
        editTextPref = new EditTextPreference(root.getContext());
        editTextPref.setKey("pref_systemname");
        editTextPref.setTitle(ResourceIds.string.pref_name_title);
        editTextPref.setDialogTitle(ResourceIds.string.pref_name_title);
        editTextPref.setSummary(ResourceIds.string.pref_name_summary);

        try {
            // The icon name comes from the script, is lowercased and is looked up as a drawable of
            // the app package; a missing value or any other error is only logged and the
            // preference keeps no icon.
            Object imgObj = myConn.obtainJsObject("conn_icon");
            String conn_icon = imgObj.toString().toLowerCase();
            int id = getResources().getIdentifier(conn_icon, "drawable", getActivity().getPackageName());
            editTextPref.setIcon(id);
        } catch (Exception e) {
            IHUtils.logWarnWithError(TAG, "Warn JS icon", e);
        }

        general_cat.addPreference(editTextPref);

        // Wizard then
        if (lst != null) {
            // Only the first "wizard" field adds the launcher, because doSearch stops the loop
            // once it is found.
            boolean doSearch = true;
            Iterator iterator = lst.iterator();
            while (iterator.hasNext() && doSearch) {
                HashMap hashmap = (HashMap) iterator.next();
                String typeVal = (String) hashmap.get("type");
                if (typeVal != null && typeVal.equals("wizard")) {
                    doSearch = false;

                    Preference wizardPref = new Preference(root.getContext());
                    wizardPref.setKey("pref_startwizard");
                    wizardPref.setTitle(ResourceIds.string.pref_wizard_title);
                    wizardPref.setSummary(ResourceIds.string.pref_wizard_summary);
                    wizardPref.setIcon(ResourceIds.drawable.ic_flash_auto_black_48dp);

                    // Opens the wizard activity class the connector reports through
                    // getWizardClass.
                    Intent i = new Intent(this.getActivity(), myConn.getWizardClass());
                    wizardPref.setIntent(i);
                    general_cat.addPreference(wizardPref);
                }
            }
        }

        CheckBoxPreference activated_pref = new CheckBoxPreference(root.getContext());
        activated_pref.setKey("pref_activated");
        activated_pref.setTitle(ResourceIds.string.pref_activated_title);
        activated_pref.setSummary(ResourceIds.string.pref_activated_summary);
        // Defaults to true, the same default the wizard uses when it reads pref_activated.
        activated_pref.setDefaultValue(true);
        general_cat.addPreference(activated_pref);

        // ADDITIONAL SETTINGS ==> ADD TO FORM DYNAMICALLY
        if (editStep != null && lst != null) {
            // COLLECT SAVED PREFS TO SHARE VARIABLES
            if (lst != null) {
                // All values are collected before any list is built, so each getValues function
                // sees every saved field value and not only the fields before it.
                Map<String, ?> allPrefs = getActivity().getSharedPreferences(connid, Context.MODE_PRIVATE).getAll();
                for (HashMap<String, Object> field : (ArrayList<HashMap<String, Object>>) (ArrayList<?>) lst) {
                    if (field.get("id") != null) {
                        Object rel = allPrefs.get(field.get("id"));
                        outConnParams.put((String) (field.get("id")), rel);
                    }
                }
            }

            PreferenceCategory a_settings_cat = null;

            for (HashMap<String, Object> field : (ArrayList<HashMap<String, Object>>) (ArrayList<?>) lst) {
                String id = (String) field.get("id");
                String type = (String) field.get("type");

                // Null type and id become empty strings so the equals checks below cannot throw.
                if (type == null) {
                    type = "";
                }

                if (id == null) {
                    id = "";
                }

                // These are skipped because the system name and activation already appear under
                // General, the wizard field is the launcher above, and delete has its own
                // category.
                if (id.equals("pref_systemname") || id.equals("pref_activated") || type.equals("delete") || type.equals("wizard")) {
                    // Ignore fields that are already displayed  OR DELETE !!
                } else {
                    // Create Menu Category if necessary
                    if (a_settings_cat == null) {
                        a_settings_cat = new PreferenceCategory(root.getContext());
                        a_settings_cat.setTitle(ResourceIds.string.menu_advancedsettings);
                        root.addPreference(a_settings_cat);
                    }

                    if (type.equals("list")) {
                        final ListPreference jsList = new ListPreference(root.getContext());
                        jsList.setKey(id);
                        jsList.setTitle((String) field.get("name"));

                        // The field's "getValues" entry names the script function; its result
                        // holds a "values" list of maps with "id" and "name", and a missing list
                        // gives an empty choice list.
                        HashMap<String, Object> retFct = executeFunctionJs((String) field.get("getValues"), outConnParams);
                        ArrayList<Object> values = (ArrayList<Object>) retFct.get("values");
                        if (values == null) {
                            values = new ArrayList<Object>();
                        }

                        // The saved id picks the summary, e.g. values {id "1", name "Low"} and {id
                        // "2", name "High"} with saved "2" give entry values "1","2" and summary
                        // "High". A choice without a name leaves a null entry, and obj.get("id")
                        // must be present.
                        String vchoose = (String) this.outConnParams.get(id);
                        final String[] names = new String[values.size()];
                        final String[] valueIds = new String[values.size()];
                        String choosenName = null;

                        for (int i = 0 ; i < values.size() ; i++) {
                            HashMap<String, Object> obj = (HashMap<String, Object>) values.get(i);
                            if (obj.get("name") != null) {
                                names[i] = obj.get("name").toString();
                            }
                            valueIds[i] = obj.get("id").toString();
                            if (obj.get("id").toString().equals(vchoose)) {
                                choosenName = names[i];
                            }
                        }
                        jsList.setEntries(names);
                        jsList.setEntryValues(valueIds);
                        jsList.setValue(vchoose);
                        jsList.setSummary(choosenName);

                        jsList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                            // Finds the position of the chosen id to show its name as the summary;
                            // returning true lets the new value be stored.
                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                String str = (String) newValue;
                                int k = 0;
                                while (k < valueIds.length && !valueIds[k].equals(str)) {
                                    k++;
                                }
                                preference.setSummary(names[k]);
                                return true;
                            }
                        });

                        a_settings_cat.addPreference(jsList);

                    } else if (type.equals("switch")) {
                        CheckBoxPreference theCheckbox = new CheckBoxPreference(root.getContext());
                        theCheckbox.setKey(id);
                        theCheckbox.setTitle((String) field.get("name"));
                        try {
                            // A value never saved (null) or not a Boolean makes the unboxing
                            // throw; the error is logged and the checkbox keeps its default state.
                            theCheckbox.setChecked((Boolean) this.outConnParams.get(id));
                        } catch (Exception e) {
                            IHUtils.logWarnWithError(TAG, "Could not read " + id + " value", e);
                        }
                        a_settings_cat.addPreference(theCheckbox);

                    }
                }
            }
        }

        // DELETE
        PreferenceCategory delete_cat = new PreferenceCategory(root.getContext());
        delete_cat.setTitle(ResourceIds.string.menu_delete);
        root.addPreference(delete_cat);

        DeleteConnectorPrefDialog delPref= new DeleteConnectorPrefDialog(root.getContext());
        delPref.setKey("deleteConnDialog");
        // Not persistent: the item only opens the delete dialog, and nothing is stored under its
        // key.
        delPref.setPersistent(false);
        delPref.setTitle(ResourceIds.string.prefs_delsystem_title);
        delPref.setDialogTitle(ResourceIds.string.prefs_delsystem_title);
        delPref.setSummary(ResourceIds.string.prefs_delsystem_summary);
        delPref.setIcon(ResourceIds.drawable.ic_delete_black_48dp);
        delete_cat.addPreference(delPref);

        // SET ROOT
        setPreferenceScreen(root);
    }

    public int getResource() {return -1;}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
