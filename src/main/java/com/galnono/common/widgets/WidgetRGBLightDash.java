/*
 * Drives a dashboard widget for an RGB light. On and off buttons switch the device through a
 * confirmation step, and a color button opens an RGBLightDialog for it. setupWidget runs the base
 * setup, then fills the views from the device through updateWidget, and only then attaches the
 * click handlers. updateWidget reads the device's status, power and color to flip the icon
 * switcher, mark the active button and show or hide the power text. enterEditMode turns off clicks
 * on the three controls before the base class takes over, and the icon methods load the on and off
 * images through a Picasso loader.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.galnono.common.common.AutoFitTextView;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevRGBLight;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;

public class WidgetRGBLightDash extends IHDashDeviceWidget implements ICustomizableIcon {
    public static final String TAG = "IH_WidgetRGBLightDash";

    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_rgblight_dash;
    public static int WIDGET_DESCRIPTION =  ResourceIds.StringIds.widget_rgblight_dash_desc;

    /**
     * Status seen by the last updateWidget: true only when the device reports a non-null true
     * status, so null and false both count as off.
     */
    protected boolean valueToUse = false;

    public WidgetRGBLightDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void changeIcons(int index) {
        // Returns early when the base reports the same icon index. Otherwise it loads variant 1
        // into the on image and variant 0 into the off image, and only when both views exist.
        if (iconUnChanged(index)) {
            return;
        }
        ImageView sw_value_on = (ImageView) findViewById(ResourceIds.ViewIds.sw_value_on),
                sw_value_off = (ImageView) findViewById(ResourceIds.ViewIds.sw_value_off);
        if ((sw_value_on != null) && (sw_value_off != null)) {
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(index, 1))
                    .noFade()
                    .into(sw_value_on);
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(index, 0))
                    .noFade()
                    .into(sw_value_off);
        }
    }

    @Override
    public void changeIcons(Uri url, int status) {
        if (iconUnChanged(url, status)) {
            return;
        }
        ImageView sw_value = null;
        // Status 2 targets the on image and 0 the off image; any other status leaves sw_value
        // null, so nothing is loaded.
        if (status == 2) sw_value = (ImageView) findViewById(ResourceIds.ViewIds.sw_value_on);
        else if (status == 0) sw_value = (ImageView) findViewById(ResourceIds.ViewIds.sw_value_off);
        if ((sw_value != null) && (url != null)) {
            mIHm.getDashIconsPicassoDownloader().load(url)
                    .noFade()
                    .into(sw_value);
        }
    }

    @Override
    public void changeIconDefault() {
        // Picks the first match in order: a named icon image, then an icon URL, then the theme's
        // dimmer icon set. The first two apply the same Uri to both the off (0) and on (2) images.
        if(customDefaultIconImage()!=null) {
            Uri imageUri = IHUtils.iconUriForName(getContext(), customDefaultIconImage());
            changeIcons(imageUri, 0);
            changeIcons(imageUri, 2);
        } else if(customDefaultIconUrl()!=null) {
            changeIcons(Uri.parse(customDefaultIconUrl()), 0);
            changeIcons(Uri.parse(customDefaultIconUrl()), 2);
        } else changeIcons(mIHm.mCurIcons.DEV_DIMMER.dash);
    }

    @Override
    public void enterEditMode(OnTouchListener motionListener) {
        // Click and long-click are turned off on all three controls before the base call, so taps
        // in edit mode no longer switch the light or open the color dialog.
        Button on_btn = (Button) findViewById(ResourceIds.ViewIds.sw_on);
        Button off_btn = (Button) findViewById(ResourceIds.ViewIds.sw_off);
        AutoFitTextView code_btn = (AutoFitTextView) findViewById(ResourceIds.ViewIds.sw_color);
        if (on_btn != null)
        {
            on_btn.setClickable(false);
            on_btn.setLongClickable(false);
        }
        if (off_btn != null)
        {
            off_btn.setClickable(false);
            off_btn.setLongClickable(false);
        }
        if (code_btn != null)
        {
            code_btn.setClickable(false);
            code_btn.setLongClickable(false);
        }
        super.enterEditMode(motionListener);
    }
    
    @Override
    public boolean isActionWidget(){
        // Marks the widget as one that sends commands to its device.
        return true;
    }

    @Override
    public void setupWidget() {
        super.setupWidget();
        // Add motion listeners
        final Button on_btn = (Button) findViewById(ResourceIds.ViewIds.sw_on);
        final Button off_btn = (Button) findViewById(ResourceIds.ViewIds.sw_off);
        // Update before wiring so the buttons already show the current state when the handlers are
        // attached.
        final AutoFitTextView code_btn = (AutoFitTextView) findViewById(ResourceIds.ViewIds.sw_color);
        // Load data when values have been set
        updateWidget();
        // Define on click action
        if(!isDemoMode && (on_btn != null) && (off_btn != null) && (code_btn != null)) {
            // The cast relies on validateDevice, which only accepts DevRGBLight devices.
            final DevRGBLight dr = (DevRGBLight) mDevice;
            on_btn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction() {
                        @Override public void cancelAction() {}
                        @Override public void performAction() {
                            // Runs only once the confirmation step lets it through; cancelAction
                            // does nothing. The toast fills toast_switch with the device name and
                            // the literal "ON".
                            dr.setStatusFromUI(true);
                            Toast.makeText(getContext(), getContext().getString(ResourceIds.StringIds.toast_switch, dr.getName(), "ON"), Toast.LENGTH_SHORT).show();
                            trackWidgetAction();
                        }
                    });
                }
            });
            // Define off click action
            off_btn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    askConfirmationIfNeeded(getDeviceConfirmText(mDevice.getName()), new IDashAction() {
                        @Override public void cancelAction() {}
                        @Override public void performAction() {
                            dr.setStatusFromUI(false);
                            Toast.makeText(getContext(), getContext().getString(ResourceIds.StringIds.toast_switch, dr.getName(), "OFF"), Toast.LENGTH_SHORT).show();
                            trackWidgetAction();
                        }
                    });
                }
            });
            code_btn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // The color dialog opens straight away, without the confirmation step used by
                    // the on and off buttons.
                    new RGBLightDialog(activity, (DevRGBLight)mDevice).show();
                }
            });

        }
    }


    @Override
    public void updateWidget() {
        super.updateWidget();
        
        TextView energy_val = (TextView) findViewById(ResourceIds.ViewIds.energy_val);
        ViewSwitcher iconswitcher = (ViewSwitcher) findViewById(ResourceIds.ViewIds.iconswitcher);

        // Demo mode shows a fixed power text and returns before the device is read, so no status,
        // color or icon state is applied.
        if (isDemoMode)
        {
            energy_val.setText("123 W");
            return;
        }


        try {
            DevRGBLight dr = (DevRGBLight) mDevice;

            if(dr.getStatus() != null && dr.getStatus()) valueToUse = true;
            else valueToUse = false;
            if (iconswitcher != null) {
                // XOR with invertIcons picks the child: on with invertIcons false gives child 1,
                // on with invertIcons true gives child 0. The switcher is only changed when it
                // shows the other child.
                int targetViewIndex = (valueToUse ^ invertIcons) ? 1 : 0;
                if (iconswitcher.getDisplayedChild() != targetViewIndex) iconswitcher.setDisplayedChild(targetViewIndex);
            }
            final Button on_btn = (Button) findViewById(ResourceIds.ViewIds.sw_on);
            final Button off_btn = (Button) findViewById(ResourceIds.ViewIds.sw_off);

            int themeTopColor = mIHm.mCurTheme.getTextColor();
            int goodColor, badColor;
            Boolean status = dr.getStatus();
            // With a known status the active button is bold and colored (green for on, red for
            // off) and the other is normal in the theme text color. An unknown (null) status makes
            // both italic in the theme color.
            if (status != null){
                on_btn.setTypeface(null, (valueToUse ? Typeface.BOLD : Typeface.NORMAL));
                off_btn.setTypeface(null, (valueToUse ? Typeface.NORMAL : Typeface.BOLD));
                badColor = ContextCompat.getColor(mIHm.getContext(), ResourceIds.ColorIds.btn_red);
                goodColor = ContextCompat.getColor(mIHm.getContext(), ResourceIds.ColorIds.btn_green);
                on_btn.setTextColor((valueToUse ? goodColor : themeTopColor));
                off_btn.setTextColor((valueToUse ? themeTopColor : badColor));
            } else {
                on_btn.setTypeface(null, Typeface.ITALIC);
                off_btn.setTypeface(null, Typeface.ITALIC);
                on_btn.setTextColor(themeTopColor);
                off_btn.setTextColor(themeTopColor);
            }

            // A null power hides the power text with GONE, so it takes no space. Otherwise the
            // value is formatted with the device's energy unit.
            Double power = dr.getCurPower();
            if(power != null) {
                energy_val.setVisibility(View.VISIBLE);
                String value = IHUtils.formatValueWithUnit(power, dr.getEnergyUnit());
                if(energy_val != null) {
                    energy_val.setText(value);
                }
            } else {
                energy_val.setVisibility(View.GONE);
            }

            final AutoFitTextView code_btn = (AutoFitTextView) findViewById(ResourceIds.ViewIds.sw_color);
            // Alpha is forced opaque so the text stays visible: 0x80FF8000 & 0x00FFFFFF gives
            // 0x00FF8000, and | 0xFF000000 gives 0xFFFF8000.
            if (dr.getColor() != null) {
                // Ignore alpha
                code_btn.setTextColor((dr.getColor() & 0x00FFFFFF) | 0xFF000000);
            }
            // The base hooks run after this widget's own views are set, and handleUnknownStatus
            // gets the device's unknown flag.
            updateUIElements();
            handleUnknownStatus(mDevice.isStatusUnknown());
        } catch (Exception e)
        {
            // Any exception in the update, such as a wrong device type, is only logged, which can
            // leave the views partly updated.
            IHUtils.logWarnWithError(TAG, "Warning : exception in updateWidget", e);
        }
    }

    @Override
    public boolean validateDevice(IHDevice device) {
        // Accepts only DevRGBLight instances that report isActionnable.
        return (device instanceof DevRGBLight && ((DevRGBLight)device).isActionnable());
    }
}
