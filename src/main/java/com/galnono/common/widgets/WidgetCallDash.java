/*
 * Places a phone-call button on a dashboard that dials a stored number when tapped. configure,
 * reached through the added configuration menu item, opens a phone-number dialog and writes the
 * result into the widget definition's parameters before persisting the dashboards.
 * onAttachedToWindow reads that number back, shows it, and installs a click handler that starts
 * the call or first requests the CALL_PHONE permission. In demo mode only the default icon and a
 * sample number are shown, with no click handler. Icons can also be swapped by index or by URI
 * through the shared dashboard Picasso downloader.
 */
package com.galnono.common.widgets;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.IconItem;

import java.util.List;

public class WidgetCallDash extends IHDashGenericWidget implements ICustomizableActionText, ICustomizableIcon, IWidgetConfigurable {
    private static final String TAG = "IH_WidgetCallDash";
    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_call_dash;
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_call_dash_desc;

    /**
     * Number dialled on a tap. Within this class it is set only in onAttachedToWindow, from the
     * saved parameters.
     */
    private String mNumber = null;
    private static final String PARAM_NUMBER = "number";

    public WidgetCallDash(Context context) {
        this(context, null);
    }

    public WidgetCallDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void changeActionText(String actionText) {
        TextView actionTextTextView = (TextView) findViewById(ResourceIds.ViewIds.number_text);
        // A null text leaves the current label as it is.
        if ((actionTextTextView != null) && (actionText != null)) {
            actionTextTextView.setText(actionText);
        }
    }

    @Override
    public void changeActionTextDefault() {
        changeActionText("0612345678");
    }

    @Override
    public void changeIconDefault() {
        ImageView iconImageView = (ImageView) findViewById(ResourceIds.ViewIds.icon);
        iconImageView.setImageResource(IHMain.dashIcon(mIHm.mCurIcons.GEN_CALL.dash, 0));
    }

    @Override
    public void changeIcons(int iconID) {
        // Skips reloading when the index matches the icon already shown.
        if (iconUnChanged(iconID)) { return; }

        ImageView iconImageView = (ImageView) findViewById(ResourceIds.ViewIds.icon);

        if (iconImageView != null) {
            mIHm.getDashIconsPicassoDownloader()
                    .load(IHMain.dashIcon(iconID, 0))
                    .noFade()
                    .into(iconImageView);
        }
    }

    @Override
    public void changeIcons(Uri iconUri, int iconID) {
        if (iconUnChanged(iconUri, iconID)) { return; }

        ImageView iconImageView = (ImageView) findViewById(ResourceIds.ViewIds.icon);
        // A URI icon is applied only when no built-in icon index is chosen (iconID 0).
        if ((iconImageView != null) && (iconID == 0)) {
            mIHm.getDashIconsPicassoDownloader()
                    .load(iconUri)
                    .noFade()
                    .into(iconImageView);
        }
    }

    @Override
    public void configure() {
        final DashboardActivity act = (DashboardActivity) activity;
        final DashWidgetDef dwd = act.findWidgetDefById(id);

        AlertDialog.Builder dbuilder = new AlertDialog.Builder(activity);
        dbuilder.setTitle(ResourceIds.StringIds.menu_enter_phone_number);
        dbuilder.setIcon(ResourceIds.DrawableRes.ic_mode_edit_black_48dp);

        final EditText editText = new EditText(activity);
        // The phone input type brings up a dial pad keyboard.
        editText.setInputType(InputType.TYPE_CLASS_PHONE);

        // Prefills the saved number, or a sample number when none is stored yet.
        if (dwd.params.containsKey(PARAM_NUMBER)) {
            editText.setText(dwd.params.get(PARAM_NUMBER));
        } else {
            editText.setText("0612345678");
        }
        dbuilder.setView(editText);

        dbuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                if (dwd != null) {
                    // Only the widget definition changes here; mNumber picks up the new number the
                    // next time onAttachedToWindow reads the parameters.
                    dwd.params.put(PARAM_NUMBER, editText.getText().toString());
                }

                // Saves the dashboards, then notifies the activity that its data changed.
                act.persistDashboards();
                act.notifyDataChanged();
            }
        });
        dbuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        dbuilder.show();
    }

    @Override
    public List<DialogItem> getConfigurationMenuItems() {
        List<DialogItem> items = super.getConfigurationMenuItems();

        // Offered whether or not a device is bound, since the widget needs only a number.
        items.add(new IconItem() {
            @Override
            public int getIconResource() {
                return ResourceIds.DrawableRes.ic_mode_edit_black_48dp;
            }

            @Override
            public String getName(Context context) {
                return context.getString(ResourceIds.StringIds.menu_enter_phone_number);
            }

            @Override
            public boolean onClick(IHDevActivity activity, View v) {
                configure();
                return true;
            }
        });

        return items;
    }

    @Override
    public boolean isActionWidget() {
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // mNumber is replaced only when a number was saved; otherwise it keeps its previous value.
        if (mParams.get(PARAM_NUMBER) != null) {
            mNumber = mParams.get(PARAM_NUMBER);
        }

        TextView numberView = (TextView) findViewById(ResourceIds.ViewIds.number_text);
        ImageView iconView = (ImageView) findViewById(ResourceIds.ViewIds.icon);

        if (!isDemoMode()) {

            try {
                // The number is shown first; a saved action-text parameter, applied further down,
                // then overrides this label.
                numberView.setText(mNumber);
                updateUIElements();

                setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "onClick: mNumber = " + mNumber);

                        try {
                            Intent i = new Intent(Intent.ACTION_CALL);
                            // Builds a tel: URI, so 0612345678 becomes tel:0612345678. ACTION_CALL
                            // places the call directly rather than opening the dialer.
                            i.setData(Uri.parse("tel:" + mNumber));

                            // Without CALL_PHONE, a tap only requests the permission and does not
                            // dial; the user has to tap again once it is granted.
                            if (ContextCompat.checkSelfPermission(mIHm.getContext(),
                                    android.Manifest.permission.CALL_PHONE)
                                    != PackageManager.PERMISSION_GRANTED) {

                                ActivityCompat.requestPermissions(activity,
                                        new String[]{Manifest.permission.CALL_PHONE},
                                        MY_PERMISSION_ACCESS_COARSE_CALL_PHONE);
                            } else {
                                activity.startActivity(i);
                            }
                        } catch (Exception e) {
                            // Any exception while building or starting the call ends in this error
                            // toast instead of propagating out of the click handler.
                            Toast.makeText(activity, ResourceIds.StringIds.error_callphonenumber, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } catch (Exception e) {
                IHUtils.logError("IH_WidgetCallDash", "number not found", e);
            }

            // Applied after the number, so a custom label replaces it.
            if (mParams.get("action-text") != null) {
                changeActionText(mParams.get("action-text"));
            }
        } else {
            // Demo mode shows the default icon and a sample number and installs no click handler.
            iconView.setImageResource(IHMain.dashIcon(mIHm.mCurIcons.GEN_CALL.dash, 0));
            changeActionText("0612345678");
        }
    }

    /**
     * Request code passed to requestPermissions, which identifies this request in the activity's
     * permission-result callback.
     */
    public static final int MY_PERMISSION_ACCESS_COARSE_CALL_PHONE = 1456;

    /**
     * Nothing to refresh: the widget shows no device value, only its configured number.
     */
    @Override
    public void updateWidget() {
    }

    @Override
    public void setupWidget() {
        super.setupWidget();
    }
}
