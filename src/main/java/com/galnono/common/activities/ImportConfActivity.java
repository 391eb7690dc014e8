/*
 * Imports exported preferences from a file handed over by an intent, either as plain JSON or as a
 * zip that may be password protected. onCreate checks the license, closes the current device
 * activity and passes the intent's data URI to importUri. Content URIs are copied to a cache file;
 * other URIs are used as a path after a storage permission check, whose answer arrives in
 * onRequestPermissionsResult. importPath sends zips through importEncryptedZip and extractZip to
 * the packed galnono_export.json, and any other file goes through importFile and importStream into
 * showImportDialog. The checked sections reach applyImport, which saves them, reloads IHMain and
 * returns to DetailedHAActivity.
 */
package com.galnono.common.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galnono.common.DetailedHAActivity;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.common.LiteLimitDialog;
import com.galnono.common.common.serializable.MultiplePreferencesObjects;
import com.galnono.common.common.serializable.PreferencesObjects;
import com.galnono.common.config.LicenseManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class ImportConfActivity extends BaseActivity {
    private static final String STRTAG = "IH_ImportConfActivity";

    /**
     * Shared IHMain taken from the application in onCreate, used to close the current device
     * activity and to reload after an import.
     */
    IHMain ihMain;
    /**
     * keys and labels are parallel: keys[i] is a preferences section key or "FILES", and labels[i]
     * is its text in the dialog. selectedIndices holds the positions the OK handler will import.
     */
    ArrayList<String> keys = new ArrayList<String>();
    ArrayList<String> labels = new ArrayList<String>();
    ArrayList<Integer> selectedIndices = new ArrayList<Integer>();

    /**
     * Kept in a field so the permission callback can resume the import of the same file after the
     * user answers.
     */
    private String filePath = null;

    /**
     * Copies the stream into a new cache file named config…<extension>, 1 KB at a time, and
     * returns its absolute path, or null on any error. The input stream is closed here, so the
     * caller must not reuse it.
     */
    private String copyToTempFile(InputStream stream, String extension) {
        File cachedir = getCacheDir();
        File file = null;
        OutputStream output = null;

        try {
            file = File.createTempFile("config", extension, cachedir);
            output = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int len = 0;
            // read returns -1 at end of stream, which ends the loop; the copy keeps only the len
            // bytes each read actually filled.
            while((len = stream.read(buffer)) > 0){
                output.write(buffer,0,len);
            }
            output.close();
            stream.close();
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The second closes in finally cover the error path; closing an already closed stream
            // has no effect under the Closeable contract.
            try { if (output != null) output.close(); } catch (IOException e) { }
            try { if (stream != null) stream.close(); } catch (IOException e) { }
        }
    }

    /**
     * Error dialog whose OK button ends the activity, so a failed import leaves nothing half open.
     */
    private void showImportError() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        final EditText input = new EditText(this);

        adb.setMessage("Invalid configuration export file");
        adb.setTitle("Error");
        adb.setView(input);

        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try { ImportConfActivity.this.finish(); }
                catch (Throwable e) { IHUtils.logWarning(STRTAG, "IMPORT could not quit"); }
            }
        });

        adb.show();
    }

    /**
     * Content URIs have no file path, so their data is copied to a cache file. The file gets
     * ".zip" when the MIME type mentions zip and ".json" otherwise, because importPath chooses the
     * route by that suffix. Other URIs are read in place by path, which needs the storage
     * permission first.
     */
    private void importUri(Uri uri, String mimeType) throws Exception
    {
        if (uri.getScheme().equals("content")) {
            String extension = ".json";
            if (mimeType != null && mimeType.contains("zip")) {
                extension = ".zip";
            }

            InputStream inputStream = null;
            try {
                inputStream = getContentResolver().openInputStream(uri);
                filePath = copyToTempFile(inputStream, extension);
            } catch (Exception ex) {
                IHUtils.logError(STRTAG, "Could not copy stream file", ex);
            }

            // If the copy failed, filePath is null and importPath throws, which onCreate catches
            // and turns into the error dialog.
            importPath(filePath);
        } else {
            filePath = uri.getPath();

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                importPath(filePath);
            } else {
                IHUtils.logDebug(STRTAG, "Requestiong permission");
                // Request code 5214 must match the case in onRequestPermissionsResult, where the
                // import continues once the user answers.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5214);
            }
        }
    }

    /**
     * Writes the chosen sections with IHUtils.importPreferences and shows a success or error
     * toast. On either outcome it marks preferences dirty, reloads IHMain and restarts
     * DetailedHAActivity with CLEAR_TOP so the activities above it are removed, then closes
     * itself.
     */
    private void applyImport(MultiplePreferencesObjects pmpo) {
        boolean result = IHUtils.importPreferences(this, pmpo, true);

        if (result) {
            Toast.makeText(this, ResourceIds.StringIds.confimport_success, Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(this, ResourceIds.StringIds.confimport_error, Toast.LENGTH_LONG).show();
        }

        IHMain.setPrefsDirty(true, this);
        ihMain.performIHMainReload();

        Intent intent = new Intent(this, DetailedHAActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * A password is asked for only when the zip reports encryption; an unencrypted zip is
     * extracted straight away.
     */
    private void importEncryptedZip(final ZipFile zipFile) throws ZipException, IOException
    {
        if (zipFile.isEncrypted()) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            final EditText input = new EditText(this);

            adb.setMessage("Please enter the config file password");
            adb.setTitle("Password");
            adb.setView(input);

            // The OK listener is left null here and attached in onShow instead, so a click does
            // not dismiss the dialog and a wrong password can be retried in place.
            adb.setPositiveButton("OK", null);
            adb.setNegativeButton(ResourceIds.StringIds.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    finish();
                }
            });

            final AlertDialog dialog = adb.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Button button = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String password = input.getText().toString();
                            try {
                                zipFile.setPassword(password);
                                extractZip(zipFile);
                            } catch (ZipException ex) {
                                // Only the exception's message text separates a wrong password
                                // from other zip errors here, and each case gets its own toast
                                // while the dialog stays open.
                                if (ex.getMessage().contains("Wrong Password")) {
                                    Toast.makeText(getApplicationContext(), ResourceIds.StringIds.msg_password_error, Toast.LENGTH_LONG).show();
                                    IHUtils.logError(STRTAG, "Invalide password", ex);
                                } else {
                                    Toast.makeText(getApplicationContext(), ResourceIds.StringIds.msg_error_unknown, Toast.LENGTH_LONG).show();
                                    IHUtils.logError(STRTAG, "Unknown error", ex);
                                }
                            } catch (Exception ex) {
                                Toast.makeText(getApplicationContext(), ResourceIds.StringIds.confimport_error, Toast.LENGTH_LONG).show();
                                IHUtils.logError(STRTAG, "Could not import file", ex);
                            }
                        }
                    });
                }
            });

            dialog.show();
        }
        else {
            extractZip(zipFile);
        }
    }

    /**
     * The finally block closes the file stream even when parsing or the dialog setup throws.
     */
    private void importFile(File file) throws IOException
    {
        InputStream inputStream = new FileInputStream(file);
        try {
            importStream(inputStream);
        } finally {
            inputStream.close();
        }
    }

    /**
     * Reads the whole stream line by line, joining lines with "\n", and hands the text to
     * showImportDialog; a null stream returns without showing anything.
     */
    private void importStream(InputStream inputStream) throws IOException
    {
        BufferedReader reader;

        if (inputStream == null) {
            return;
        }

        StringBuffer contentSB = new StringBuffer();
        reader = new BufferedReader(new InputStreamReader(inputStream));

        String chaine = null;
        if (inputStream != null) {
            while ((chaine = reader.readLine()) != null) {
                contentSB.append(chaine+"\n");
            }
        }
        inputStream.close();

        showImportDialog(contentSB.toString());
    }

    /**
     * The route depends only on the path suffix, compared in lower case: "export.ZIP" goes the zip
     * way and "export.json" is read as text. A file that zip4j rejects as a zip throws and ends in
     * the error dialog.
     */
    private void importPath(String path) throws Exception {
        if (path.toLowerCase().endsWith("zip")) {
            ZipFile zipFile = new ZipFile(new File(path));

            if (!zipFile.isValidZipFile()) {
                throw new Exception("Invalid zip file");
            }

            importEncryptedZip(zipFile);
        }
        else {
            importFile(new File(path));
        }
    }

    private void extractZip(ZipFile zipFile) throws ZipException, IOException
    {
        // All entries are unpacked into the cache directory, but only galnono_export.json at its
        // top level is read; if that file is absent, FileNotFoundException is thrown.
        zipFile.extractAll(getCacheDir().getPath());

        File file = new File(getCacheDir().getPath() + "/galnono_export.json");
        if (file.exists()) {
            importFile(file);
        }
        else {
            throw new FileNotFoundException(file.getPath() + " not found");
        }
    }

    /**
     * Parses the text as MultiplePreferencesObjects and lists each prefsArray section, plus a
     * "FILES" entry when dirsArray is not empty, all checked at first. A parse exception or a null
     * result falls through to the error toast at the end.
     */
    private void showImportDialog(String content) {
        try {
            final MultiplePreferencesObjects pmpoParsed = IHUtils.createMapper().readValue(content, MultiplePreferencesObjects.class);

            if (pmpoParsed != null) {
                ArrayList<String> keysList = new ArrayList<String>(pmpoParsed.prefsArray.keySet());

                // "DEFAULT" always sorts first, the rest alphabetically
                Collections.sort(keysList, new Comparator() {
                    public int compareKeys(String key1, String key2) {
                        if (key1.equals("DEFAULT")) return -1;
                        else if (key2.equals("DEFAULT")) return 1;
                        else return key1.compareTo(key2);
                    }

                    // The raw Comparator gets Objects, so compare casts them and delegates.
                    // Example: keys b, DEFAULT, DASH sort to DEFAULT, DASH, b, because
                    // String.compareTo puts upper-case "DASH" before lower-case "b".
                    public int compare(Object o1, Object o2) {
                        return compareKeys((String) o1, (String) o2);
                    }
                });

                // Build items list
                for (String key : keysList) {
                    keys.add(key);
                    // After add, indexOf returns the key's new position here, so every entry
                    // starts in selectedIndices, matching the all-true selectedArray below.
                    selectedIndices.add(keys.indexOf(key));

                    // DEFAULT and DASH get fixed header titles; any other key is labelled as a
                    // system, using that section's "pref_systemname" string.
                    if (key.equals("DEFAULT")) {
                        labels.add(getString(ResourceIds.StringIds.pref_header_main_title));
                    } else if (key.equals("DASH")) {
                        labels.add(getString(ResourceIds.StringIds.pref_header_dashboard_title));
                    } else {
                        PreferencesObjects pmpo = pmpoParsed.prefsArray.get(key);
                        labels.add(getString(ResourceIds.StringIds.confimport_system, pmpo.strArray.get("pref_systemname")));
                    }
                }
                if (pmpoParsed.dirsArray.size() > 0) {
                    keys.add("FILES");
                    selectedIndices.add(keys.indexOf("FILES"));
                    labels.add(getString(ResourceIds.StringIds.confimport_files));
                }

                // labels has one entry per key, so toArray fills this presized array in place.
                String[] labelsArray = new String[keys.size()];
                labelsArray = labels.toArray(labelsArray);

                boolean[] selectedArray = new boolean[keys.size()];
                for (int idx = 0; idx < selectedArray.length; ++idx) {
                    selectedArray[idx] = true;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(ImportConfActivity.this);
                builder.setTitle(ResourceIds.StringIds.confimport_importtitle)
                        .setMultiChoiceItems(labelsArray, selectedArray, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int idx, boolean isChecked) {
                                // Checkbox changes update selectedIndices, which is the only thing
                                // the OK handler reads.
                                if (isChecked) {
                                    selectedIndices.add(idx);
                                } else {
                                    selectedIndices.remove(selectedIndices.indexOf(idx));
                                }
                            }
                        })
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                MultiplePreferencesObjects pmpoNew = new MultiplePreferencesObjects();

                                // Builds a fresh object holding only the selected parts. "FILES"
                                // copies the whole dirsArray, and every other key copies its
                                // matching prefsArray entry.
                                for (int idx : selectedIndices) {
                                    if (keys.get(idx).equals("FILES")) {
                                        pmpoNew.dirsArray = pmpoParsed.dirsArray;
                                    } else {
                                        pmpoNew.prefsArray.put(keys.get(idx), pmpoParsed.prefsArray.get(keys.get(idx)));
                                    }
                                }

                                applyImport(pmpoNew);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                finish();
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();

                // Returning here skips the error toast, which is reached only on a parse failure
                // or a null result.
                return;
            }
        } catch (Exception ex) {
            IHUtils.logError(STRTAG, "Error importing", ex);
        }

        Toast.makeText(this, ResourceIds.StringIds.confimport_error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mKioskAllowBack = true;

        GalnoNoApplication app = (GalnoNoApplication) getApplicationContext();
        ihMain = app.getIhMain();

        // Without a license only the limit dialog is shown, and dismissing it closes the activity,
        // so no import starts.
        if(!LicenseManager.getInstance().isLicensed())
        {
            LiteLimitDialog dialog = new LiteLimitDialog(this, ResourceIds.StringIds.liteversion_feature);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            dialog.show();
        }
        else {
            // Exit current IHActivity
            if (ihMain.getCurrentIHDevActivity() != null)
                ihMain.getCurrentIHDevActivity().finish();

            // Get intent, action and MIME type
            Intent intent = getIntent();

            String intentAction = intent.getAction();
            String intentType = intent.getType();

            IHUtils.logInfo(STRTAG, "IMPORT action = " + intentAction);
            IHUtils.logInfo(STRTAG, "IMPORT type = " + intentType);
            IHUtils.logInfo(STRTAG, "IMPORT data = " + intent.getData());

            // Logs every intent extra to help diagnose what the sending app passed.
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                Set<String> keys = bundle.keySet();
                for (String key : keys) {
                    IHUtils.logInfo(STRTAG, "IMPORT BUNDLE " + key + " = " + bundle.get(key));
                }
            }

            Uri intentUri = getIntent().getData();
            String mimeType = getIntent().getType();
            if (intentUri != null) {
                try {
                    getIntent().setData(null);
                    importUri(intentUri, mimeType);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    showImportError();
                    IHUtils.logDebug(STRTAG, "IMPORT err importing", ex);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        IHUtils.logDebug(STRTAG, "onRequestpermissionresult");

        switch (requestCode) {
            // A grant resumes the import of filePath saved in importUri. A denial or a cancelled
            // request, which gives empty result arrays, closes the activity.
            case 5214: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    try {
                        importPath(filePath);
                    } catch (Exception ex) {
                        showImportError();
                        IHUtils.logDebug(STRTAG, "Error importing file", ex);
                    }
                } else {
                    finish();
                }
                return;
            }
        }
    }

}
