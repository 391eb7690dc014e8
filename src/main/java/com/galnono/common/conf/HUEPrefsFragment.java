/*
 * Adds a "refresh_ip" action to a saved Hue connection's preference screen. Clicking it runs
 * bridge discovery. If a found bridge's id matches this connection's id, its new address is
 * written to the connection's preferences. A toast then reports the result.
 */
package com.galnono.common.conf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.widget.Toast;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds.StringIds;
import com.galnono.common.ResourceIds.XmlRes;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConn_HUE;
import com.galnono.common.connectors.hue.HUEBridge;
import com.galnono.common.connectors.hue.HUEBridges;

import java.util.Iterator;

public class HUEPrefsFragment extends BoxPrefsFragment {
    private ProgressDialog waitDlg;

    @Override
    public int getResource() {
        return XmlRes.prefs_hue;
    }

    @SuppressWarnings("unchecked")
    protected void findBridge() {
        // The progress dialog has no cancel listener, so cancelling it does not stop the
        // discovery.
        waitDlg = ProgressDialog.show(getActivity(), "", getResources().getString(StringIds.pref_hue_discover_progress), false, true);

        new IPUpdater().launch();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // The handler returns true to mark the click as handled.
        getPreferenceManager().findPreference("refresh_ip").setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                findBridge();
                return true;
            }
        });
    }
    
    public class IPUpdater extends IHAsyncTask<Object, Void, HUEBridges> {
        // Kept so a bridge found after the fragment is detached is still saved
        private final Context appContext = getActivity().getApplicationContext();

        @Override
        protected HUEBridges doInBackground(Object... params) {
            return IHConn_HUE.discoverBridge();
        }

        @Override
        protected void onPostExecute(HUEBridges result) {
            if (waitDlg != null) {
                try {
                    waitDlg.dismiss();
                } catch (Exception ex) {
                    IHUtils.logWarnWithError("HUEPreferences", "Error dismissing dialog", ex);
                }
            }
            
            String newIP = null;

            if (result != null && result.size() >= 1) {
                Iterator<HUEBridge> itr = result.iterator();
                while(itr.hasNext()){
                    HUEBridge aBridge = itr.next();

                    // A bridge matches when "HU_" plus its id equals connid, ignoring case, which
                    // is the form the wizard builds. Bridges without an id are skipped, and the
                    // first match ends the search.
                    if (aBridge.id != null && ("HU_" + aBridge.id).equalsIgnoreCase(connid)) {
                        SharedPreferences settings = appContext.getSharedPreferences(connid, Context.MODE_PRIVATE);
                        SharedPreferences.Editor ed = settings.edit();
                        ed.putString("hue_ip", aBridge.internalipaddress);
                        ed.commit();

                        newIP = aBridge.internalipaddress;
                        // Marks the preferences as changed through the application context, which
                        // is still valid after the fragment is detached.
                        IHMain.setPrefsDirty(true, appContext);
                        break;
                    }
                }
            }
            
            // After the fragment is detached no toast is shown, though a matching address has
            // already been saved.
            if (getActivity() != null) {
                // newIP is null when discovery found nothing or no bridge matched this connection.
                if (newIP != null) {
                    Toast.makeText(getActivity(), getString(StringIds.pref_hue_refreship_ok, newIP), Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(getActivity(), StringIds.pref_hue_refreship_ko, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
