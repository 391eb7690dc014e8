/*
 * Asks whether the Wi-Fi network with the given SSID is the local network. Yes stores that SSID as
 * LOCAL_SSID in the default shared preferences. No only closes the dialog. A "do not ask again"
 * checkbox writes LOCAL_SSID_DONOTASK on every toggle, whichever button is pressed later. The
 * dialog is not cancelable, so it closes only through one of its two buttons.
 */
package com.galnono.common.conf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;

public class LocalNetDialog extends android.support.v7.app.AlertDialog
{
    private Activity activity = null;
    private String currentSSID = null;

    /**
     * The activity supplies the default preferences, string resources and layout inflater used in
     * onCreate.
     */
    public LocalNetDialog(Activity _activity, String _currentSSID)
    {
        super(_activity);
        activity = _activity;
        currentSSID = _currentSSID;
    }
    @Override
    public void onCreate(Bundle onCreate) {
        // Final so the button and checkbox listeners can write to the same preferences.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        setIcon(ResourceIds.DrawableRes.ic_network_wifi_black_48dp);
        // Back and outside touches are ignored; the user must choose Yes or No.
        setCancelable(false);
        this.setTitle(ResourceIds.StringIds.menu_localnet);
        setButton(android.support.v7.app.AlertDialog.BUTTON_POSITIVE, activity.getResources().getString(ResourceIds.StringIds.menu_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("LOCAL_SSID", currentSSID);
                editor.commit();
                dialog.dismiss();
            }
        });
        setButton(android.support.v7.app.AlertDialog.BUTTON_NEGATIVE, activity.getResources().getString(ResourceIds.StringIds.menu_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Layout
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        ScrollView mainView = (ScrollView) inflater.inflate(ResourceIds.LayoutIds.dialog_localnet, null);
        int pixel10 = (int)IHUtils.dpToPixels(10.0F, this.getContext());
        // Adds 10 dp side padding. The buttons and view must be set before super.onCreate, which
        // installs the dialog content. findViewById only finds the inflated children after that
        // call.
        setView(mainView, pixel10, 0, pixel10, 0);
        // Créer la fenêtre
        super.onCreate(onCreate);
        // Et configurer dynamiquement les éléments
        // Remplir le SSID
        TextView localnet = (TextView) findViewById(ResourceIds.ViewIds.localnet);
        localnet.setText(currentSSID);
        // Et la "ne plus demander"
        CheckBox cb_donotask = (CheckBox) findViewById(ResourceIds.ViewIds.cb_localnet_donotask);
        cb_donotask.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = prefs.edit();
                // Saved as soon as the box changes, so the choice survives even if No is pressed.
                editor.putBoolean("LOCAL_SSID_DONOTASK", isChecked);
                editor.commit();
            }
        });
    }
}
