/*
 * Dashboard tile for a pilot-wire heater driven through a dimmer device. Six pilot orders are
 * mapped onto dim levels, the button shows the order that matches the current dim value, and a tap
 * lets the user pick an order from a list. setupWidget builds mActions, the map from order key to
 * display text, after the parent setup. updateWidget reads the dimmer value and converts it back
 * to an order to label the button. A tap passes through the confirmation step and shows the order
 * list, and choosing an entry sends the matching dim value to the device.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.devices.DevDimmer;
import com.galnono.common.devices.IHDevice;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Widget for a Qubino Pilot Wire Dimmer for Dashboard.
 */
public class WidgetQubinoPilotWireDash extends WidgetMultiSwitchDash implements ICustomizableIcon {

    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_qubinopilot_dash;
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_qubinopilot_dash_desc;

    /**
     * The leading digit of each key sets the order in which the popup lists them after sorting,
     * from comfort down to off.
     */
    private static final String PILOT_COMFORT = "0COMFORT";
    private static final String PILOT_COMFORT1 = "1COMFORT-1";
    private static final String PILOT_COMFORT2 = "2COMFORT-2";
    private static final String PILOT_ECO = "3ECO";
    private static final String PILOT_NOFREEZE = "4NOFREEZE";
    private static final String PILOT_OFF = "5OFF";

    /**
     * Maps each order key to its localized label; it is filled in setupWidget and is null until
     * then.
     */
    HashMap<String, String> mActions;

    public WidgetQubinoPilotWireDash(Context ctx) {
        this(ctx, null);
    }

    public WidgetQubinoPilotWireDash(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    private static int getDimValFromPilotOrder(String pilotOrder) {
        // Maps an order to the dim value sent to the device: null and comfort give 100, comfort-1
        // gives 50, comfort-2 gives 40, eco gives 30, no-freeze gives 20, and off or any unknown
        // key gives 0.
        if(pilotOrder == null) return 100;
        else if(pilotOrder.equals(PILOT_COMFORT)) return 100;
        else if(pilotOrder.equals(PILOT_COMFORT1)) return 50;
        else if(pilotOrder.equals(PILOT_COMFORT2)) return 40;
        else if(pilotOrder.equals(PILOT_ECO)) return 30;
        else if(pilotOrder.equals(PILOT_NOFREEZE)) return 20;
        else if(pilotOrder.equals(PILOT_OFF)) return 0;
        return 0;
    }

    private static String getPilotOrderFromDimVal(int dimVal) {
        // Reads a dim value back as an order by thresholds: 51 and up is comfort, 41 to 50
        // comfort-1, 31 to 40 comfort-2, 21 to 30 eco, 11 to 20 no-freeze, and below 11 off. Each
        // value produced by getDimValFromPilotOrder falls in its own band, so 40 reads back as
        // comfort-2 and 20 as no-freeze.
        if(dimVal >= 51) return PILOT_COMFORT;
        else if(dimVal >= 41) return PILOT_COMFORT1;
        else if(dimVal >= 31) return PILOT_COMFORT2;
        else if(dimVal >= 21) return PILOT_ECO;
        else if(dimVal >= 11) return PILOT_NOFREEZE;
        return PILOT_OFF;
    }

    private AlertDialog showMultiValuePopup(final Context ctx) {
        // Needs mActions to have been built by setupWidget first.
        final String[] valIds = new String[mActions.size()];
        final String[] valNames = new String[mActions.size()];

        int i = 0;
        for (Object key : mActions.keySet()) {
            valIds[i] = (String)key;
            i++;
        }

        // Sorting the keys fixes the list order. valNames is then filled in the same order, so one
        // list position indexes both arrays.
        Arrays.sort(valIds);

        for (i = 0; i < valIds.length; i++) {
            valNames[i] = mActions.get(valIds[i]);
        }

        ArrayAdapter<String> adapter =
            new ArrayAdapter<String>(ctx,
                    ResourceIds.LayoutIds.multiswitch_item,
                    ResourceIds.ViewIds.text1, valNames)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                TextView textView = (TextView) view
                        .findViewById(ResourceIds.ViewIds.text1);
                // Each row shows only the label; the item layout's icon is hidden.
                textView.setText(valNames[position]);

                ImageView icon = (ImageView) view
                        .findViewById(ResourceIds.ViewIds.icon);
                icon.setVisibility(View.GONE);

                return view;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setTitle(ResourceIds.StringIds.menu_chooseaction);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            // The tapped position picks the key from valIds, which is converted to a dim value and
            // sent through setDimValueFromUI. A toast then names the device and the chosen label
            // before the dialog closes.
            @Override
            public void onClick(DialogInterface dialog, int item) {

                ((DevDimmer)mDevice).setDimValueFromUI(getDimValFromPilotOrder(valIds[item]));

                // Show feedback
                Toast.makeText(ctx, ctx.getString(ResourceIds.StringIds.toast_switch, mDevice.getName(), valNames[item]),
                        Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }

        });

        builder.setNeutralButton(ResourceIds.StringIds.menu_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

        return dialog;

    }

    @Override
    public void changeIconDefault() {
        if(customDefaultIconImage() != null) {
            changeIcons(IHUtils.iconUriForName(getContext(), customDefaultIconImage()), 0);
        } else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
        } else {
            // Falls back to the theme's heater dash icon when no custom image or URL is set.
            changeIcons(mIHm.mCurIcons.DEV_HEATER.dash);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void setupWidget() {
        super.setupWidget();

        // Rebuilt on every setup, after the parent's setup, from the context's string resources.
        mActions = new HashMap<>();
        mActions.put(PILOT_COMFORT,getContext().getString(ResourceIds.StringIds.pilotwire_comfort));
        mActions.put(PILOT_COMFORT1,getContext().getString(ResourceIds.StringIds.pilotwire_comfort1));
        mActions.put(PILOT_COMFORT2,getContext().getString(ResourceIds.StringIds.pilotwire_comfort2));
        mActions.put(PILOT_ECO,getContext().getString(ResourceIds.StringIds.pilotwire_eco));
        mActions.put(PILOT_NOFREEZE,getContext().getString(ResourceIds.StringIds.pilotwire_frostfree));
        mActions.put(PILOT_OFF,getContext().getString(ResourceIds.StringIds.pilotwire_stop));
    }

    @Override
    public void showButtonPopup() {
        if(validateDevice(mDevice)) {
            // The list opens only after askConfirmationIfNeeded calls performAction; cancelling
            // does nothing.
            askConfirmationIfNeeded(new IDashAction() {
                @Override
                public void performAction() {
                    showMultiValuePopup(getContext());
                }

                @Override
                public void cancelAction() {}
            });
        }
    }

    /**
     * Update current widget.
     */
    @Override
    public void updateWidget() {
        // Skipped in demo mode, without a device, or before setupWidget has built mActions;
        // updateUIElements still runs in every case. A dim value of 45 labels the button
        // comfort-1, and a null value shows N/A.
        if(!isDemoMode && mDevice != null && mActions != null) {
            final DevDimmer dev = (DevDimmer) mDevice;
            Integer dimVal = dev.getDimValue();

            final TextView btnPwrState = (TextView) findViewById(ResourceIds.ViewIds.msw_button);
            if(btnPwrState != null) {
                if (dimVal != null) {
                    btnPwrState.setText(mActions.get(getPilotOrderFromDimVal(dimVal)));
                } else {
                    btnPwrState.setText("N/A");
                }
            }
        }
        updateUIElements();
    }

    @Override
    public boolean validateDevice(IHDevice device) {
        return device instanceof DevDimmer;
    }
}
