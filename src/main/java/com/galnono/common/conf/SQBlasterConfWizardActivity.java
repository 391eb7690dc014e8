/*
 * Drives a three-step setup wizard for this connector: it reuses or obtains an auth token, lists
 * remote entries for the user to pick, downloads the chosen zip plus any queued files into the
 * private "sqbtemp" directory, then parses three package XML files to show device and pad counts
 * with one editable IP row per named service. onNextStep dispatches on the flipper's displayed
 * child, and asynchronous results come back through the callback classes, which call
 * downloadNextFile, showError, hideProgress or unzipPackage. Saving renames "sqbtemp" to the
 * connector ID directory and writes the token, identifier and per-service IPs to preferences named
 * after that ID.
 */
package com.galnono.common.conf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.AppLog;
import com.galnono.common.LayoutResIds;
import com.galnono.common.StringResIds;
import com.galnono.common.ViewIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.connectors.sqblaster.SQControlPads;
import com.galnono.common.connectors.sqblaster.SQDeviceConfigurations;
import com.galnono.common.connectors.sqblaster.SQService;
import com.galnono.common.connectors.sqblaster.SQServiceAttribute;
import com.galnono.common.connectors.sqblaster.SQServices;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class SQBlasterConfWizardActivity extends BaseWizardActivity implements AdapterView.OnItemSelectedListener {

    /**
     * One label layout per wizard step, returned by getStepLabels.
     */
    public static final int[] STEP_LABELS = {LayoutResIds.sqblaster_step1, LayoutResIds.sqblaster_step2, LayoutResIds.sqblaster_step3};

    d.a.i serviceListener;
    TextView leftText, rightText, statusText, progressText;
    private TextView deviceCountText, padCountText;
    private Spinner fileSpinner;
    Button loginButton;
    /**
     * Backing list of fileAdapter, so the spinner shows exactly these entries; it is cleared
     * before each new search.
     */
    List<com.b.a.a.a_2> files;
    /**
     * Queue read from its head by downloadNextFile; once it is empty the summary is shown.
     */
    List<com.b.a.a.a_2> pendingFiles;
    FileListAdapter fileAdapter;
    ProgressBar progressBar;

    ProgressDialog progressDialog = null;

    /**
     * A null or empty value means there is no token, and loginWithToken then makes no call. Saved
     * under "sqblaster_boxauthtoken".
     */
    String authToken = "";
    private String identifier = null;
    private String systemName = "";
    com.b.a.a.a_2 selectedFile = null;
    /**
     * Service name to IP as found by discovery; showSummary prefers these over saved IPs.
     */
    HashMap<String, String> discoveredIps = null;
    /**
     * Service name to the IP shown in the summary rows, rebuilt by each showSummary call and
     * written to preferences as "IP_" + name on save.
     */
    HashMap<String, String> serviceIps = null;
    d.a.a_2 jmdns = null;
    private WifiManager.MulticastLock multicastLock = null;
    Handler handler = null;
    /**
     * Reset to 0 whenever startDiscovery begins a new round.
     */
    int discoveryRetries = 0;
    Runnable discoveryTask = new DiscoveryRunnable(this);
    /**
     * Rows inflated by showSummary, kept so that a repeat call can remove them before adding new
     * ones instead of stacking duplicates.
     */
    private final List<View> serviceRows = new LinkedList<View>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        discoveredIps = new HashMap<String, String>();
        serviceIps = new HashMap<String, String>();

        leftText = (TextView)findViewById(ViewIds.sqblaster_step1_lefttext);
        rightText = (TextView)findViewById(ViewIds.sqblaster_step1_righttext);
        loginButton = (Button)findViewById(ViewIds.sqblaster_boxlogin);
        progressBar = (ProgressBar)findViewById(ViewIds.downloadProgressBar);
        statusText = (TextView)findViewById(ViewIds.downloadStatus);
        progressText = (TextView)findViewById(ViewIds.downloadProgressText);
        deviceCountText = (TextView) findViewById(ViewIds.tvNbDevices);
        padCountText = (TextView) findViewById(ViewIds.tvNbPads);

        loginButton.setOnClickListener(new LoginClickListener(this));

        pendingFiles = new LinkedList<com.b.a.a.a_2>();

        fileSpinner = (Spinner) findViewById(ViewIds.sqblaster_wiz_files);
        files = new LinkedList<com.b.a.a.a_2>();
        fileAdapter = new FileListAdapter(this, files, this);
        fileSpinner.setAdapter(fileAdapter);
        fileSpinner.setOnItemSelectedListener(this);

        // Runs before the saved token is read, so the screen starts in the logged-out state until
        // a login result replaces it.
        resetLoginState();
        // If connector is already defined, get settings
        if (connectorId != null) {
            // Each connector keeps its settings in a preferences file named after its ID, the same
            // file that saveSettings writes.
            SharedPreferences prefs = getSharedPreferences(connectorId, Context.MODE_PRIVATE);
            authToken = prefs.getString("sqblaster_boxauthtoken", null);
            identifier = prefs.getString("sqblaster_identifier", null);
            activated = prefs.getBoolean("pref_activated", true);
            systemName = prefs.getString("pref_systemname", "");
        } else {
            // New connector: nextInt(9999) yields 0 to 9998, so for example 42 makes
            // getConnectorId return "SQ_42".
            Random r = new Random();
            int rnum = r.nextInt(9999);
            identifier = String.valueOf(rnum);
        }

        // Log in with the saved token
        loginWithToken();
    }

    @Override
    protected int[] getStepLabels() {
        return STEP_LABELS;
    }

    @Override
    protected int getTitleResId() {
        return StringResIds.pref_sqblaster_wizard;
    }

    /**
     * Disables Next until a callback settles the login outcome; with a null or empty token no
     * dialog is shown, no call is made, and Next stays disabled.
     */
    private void loginWithToken() {
        nextButton.setEnabled(false);
        if (authToken != null && !authToken.equals("")) {
            // Cancelable indeterminate dialog, dismissed later through hideProgress, showError or
            // resetLoginState.
            progressDialog = ProgressDialog.show(this, "", getResources().getString(StringResIds.pref_sqblaster_logging_in_box), false, true);
            com.b.a.a_2 api = com.b.a.a_2.a("YOUR_BOX_API_KEY");
            api.a(authToken, new LoginCallback(this));
        }
    }

    @Override
    protected void onNextStep() {
        // The superclass advances the flipper first, so the checks below see the step just
        // entered.
        super.onNextStep();
        if (isAtDiscoveryStep()) {
            startDiscovery();
        } else if (viewFlipper.getDisplayedChild() == 1) {
            nextButton.setEnabled(false);
            progressDialog = ProgressDialog.show(this, "", getResources().getString(StringResIds.pref_sqblaster_searching_files), false, true);
            com.b.a.a_2 searchApi = com.b.a.a_2.a("YOUR_BOX_API_KEY");
            // Both lists are emptied before the search so results from an earlier visit to this
            // step do not accumulate, and the adapter is notified at once so the spinner clears.
            pendingFiles.clear();
            files.clear();
            fileAdapter.notifyDataSetChanged();
            searchApi.a(authToken, 0L, new String[]{"simple"}, new SearchCallback(this));
        } else if (viewFlipper.getDisplayedChild() == 2) {
            nextButton.setEnabled(false);
            // Downloading file
            com.b.a.a_2 downloadApi = com.b.a.a_2.a("YOUR_BOX_API_KEY");
            // Created on demand because showSummary and saveSettings both look for the downloaded
            // content here.
            File tempDir = new File(getApplicationContext().getFilesDir(), "sqbtemp");
            if (!tempDir.exists()) {
                tempDir.mkdir();
            }

            AppLog.info("IH_SQBlasterConfWizardActivity", "Downloading to " + tempDir.getPath() + File.separator
                    + "sqremote.zip");
            // Any earlier zip is deleted so the download starts from an absent file.
            File f = new File(tempDir.getPath() + File.separator + "sqremote.zip");
            if (f.exists()) {
                f.delete();
            }

            statusText.setText(getString(StringResIds.downloading_file, selectedFile.b()));
            // The bar's maximum comes from e() of the selected entry, narrowed from long to int.
            progressBar.setMax((int)selectedFile.e());
            progressBar.setProgress(0);

            // ZipDownloadCallback is given the target directory and file so it can handle the
            // archive once the download ends.
            downloadApi.a(authToken, selectedFile.a(), f, null, new ZipDownloadCallback(this, tempDir, f));
        }
    }

    /**
     * Called as each download completes; it reads the head of pendingFiles without removing it, so
     * the caller must drop finished entries or the same one is fetched again. An empty queue ends
     * the sequence with showSummary.
     */
    final void downloadNextFile() {
        if (pendingFiles.size() == 0) {
            showSummary();
        } else {
            com.b.a.a.a_2 currentFile = pendingFiles.get(0);

            com.b.a.a_2 downloadApi = com.b.a.a_2.a("YOUR_BOX_API_KEY");
            File tempDir = new File(getApplicationContext().getFilesDir(), "sqbtemp");

            AppLog.info("IH_SQBlasterConfWizardActivity", "Downloading2 to " + tempDir.getPath() + File.separator
                    + currentFile.b());
            // The local file takes the entry's b() value as its name inside "sqbtemp", so a
            // same-named earlier file is replaced.
            File f = new File(tempDir.getPath() + File.separator + currentFile.b());
            if (f.exists()) {
                f.delete();
            }

            statusText.setText(getString(StringResIds.downloading_file, currentFile.b()));
            progressBar.setMax((int)currentFile.e());
            progressBar.setProgress(0);

            downloadApi.a(authToken, currentFile.a(), f, null, new FileDownloadCallback(this, currentFile, tempDir, f));
        }
    }

    /**
     * Builds the last step only when PackageServices.xml, PackageDevices.xml and
     * PackageControlPads.xml all exist and all parse; otherwise the exception is printed, nothing
     * is shown and Next is left as it was.
     */
    private void showSummary() {
        Serializer serializer = new Persister();
        File tempDir = new File(getApplicationContext().getFilesDir(), "sqbtemp");
        if (!tempDir.exists()) {
            tempDir.mkdir();
        }

        File servicesFile = new File(tempDir, "PackageServices.xml");
        File devicesFile = new File(tempDir, "PackageDevices.xml");
        File padsFile = new File(tempDir, "PackageControlPads.xml");

        SQServices services = null;
        SQDeviceConfigurations devices = null;
        SQControlPads controlPads = null;

        if (servicesFile.exists() && devicesFile.exists() && padsFile.exists()) {
            try {
                services = serializer.read(SQServices.class, servicesFile);
                devices = serializer.read(SQDeviceConfigurations.class, devicesFile);
                controlPads = serializer.read(SQControlPads.class, padsFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (services != null && devices != null && controlPads != null) {
            deviceCountText.setText(String.valueOf(devices.sqdevconfs.size()));
            padCountText.setText(String.valueOf(controlPads.sqcontrolpads.size()));

            LinearLayout sqSuccessPart = (LinearLayout) findViewById(ViewIds.sqSuccessPart);
            sqSuccessPart.setVisibility(View.VISIBLE);
            // Removes the rows from a previous call before rebuilding.
            for (View row : serviceRows) {
                sqSuccessPart.removeView(row);
            }
            serviceRows.clear();
            serviceIps.clear();
            SharedPreferences prefs = getSharedPreferences(connectorId, Context.MODE_PRIVATE);

            if (services.sqservices != null) {
                for (SQService svc : services.sqservices) {
                    // Only attributes named "name" produce rows; a name repeated across services
                    // maps to one key and so gets a single row.
                    for (SQServiceAttribute att : svc.sqattributes) {
                        // If it's the name, get corresponding IP
                        if (att.name.equals("name")) {
                            if (discoveredIps.containsKey(att.value)) {
                                AppLog.info("IH_SQBlasterConfWizardActivity", "Found SQBlaster " + att.value + " with IP " + discoveredIps.get(att.value));
                                serviceIps.put(att.value, discoveredIps.get(att.value));
                            } else {
                                // Falls back to the IP saved for that name, or "" when none was
                                // saved; for example "Kitchen", not discovered and never saved,
                                // gets an empty field.
                                serviceIps.put(att.value, prefs.getString("IP_" + att.value, ""));
                            }
                        }
                    }
                }
            }
            LayoutInflater inf = getLayoutInflater();
            // HashMap key order is unspecified, so the rows can appear in any order.
            for (String deviceName : serviceIps.keySet()) {
                View v = inf.inflate(LayoutResIds.sqblaster_step3_sub, null);
                TextView nameTxt = (TextView)v.findViewById(ViewIds.sqrow_name);
                EditText ipTxt = (EditText)v.findViewById(ViewIds.sqrow_ip);
                nameTxt.setText(deviceName + " :");
                ipTxt.setText(serviceIps.get(deviceName));
                ipTxt.setTag(deviceName);
                ipTxt.addTextChangedListener(new IpTextWatcher(this, ipTxt));
                sqSuccessPart.addView(v);
                serviceRows.add(v);
            }

            // Reached only when all three packages loaded, so Next is enabled only for a complete
            // summary.
            nextButton.setEnabled(true);
        }
    }

    /**
     * Holds a reference-counted multicast lock while discovery runs, which stopDiscovery releases;
     * failing to get the lock is logged and discovery is posted anyway.
     */
    private void startDiscovery() {
        discoveryRetries = 0;
        // Get multicast lock
        try {
            WifiManager wifi = (WifiManager)getSystemService(android.content.Context.WIFI_SERVICE);
            multicastLock = wifi.createMulticastLock("GalnoNoSQDiscovery");
            multicastLock.setReferenceCounted(true);
            multicastLock.acquire();
        } catch (Exception e) {
            AppLog.warn("IH_SQBlasterConfWizardActivity", "Could not acquire multicast lock");
            e.printStackTrace();
        }

        if (handler == null) {
            // Created lazily on the thread calling startDiscovery and reused afterwards, so
            // discoveryTask runs on that thread's looper.
            handler = new Handler();
        }
        handler.post(discoveryTask);
    }

    /**
     * Leaves Next disabled so the user cannot move on after a failed step.
     */
    final void showError(String message) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        Toast.makeText(getApplicationContext(), "Error : " + message, Toast.LENGTH_LONG).show();
        nextButton.setEnabled(false);
    }

    /**
     * Counterpart of showError: enables Next and closes any open dialog.
     */
    final void hideProgress() {
        nextButton.setEnabled(true);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Logged-out view: Next disabled and the button labelled for signing in.
     */
    final void resetLoginState() {
        nextButton.setEnabled(false);
        leftText.setText("");
        rightText.setText(getString(StringResIds.not_logged_in));
        loginButton.setText("Box.net login");
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onWizardFinished() {}

    @Override
    protected void stopDiscovery() {
        try {
            if (jmdns != null) {
                // Passes the service type string and the same listener field to jmdns.b; any
                // exception here or from the release is printed and ignored.
                jmdns.b("_http._tcp.local.", serviceListener);
            }
            if (multicastLock != null) {
                multicastLock.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void saveSettings() {
        // Without a connector ID nothing is saved and the downloaded files stay in "sqbtemp".
        if (connectorId == null) {
            AppLog.error("IH_SQBlasterConfWizardActivity", "Connector ID not found");
        } else {
            // Preferences are written only after "sqbtemp" has moved to the connector directory,
            // so the settings are not stored unless the files are in place.
            if (renameTempDirectory(connectorId)) {
                SharedPreferences prefs = getSharedPreferences(connectorId, Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = prefs.edit();

                ed.putString("sqblaster_boxauthtoken", authToken);
                ed.putString("sqblaster_identifier", identifier);
                ed.putBoolean("pref_activated", activated);
                // The system name is stored only when useSystemName is set.
                if (useSystemName) {
                    ed.putString("pref_systemname", systemName);
                }

                // Save IPs
                if (serviceIps.size() > 0) {
                    for (String serviceName : serviceIps.keySet()) {
                        ed.putString("IP_" + serviceName, serviceIps.get(serviceName));
                    }
                }

                ed.commit();
                IHMain.setPrefsDirty(true, this);
            } else {
                AppLog.warn("IH_SQBlasterConfWizardActivity", "Error while renaming SQ Directory");
            }
        }
    }

    /**
     * Moves files/sqbtemp to files/<connectorId>, for example files/SQ_42, returning false if
     * "sqbtemp" is missing or not a directory, or if renameTo fails.
     */
    private boolean renameTempDirectory(String connectorId) {
        boolean result = false;
        File tempDir = new File(getApplicationContext().getFilesDir(), "sqbtemp");
        if (!tempDir.exists() || !tempDir.isDirectory()) {
            return result;
        }

        File newDir = new File(tempDir.getParent(), connectorId);
        // An existing target is emptied one level deep and deleted before the rename.
        if (newDir.exists()) {
            if (newDir.isDirectory()) {
                String[] children = newDir.list();
                for (int i = 0; i < children.length; i++) {
                    new File(newDir, children[i]).delete();
                }
            }
            newDir.delete();
        }

        result = tempDir.renameTo(newDir);

        return result;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        com.b.a.a.a_2 bf = (com.b.a.a.a_2) adapterView.getItemAtPosition(i);
        if (bf != null) {
            selectedFile = bf;
            // Drops the last four characters, so "Lounge.zip" becomes "Lounge"; the value needs at
            // least four characters.
            systemName = bf.b().substring(0, bf.b().length() - 4);
            nextButton.setEnabled(true);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Returns "SQ_" plus the identifier, or null when no identifier is set.
     */
    @Override
    protected String getConnectorId() {
        if (identifier != null && !identifier.equals("")) {
            return "SQ_" + identifier;
        } else {
            return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 100: result 1 carries a new token in "AUTH_TOKEN"; result 2 shows an error and
        // retries with the token already held.
        if (requestCode == 100) {
            if (resultCode == 1) {
                authToken = data.getStringExtra("AUTH_TOKEN");
                loginWithToken();
            } else if (resultCode == 2) {
                Toast.makeText(getApplicationContext(), "Error : Unable to log into Box", Toast.LENGTH_LONG).show();
                loginWithToken();
            }
        }
    }

    /**
     * Extracts each entry of zipFile under unzipDir and returns true only if the whole archive was
     * read without an IOException. Entry names are appended directly to unzipDir, so it must end
     * with a separator.
     */
    final boolean unzipPackage(String unzipDir, String zipFile) {
        boolean result = false;
        FileInputStream fis = null;
        ZipInputStream zis = null;
        FileOutputStream fout = null;
        try {
            fis = new FileInputStream(zipFile);
            zis = new ZipInputStream(new BufferedInputStream(fis));
            // Canonical path plus separator, so a sibling such as "sqbtemp2" does not pass the
            // prefix check.
            String targetDir = new File(unzipDir).getCanonicalPath() + File.separator;
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                byte[] buffer = new byte[1024];
                int length;

                String entryPath = ze.getName();

                // Skip entries that would land outside the target directory
                if (!new File(unzipDir + entryPath).getCanonicalPath().startsWith(targetDir)) {
                    zis.closeEntry();
                    continue;
                }

                File outFile = new File(unzipDir + entryPath);
                if (ze.isDirectory()) {
                    outFile.mkdirs();
                    zis.closeEntry();
                    continue;
                }
                // Parent directories are created because an entry can name a nested path before
                // any directory entry for it appears.
                outFile.getParentFile().mkdirs();

                fout = new FileOutputStream(outFile);
                // Each chunk is passed through baos and written at once, so the output receives
                // the bytes in the order they are read.
                while((length = zis.read(buffer)) != -1) {
                    baos.write(buffer, 0, length);
                    fout.write(baos.toByteArray());
                    baos.reset();
                }
                fout.close();
                // Cleared after closing so the finally block does not close the same stream again.
                fout = null;
                zis.closeEntry();
            }
            zis.close();
            // Reached only after the entry loop ends normally.
            result = true;
        } catch(IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(fout);
            IOUtils.closeQuietly(zis);
            IOUtils.closeQuietly(fis);
        }

        return result;
    }
}
