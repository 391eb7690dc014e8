/*
 * Shows a popup where the user edits a name, either a device's custom name or a plain name string,
 * and records the result. onCreate builds the text field and the Cancel, OK and optional reset
 * buttons before calling the superclass. OK trims the input and treats an empty value as null, and
 * reset passes null. Both go through handleNewName, which stores the value for getNewName and, for
 * a device whose rename the application handler accepts, applies and saves it.
 */
package com.galnono.common.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ScrollView;

import com.galnono.common.ResourceIds;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.common.PopupDialog;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.IHUtils;

public class CustomNameDialog extends PopupDialog {
    /**
     * Stays null when the dialog is built from a name string; then no rename or preference write
     * happens and only newName is recorded.
     */
    private IHDevice device = null;
    private String oldName = null;
    private String newName = null;
    /**
     * Only checked for non-null, which makes the reset button appear.
     */
    private String defaultName = null;

    public CustomNameDialog(IHDevActivity act, IHDevice dev) {
        super(act);
        device = dev;
    }

    public CustomNameDialog(IHDevActivity act, String oName) {
        super(act);
        oldName = oName;
    }

    public CustomNameDialog(IHDevActivity act, String oName, String dName) {
        super(act);
        oldName = oName;
        defaultName = dName;
    }

    /**
     * A null cName means clear the custom name. newName is set first, so getNewName reflects the
     * choice even when there is no device or the handler refuses.
     */
    private void handleNewName(String cName) {
        newName = cName;

        // The handler's boolean result gates everything below; if it returns false, the device and
        // preferences stay unchanged. The device null check comes first, so the handler is never
        // called without a device.
        if ((device != null) && (((GalnoNoApplication) activity.getApplicationContext()).getIhMain().renameDeviceHandler(device, cName))) {
            device.setCustomName(cName);

            SharedPreferences.Editor prefEdit = PreferenceManager.getDefaultSharedPreferences(activity).edit();
            // The key is the device unique id followed by "_CUSTOM_NAME"; removing the key clears
            // the saved name rather than storing null.
            if (cName == null)
                prefEdit.remove(device.getUniqueId() + "_CUSTOM_NAME");
            else
                prefEdit.putString(device.getUniqueId() + "_CUSTOM_NAME", cName);
            // commit writes synchronously, so the value is saved before the activity is told to
            // refresh.
            prefEdit.commit();

            activity.notifyDataChanged();
        }
    }

    public String getNewName() {
        return newName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Not cancelable, so the dialog closes only through its buttons.
        setCancelable(false);
        setIcon(ResourceIds.DrawableRes.ic_mode_edit_black_48dp);
        if (device != null)
            setTitle(device.getName());
        else
            setTitle(ResourceIds.StringIds.menu_customname);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") final ScrollView customnameLayout = (ScrollView) inflater.inflate(ResourceIds.LayoutIds.dialog_customname, null);
        final EditText customName = (EditText) customnameLayout.findViewById(ResourceIds.ViewIds.custom_name);
        // Prefills the current name, or an empty field when there is none.
        if (device != null)
            customName.setText((device.getCustomName() != null) ? device.getCustomName() : "");
        else
            customName.setText((oldName != null) ? oldName : "");
        customName.setInputType(InputType.TYPE_CLASS_TEXT);

        setButton(DialogInterface.BUTTON_NEGATIVE, activity.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // For example, "  Kitchen " becomes "Kitchen", while "   " becomes "" and then
                // null, the same as reset.
                String cName = customName.getText().toString().trim();
                if (cName.equals(""))
                    cName = null;
                handleNewName(cName);
                dialog.dismiss();
            }
        });

        // Reset is offered only for a device or when a default name was supplied.
        if ((device != null) || (defaultName != null))
            setButton(DialogInterface.BUTTON_NEUTRAL, activity.getResources().getString(ResourceIds.StringIds.menu_reset), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handleNewName(null);
                    dialog.dismiss();
                }
            });

        // 10 dp converted to pixels, used as the left, top and right margins; the bottom margin is
        // 0.
        int dMargin = (int) IHUtils.dpToPixels(10.0F, getContext());
        setView(customnameLayout, dMargin, dMargin, dMargin, 0);

        // The view and buttons are set up before the superclass creation runs.
        super.onCreate(savedInstanceState);
    }
}
