/*
 * List row for a DevCombination device that shows the device name, an on or off icon through a
 * ViewSwitcher, the device label and a pulse button. The button sends a pulse and shows a toast
 * without asking for confirmation. setupWidget fills in the name, runs updateWidget once, then
 * wires the button and makes it visible. updateWidget rereads status and label on every call.
 * Icons are drawn as backgrounds of two text views, one per state.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.squareup.picasso.Picasso;
import com.galnono.common.common.BgTextView;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevCombination;
import com.galnono.common.R;

public class WidgetCombinationList extends IHWidget {

    /**
     * Status from the last updateWidget call. A null device status counts as off.
     */
    protected boolean valueToUse = false;

    public WidgetCombinationList(Context context) {
        super(context);
    }

    public WidgetCombinationList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void changeIcons(int idx) {

        TextView ivOn = (TextView) findViewById(R.id.sw_value_on);
        TextView ivOff = (TextView) findViewById(R.id.sw_value_off);

        if (ivOn != null && ivOff != null) {
            // The second argument selects the state, 1 for on and 0 for off. Both views must exist
            // or neither changes.
            ivOn.setBackgroundResource(IHMain.listIcon(idx, 1));
            ivOff.setBackgroundResource(IHMain.listIcon(idx, 0));
        }

    }

    @SuppressWarnings("deprecation")
    @Override
    public void changeIcons(Bitmap bmp, int stateIndex) {
        TextView iv = null;
        // Index 0 targets the off view and 2 the on view. Other indexes are ignored.
        if (stateIndex == 0) {
            iv = (TextView) findViewById(R.id.sw_value_off);
        } else if (stateIndex == 2) {
            iv = (TextView) findViewById(R.id.sw_value_on);
        }
        // Wrapping the bitmap with this view's resources gives the drawable the display density.
        if (iv != null) iv.setBackgroundDrawable(new BitmapDrawable(this.getResources(), bmp));
    }

    @Override
    public void changeIcons(String url) {

        BgTextView txtViewOn = (BgTextView) findViewById(R.id.sw_value_on);
        BgTextView txtViewOff = (BgTextView) findViewById(R.id.sw_value_off);

        if (txtViewOn != null && txtViewOff != null) {
            int height = computeHeight();
            // A width of 0 lets Picasso keep the image's aspect ratio at the computed height. Both
            // states receive the same image.
            Picasso.with(this.getContext()).load(url).resize(0, height).into(txtViewOn);
            Picasso.with(this.getContext()).load(url).resize(0, height).into(txtViewOff);
        }

    }


    @Override
    protected int getDefaultIconIdx() {
        return mIHm.mCurIcons.DEV_SWITCH.list;
    }

    @Override
    public void setupWidget() {

        // Set widget title
        TextView tvDevName = (TextView)this.findViewById(R.id.device_name);
        // Neither the view nor mDevice is null-checked, so the layout must contain
        // R.id.device_name and a device must be set before setup.
        tvDevName.setText(mDevice.getName());

        // Initial status update
        this.updateWidget();

        // Set pulse button
        final Button btnPulse = (Button) findViewById(R.id.buttonPulse);
        if (btnPulse != null) {
            btnPulse.setOnClickListener(new View.OnClickListener() {

                // On btnPulse click
                @Override
                public void onClick(View v) {

                    // The cast happens at click time, so the device held at that moment receives
                    // the pulse.
                    final DevCombination c = (DevCombination) mDevice;

                    // Send command
                    c.sendPulseToBox();

                    // Notify user
                    Toast.makeText(getContext(), getContext().getString(R.string.toast_pulse, c.getName()), Toast.LENGTH_SHORT).show();

                }
            });

            // Show button
            btnPulse.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void updateWidget() {

        // Get status
        DevCombination c = (DevCombination) mDevice;
        // Unlike the dash tile, there is no try block here, so a device that is not a
        // DevCombination throws out of updateWidget.
        valueToUse = (c.getStatus() != null && c.getStatus());

        // Get elt
        TextView tvOne = (TextView) findViewById(R.id.sw_value_off);

        // Switch status
        ViewSwitcher vs = (ViewSwitcher) findViewById(R.id.iconswitcher);
        if (vs != null) {
            // Child 1 is shown when the status and hasInvertedIcon() differ, for example on and
            // not inverted. Otherwise child 0 is shown.
            int idxToSet = valueToUse == hasInvertedIcon() ? 0 : 1;
            if (vs.getDisplayedChild() != idxToSet)
                vs.setDisplayedChild(idxToSet);
        }

        // Update label
        TextView tvLabel = (TextView) findViewById(R.id.label);
        if (tvLabel != null)
            tvLabel.setText(c.getLabel());

        // Update extra icon / settings if needed
        updateUIElements();

        // Handle unknown status
        handleUnknownStatus();

    }

}
