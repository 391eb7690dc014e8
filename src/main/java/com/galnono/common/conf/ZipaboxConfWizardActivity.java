/*
 * Signs in to the Zipabox cloud, lets the user pick one of the account's boxes and saves it as a
 * connector keyed by the box serial. testAndConfirm runs ConnTester in the background. Its result
 * refills the spinner and the foundBoxes map under the same labels, and the spinner selection sets
 * selectedZipa, which getConnId and updatePrefs read. onCreate restores credentials for an
 * existing connector. A separate path acquires a multicast lock and registers a JmDNS listener
 * that records each resolved Zipabox service's host and port in bonjourDevicesIp.
 */
package com.galnono.common.conf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.IHConn_Zipabox;
import com.galnono.common.connectors.zipabox.Zipabox;
import com.galnono.common.IHUtils;
import com.galnono.common.R;

import java.util.ArrayList;
import java.util.HashMap;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

public class ZipaboxConfWizardActivity extends BoxConfWizardActivity implements AdapterView.OnItemSelectedListener {
    private static final String TAG = "IH_ZipaboxWizard";

    public static final int STEPS[] = {R.layout.zipabox_step1, R.layout.zipabox_step3};
    ProgressDialog waitDlg;
    private EditText login, password;
    private Zipabox selectedZipa;
    /**
     * Maps each spinner label to its box and is rebuilt on every ConnTester result.
     */
    private HashMap<String, Zipabox> foundBoxes = new HashMap<String, Zipabox>();
    private ArrayAdapter<CharSequence> adapterForSpinner;
    private Spinner boxes;
    private WifiManager.MulticastLock jmdnsLock = null;
    private Handler mDiscoverHandler = null;
    private JmDNS jmdns = null;
    private ServiceListener bonjourListener;
    /**
     * Maps a service name to its host:port string. It is filled from JmDNS callbacks, with each
     * write synchronized on the map itself.
     */
    private HashMap<String, String> bonjourDevicesIp = null;

    @Override
    protected int[] getSteps() { return STEPS; }

    @Override
    protected int getWizardTitle() { return R.string.pref_zipabox_wizard; }

    @Override
    protected String getConnId() { return (selectedZipa != null) ? "ZP_" + selectedZipa.serial : null; }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        bonjourDevicesIp = new HashMap<>();

        login = (EditText) findViewById(R.id.zipabox_wiz_login);
        password = (EditText) findViewById(R.id.zipabox_wiz_password);
        boxes = (Spinner) findViewById(R.id.zipabox_wiz_serial);

        adapterForSpinner = new ArrayAdapter<CharSequence>(this,
                android.R.layout.simple_spinner_item);
        adapterForSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        boxes.setAdapter(adapterForSpinner);
        boxes.setOnItemSelectedListener(this);

