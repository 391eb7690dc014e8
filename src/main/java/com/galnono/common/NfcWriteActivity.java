/*
 * Writes one scene, camera or group to an NFC tag. onResume reads the action type and unique id
 * from the launching intent, looks the target up through the application's main object, labels the
 * screen and enables foreground dispatch; onPause disables it. A discovered tag reaches the
 * activity through onNewIntent. That method performs one write only if a write is pending, then
 * vibrates, updates the image and text with the result and reports it to analytics.
 */
package com.galnono.common;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.activities.BaseActivity;
import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.groups.IHGroup;

/**
 * Used when the user tries to write an NFC tag.
 */

public class NfcWriteActivity extends BaseActivity {

    // Main init vars.
    private GalnoNoApplication application;
    private IHMain ihMain;
    private NfcAdapter nfcAdapter;
    /**
     * Set when dispatch is enabled and cleared by the first tag received, so further tags are
     * ignored until the next onResume enables dispatch again.
     */
    private boolean writePending;

    // Action vars.
    private int actionType;
    /**
     * Only one of device or group is assigned for a given action type: device for types 1 and 2,
     * group for type 3.
     */
    private IHDevice device;
    private IHGroup group;

    private void enableNfcDispatch() {
        if (nfcAdapter != null) {
            writePending = true;
            // The pending intent targets this same activity with FLAG_ACTIVITY_SINGLE_TOP, so a
            // discovered tag is delivered to the running instance through onNewIntent rather than
            // to a new instance.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass())
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            IntentFilter[] intentFiltersArray = new IntentFilter[]{new IntentFilter("android.nfc.action.TAG_DISCOVERED")};
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, (String[][]) null);
        }
    }

    private void disableNfcDispatch() {
        // Foreground dispatch has to be turned off before the activity leaves the foreground,
        // which is why onPause calls this.
        if (nfcAdapter != null) {nfcAdapter.disableForegroundDispatch(this);}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Init main vars.
        mKioskAllowBack = true;
        setContentView(R.layout.activity_nfcwrite);
        this.application = (GalnoNoApplication) getApplication();
        this.ihMain = this.application.getIhMain();

        this.writePending = false;

        // Init NFC vars.
        this.nfcAdapter = NfcAdapter.getDefaultAdapter(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (writePending) {
            // Clearing the flag before writing means each enabled dispatch gives at most one write
            // attempt, even when the write throws.
            writePending = false;
            boolean success = false;
            // Write is pending: check intent to retrieve tag and create content.
            Tag tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            try {
                // An actionType other than 1, 2 or 3, including the default 0, performs no write
                // and leaves success false, so the failure text is shown below.
                switch(actionType) {
                    case 1: // Scene
                        // If the stored device is not a DevScene, the ClassCastException is caught
                        // below like any write error and its message is shown in the dialog.
                        success = ihMain.writeNfcScene(tag, (DevScene)device);
                        break;
                    case 2: // Camera
                        success = ihMain.writeNfcCamera(tag, (DevCamera)device);
                        break;
                    case 3: // Group
                        success = ihMain.writeNfcGroup(tag, group);
                        break;
                }
            } catch(Exception e) {
                // Alert dialog will be shown.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The exception's message becomes the dialog text, and success stays false, so the
                // failure text is still set below.
                builder.setMessage(e.getMessage())
                        .setTitle(R.string.nfc_write_error).setCancelable(true)
                        .setNeutralButton(R.string.menu_close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) { dialog.cancel(); }
                        });

                // Create the AlertDialog object and show it.
                AlertDialog msg = builder.create();
                msg.show();
            }

            // Make vibration.
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) {
                // Vibrates for 300 ms whether the write succeeded or not.
                v.vibrate(300L);
            }

            // Update UI view.
            TextView textBottom = (TextView)findViewById(R.id.textBottom);
            // Only a successful write swaps the NFC image; on failure the image is left as it was.
            if (success) {
                ((ImageView)findViewById(R.id.imageNfc)).setImageResource(R.drawable.nfcok);
                textBottom.setText(getString(R.string.nfc_write_ok));
            } else {
                textBottom.setText(getString(R.string.nfc_write_ko));
            }

            // Analytics.
            AnalyticsTracker.getInstance().trackNfcWrite(success);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        disableNfcDispatch();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Retrieve intent parameters.
        Intent intent = this.getIntent();
        // Parameters are read again on every resume; a missing actiontype defaults to 0, which
        // matches no case below, so nothing is looked up.
        actionType = intent.getIntExtra("actiontype", 0);
        String actionUid = intent.getStringExtra("actionuid");

        // Retrieve associated element depending on the type.
        switch (actionType) {
            case 1: // Scene
                this.device = ihMain.findDeviceFromUniqueID(actionUid);
                // A null lookup leaves the association label unchanged.
                if (device != null) {
                    ((TextView)findViewById(R.id.textAssoc)).setText(getString(R.string.nfc_assoc_scene, device.getName()));
                }
                break;
            case 2: // Camera
                this.device = ihMain.findDeviceFromUniqueID(actionUid);
                if (device != null) {
                    ((TextView)findViewById(R.id.textAssoc)).setText(getString(R.string.nfc_assoc_camera, device.getName()));
                }
                break;
            case 3: // Group
                this.group = ihMain.findGroupFromUniqueID(actionUid);
                if (group != null) {
                    ((TextView)findViewById(R.id.textAssoc)).setText(getString(R.string.nfc_assoc_group, group.getName()));
                }
                break;
        }

        // Dispatch is enabled only after the target is resolved, so the tag delivered later is
        // written with this target.
        this.enableNfcDispatch();
    }

}
