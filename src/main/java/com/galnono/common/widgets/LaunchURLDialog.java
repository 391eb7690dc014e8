/*
 * Edits the URL-launch settings of one dashboard widget definition: the address, an address
 * extension, login, password and HTTP method. The form is filled from the definition's params map
 * when the dialog is created. OK writes every field back into that map, then asks the dashboard
 * activity to persist dashboards and refresh. Cancel only dismisses, so the map is left untouched.
 */
package com.galnono.common.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.common.PopupDialog;
import com.galnono.common.dashboards.DashWidgetDef;

/**
 * The definition passed in is edited in place, so the caller sees the new params without any
 * return value.
 */
public class LaunchURLDialog extends PopupDialog {

    private DashWidgetDef def = null;

    public LaunchURLDialog(DashboardActivity activity, DashWidgetDef def) {
        super(activity);
        this.def = def;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // With cancel off, back or an outside tap does not close the dialog, so it only closes
        // through OK or Cancel.
        this.setCancelable(false);

        setTitle(ResourceIds.StringIds.menu_wwwlaunchurl);
        setIcon(ResourceIds.DrawableRes.ic_http_black_48dp);

        // Inflate layout
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ScrollView view = (ScrollView) inflater.inflate(
                ResourceIds.LayoutIds.dialog_launchurl, null);

        final EditText www_address = (EditText) view.findViewById(ResourceIds.ViewIds.www_address);
        final EditText www_address_ext = (EditText) view.findViewById(ResourceIds.ViewIds.www_address_ext);
        final EditText www_login = (EditText) view.findViewById(ResourceIds.ViewIds.www_login);
        final EditText www_password =
                (EditText) view.findViewById(ResourceIds.ViewIds.www_password);
        final RadioButton method_get = (RadioButton) view.findViewById(ResourceIds.ViewIds.method_get);
        final RadioButton method_post = (RadioButton) view.findViewById(ResourceIds.ViewIds.method_post);
        if ((def != null) && (def.params != null)
                && def.params.get("www") != null
                && !def.params.get("www").trim().equals("")) {
            www_address.setText(def.params.get("www"));
        } else {
            www_address.setText("http://www.");
        }
        if ((def != null) && (def.params != null)
                && def.params.get("www-ext") != null
                && !def.params.get("www-ext").trim().equals("")) {
            www_address_ext.setText(def.params.get("www-ext"));
        }
        // Login and password are copied even when empty, unlike the address and extension, which
        // are skipped when blank.
        if ((def != null) && (def.params != null)
                && def.params.get("www-usr") != null) {
            www_login.setText(def.params.get("www-usr"));
        }
        if ((def != null) && (def.params != null)
                && def.params.get("www-pwd") != null) {
            www_password.setText(def.params.get("www-pwd"));
        }
        // Only a value equal to "post" in any letter case selects POST; a missing value or any
        // other value such as "put" selects GET.
        if ((def != null) && (def.params != null)
                && def.params.get("www-method") != null &&
                def.params.get("www-method").equalsIgnoreCase("post")) {
            method_post.setChecked(true);
        } else {
            method_get.setChecked(true);
        }

        // OK button
        setButton(AlertDialog.BUTTON_POSITIVE,
                activity.getResources().getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (def != null) {
                            // Every field is written, even empty ones, so clearing a field stores
                            // "" rather than removing the key.
                            def.params.put("www", www_address.getText().toString());
                            def.params.put("www-ext", www_address_ext.getText().toString());
                            def.params.put("www-usr", www_login.getText().toString());
                            def.params.put("www-pwd", www_password.getText().toString());
                            if (method_post.isChecked()) {
                                // The method is always stored in upper case, so a stored "post"
                                // comes back as "POST" after OK.
                                def.params.put("www-method", "POST");
                            } else {
                                def.params.put("www-method", "GET");
                            }
                        }
                        ((DashboardActivity) activity).persistDashboards();
                        activity.notifyDataChanged();
                    }
                });

        // Cancel button
        setButton(AlertDialog.BUTTON_NEGATIVE,
                activity.getResources().getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

        // Ten dp converted to pixels gives the left and right padding; top and bottom stay zero.
        int padding = (int) IHUtils.dpToPixels(10, getContext());

        // Set view
        setView(view, padding, 0, padding, 0);

        // The buttons and view are all set before the call to the parent onCreate.
        super.onCreate(savedInstanceState);
    }
}