        // Only the credentials and the enabled flag are restored. The box list stays empty until
        // ConnTester runs.
        if(connid != null) {
            SharedPreferences settings = getSharedPreferences(connid, Context.MODE_PRIVATE);
            login.setText(settings.getString("zipabox_login", ""));
            password.setText(settings.getString("zipabox_password", ""));
            connectorEnabled = settings.getBoolean("pref_activated", true);
        }
    }

    protected void updatePrefs() {
        // Without a connector id nothing is written.
        if(connid == null) {IHUtils.logWarn(TAG, "boxUniqueId not found"); return; }

        SharedPreferences settings = getSharedPreferences(connid, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefs = settings.edit();

        prefs.putString("zipabox_login", login.getText().toString());
        prefs.putString("zipabox_password", password.getText().toString());
        if(selectedZipa != null)
            prefs.putString("zipabox_serial", selectedZipa.serial);

        prefs.putBoolean("pref_activated", connectorEnabled);

        // A new connector is named after the box name, or after its serial when the name is null
        // or empty.
        if (createMode) prefs.putString("pref_systemname",
                ((selectedZipa.name != null) && (!selectedZipa.name.equals(""))) ? selectedZipa.name : selectedZipa.serial);

        prefs.commit();

        IHMain.setPrefsDirty(true, this);
    }

    protected void testAndConfirm() {
        waitDlg = ProgressDialog.show(this, "",
                getResources().getString(R.string.msg_zipaboxtestconnection), false, true);

        new ConnTester().launch(login.getText().toString(), password.getText().toString());
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        String key = parent.getItemAtPosition(pos).toString();
        // Labels absent from foundBoxes, such as the not-found placeholder, leave selectedZipa as
        // it was.
        if (foundBoxes.get(key) != null)
            selectedZipa = foundBoxes.get(key);

    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) { }

    public class ConnTester extends IHAsyncTask<Object, Void, ArrayList<Zipabox>> {
        private boolean isTest = false;

        protected ArrayList<Zipabox> doInBackground(Object... params) {
            // The params are login then password. A null or empty list means no box was found.
            return IHConn_Zipabox.testConnectionAndGetBoxes((String) params[0], (String) params[1]);
        }

        @Override
        protected void onPostExecute(ArrayList<Zipabox> toList) {
            try { waitDlg.dismiss(); } catch (Exception e) { }

            // The adapter and the map are cleared together, so each label shown maps to a box from
            // this result only.
            adapterForSpinner.clear();
            foundBoxes.clear();
            if ((toList != null) && (!toList.isEmpty())) {
                for (Zipabox zb : toList) {
                    // The label is "name - serial", or the serial alone. For example, a box named
                    // Home with serial S1 shows as "Home - S1".
                    String key = "";
                    if ((zb.name != null) && (!zb.name.equals("")))
                        key = zb.name + " - ";
                    key += zb.serial;
                    foundBoxes.put(key, zb);
                    adapterForSpinner.add(key);

                }
                // selectedZipa is set from the spinner's current item right away, not only through
                // onItemSelected.
                String sItem = (String) boxes.getSelectedItem();
                if (sItem != null) {
                    selectedZipa = foundBoxes.get(sItem);
                }
            } else {
                adapterForSpinner.add(getResources().getString(R.string.pref_zipabox_discover_notfound));
                // With only the placeholder shown, selectedZipa is null, so getConnId returns
                // null.
                selectedZipa = null;
            }
        }

    }

    private void startDiscoverZipabox() {
        try {
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The multicast lock lets the device receive the multicast packets that mDNS discovery
            // uses. Because it is reference-counted, each acquire needs a matching release.
            jmdnsLock = wifi.createMulticastLock("GalnoNoSQDiscovery");
            jmdnsLock.setReferenceCounted(true);
            jmdnsLock.acquire();
        } catch (Exception e) {
            IHUtils.logErrorMessage("IH_ZipaboxWizard", "Could not acquire multicast lock");
            e.printStackTrace();
        }

        // Created lazily on the first call and bound to the calling thread's looper.
        if (mDiscoverHandler == null)
            mDiscoverHandler = new Handler();

        mDiscoverHandler.post(mDiscoverRunnable);
    }

    private Runnable mDiscoverRunnable = new Runnable() {
        @Override
        public void run() {
            // The JmDNS setup runs in a background task; the runnable only launches it.
            new IHAsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... voids) {
                    try {
                        // One JmDNS instance is created on first use and reused by later runs.
                        if (jmdns == null)
                            jmdns = JmDNS.create();


                        // A listener left from an earlier run is removed, followed by a
                        // 1000 ms pause, before a new listener replaces it.
                        if (bonjourListener != null) {
                            jmdns.removeServiceListener("_zipabox._tcp.local.", bonjourListener);
                            Thread.sleep(1000, 0);
                        }
                        bonjourListener = new ServiceListener() {
                            @Override
                            public void serviceAdded(ServiceEvent event) {
                                // Tries to record the address carried by the event, then asks
                                // JmDNS to resolve the service with a 5000 ms timeout. The answer
                                // is delivered to serviceResolved.
                                try { serviceResolved(event); } catch (Exception e) { e.printStackTrace(); }
                                jmdns.requestServiceInfo(event.getType(), event.getName(), 5000);
                            }

                            @Override
                            public void serviceRemoved(ServiceEvent event) {
                            }

                            @Override
                            public void serviceResolved(ServiceEvent event) {
                                String ip = null;
                                // Joins the first host address with the port, so address A and
                                // port 80 give A:80. Missing info leaves ip null.
                                try { ip = (event.getInfo().getHostAddresses())[0] + ":" + String.valueOf(event.getInfo().getPort()); }
                                catch (Exception e) { e.printStackTrace(); }

                                synchronized (bonjourDevicesIp) {
                                    // The first resolved address for each service name is kept,
                                    // and later ones for the same name are ignored.
                                    if ((ip != null) && (!bonjourDevicesIp.containsKey(event.getName())))
                                        bonjourDevicesIp.put(event.getName(), ip);
                                }

                                IHUtils.logWarn(TAG, "Service resolved: " + event.getInfo().getName() + " / " + (event.getInfo().getHostAddresses())[0] + " port:" + event.getInfo().getPort());
                            }
                        };
                        // Only services of type _zipabox._tcp.local. are watched.
                        jmdns.addServiceListener("_zipabox._tcp.local.", bonjourListener);

                    } catch (Exception e) { e.printStackTrace(); }
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    IHUtils.logDebug(TAG, "discovery started");
                }

            }.launch();

        }
    };

}
