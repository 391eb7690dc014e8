/*
 * Dashboard tile for a DevCombination device that shows an on or off icon through a ViewSwitcher,
 * the device label, and a pulse text that sends a pulse to the device. setupWidget runs the parent
 * setup and refreshes the view through updateWidget. It then wires the pulse click, which may ask
 * for confirmation before sending. updateWidget rereads the device status and label each time it
 * is called. Icons come either from a built-in index, loaded for both states, or from a custom
 * image name or URL.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.galnono.common.common.AutoFitTextView;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevCombination;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.IHUtils;
import com.galnono.common.R;

public class WidgetCombinationDash extends IHDashDeviceWidget implements ICustomizableIcon {

    public static int WIDGET_LAYOUTRESOURCE = R.layout.widget_combination_dash;
    public static int WIDGET_DESCRIPTION = R.string.widget_combination_dash_desc;
    /**
     * Status from the last updateWidget call, with a null device status counted as off.
     */
    protected boolean valueToUse = false;


    public WidgetCombinationDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isActionWidget() { return true; }

    @Override
    public void changeIconDefault() {
        // A custom image name wins over a custom URL, and both win over the built-in switch icon.
        // The custom paths pass state index 0, so they replace only the off image.
        if (customDefaultIconImage() != null) {
            changeIcons(IHUtils.iconUriForName(getContext(), customDefaultIconImage()), 0);
        } else if (customDefaultIconUrl() != null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
        } else {
            changeIcons(mIHm.mCurIcons.DEV_SWITCH.dash);
        }
    }

    @Override
    public void changeIcons(int idx) {
        // Nothing is reloaded when iconUnChanged reports that this index is already shown.
        if (iconUnChanged(idx)) return;
        ImageView ivOn = (ImageView) findViewById(R.id.sw_value_on);
        ImageView ivOff = (ImageView) findViewById(R.id.sw_value_off);
        if (ivOn != null && ivOff != null) {
            // The second argument picks the state: 1 loads into the on view and 0 into the off
            // view. Both views must exist or neither is loaded.
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(idx, 1)).noFade()
                    .into(ivOn);
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(idx, 0)).noFade()
                    .into(ivOff);
        }
    }

    @Override
    public void changeIcons(Uri uri, int stateIndex) {
        if (iconUnChanged(uri, stateIndex)) return;
        ImageView iv = null;
        // State index 2 maps to the on view and 0 to the off view. Any other index finds no view
        // and loads nothing.
        if (stateIndex == 2) {
            iv = (ImageView) findViewById(R.id.sw_value_on);
        } else if (stateIndex == 0) {
            iv = (ImageView) findViewById(R.id.sw_value_off);
        }
        if (iv != null) mIHm.getDashIconsPicassoDownloader().load(uri).noFade().into(iv);
    }

    @Override
    public void enterEditMode(OnTouchListener listener) {
        AutoFitTextView autoFitText = (AutoFitTextView) findViewById(R.id.sw_pulse);
        if (autoFitText != null) {
            // Turning off clicks and long clicks on the pulse text keeps a tap during editing from
            // reaching the pulse listener set in setupWidget.
            autoFitText.setClickable(false);
            autoFitText.setLongClickable(false);
        }
        super.enterEditMode(listener);
    }

    @Override
    public boolean validateDevice(IHDevice dev) {
        // Only DevCombination devices pass, which the casts in setupWidget and updateWidget rely
        // on.
        return dev instanceof DevCombination;
    }

    @Override
    public void setupWidget() {

        super.setupWidget();

        final AutoFitTextView autoFitText = (AutoFitTextView) findViewById(R.id.sw_pulse);
        // Status is drawn before the demo or missing-view exit, so a demo tile or a tile without a
        // pulse text still gets its label and icon.
        updateWidget();

        if (isDemoMode || autoFitText == null)
            return;

        // The listener captures this cast device, so the pulse goes to this object even though the
        // confirmation text reads the name from mDevice.
        final DevCombination combination = (DevCombination) mDevice;

        // Add listener
        autoFitText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // askConfirmationIfNeeded decides whether a dialog appears. The pulse and toast
                // run only in performAction, and cancelling does nothing.
                askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction() {
                    @Override
                    public void performAction() {
                        combination.sendPulseToBox();
                        Toast.makeText(getContext(), getContext().getString(R.string.toast_pulse, combination.getName()), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void cancelAction() {
                    }
                });
            }
        });
    }

    @Override
    public void updateWidget() {

        super.updateWidget();

        // When isInEditMode() is true, the view is left as the parent update set it.
        if (isInEditMode())
            return;

        // Get elts
        TextView itemLabel = (TextView) findViewById(R.id.label);
        ViewSwitcher iconSwitcher = (ViewSwitcher) findViewById(R.id.iconswitcher);

        // Demo mode shows a fixed label
        if (isDemoMode) {
            // The label view is not null-checked here or below, so the layout must provide
            // R.id.label.
            itemLabel.setText("1/3");
            return;
        }

        // Check if there is a device associated
        if (mDevice == null) return;

        // Get device
        try {
            DevCombination c = (DevCombination) mDevice;

            // Update status
            valueToUse = (c.getStatus() != null && c.getStatus());

            // Switch status
            if (iconSwitcher != null) {
                // Child 1 is shown when the status differs from invertIcons. For example, on and
                // not inverted gives 1, on and inverted gives 0, and off and not inverted gives 0.
                int idxToSet = valueToUse == invertIcons ? 0 : 1;
                // Switching only when the child differs avoids re-setting the same child on every
                // refresh.
                if (iconSwitcher.getDisplayedChild() != idxToSet) {
                    iconSwitcher.setDisplayedChild(idxToSet);
                }
            }

            // Update label
            itemLabel.setText(c.getLabel());

            // Update extra icon / settings if needed
            updateUIElements();

            // Handle unknown status
            handleUnknownStatus(mDevice.isStatusUnknown());

        } catch (Exception e) {
            // Any failure, such as a cast error or a missing label view, is printed, and the rest
            // of the update is skipped.
            e.printStackTrace();
        }
    }

}
