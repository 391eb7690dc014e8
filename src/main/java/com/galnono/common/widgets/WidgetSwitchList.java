/*
 * List row for an on/off switch device. It shows the device name, an on or off icon and the
 * current power reading, and it has controls that send a new status or a pulse to the device.
 * setupWidget attaches the click listeners once, then uses setupSwitchMode to pick between a
 * single toggle button and separate on and off buttons. updateWidget re-reads the status and power
 * on each refresh and moves the toggle and icon switcher to match. The three changeIcons variants
 * fill the on and off icon views and square them to computeHeight(). A configuration menu entry
 * flips toggle mode, stores the choice and re-applies the button layout.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import com.squareup.picasso.Picasso;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.BgTextView;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.menu.CheckableItem;
import com.galnono.common.menu.DialogItem;

import java.util.List;

public class WidgetSwitchList extends IHWidget {

	public WidgetSwitchList(Context context) {
		super(context);
	}
	
	public WidgetSwitchList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * For a controllable device, a true toggle shows only the toggle button and a false toggle
	 * shows only the on and off buttons. A device that can't be controlled gets a disabled toggle
	 * that only displays its state. If the layout lacks any of the three views, nothing is
	 * changed.
	 */
	private void setupSwitchMode(boolean actionnable, boolean toggle) {
		View toggleButton = findViewById(ResourceIds.ViewIds.toggleButton);
		View buttonOn = findViewById(ResourceIds.ViewIds.buttonOn);
		View buttonOff = findViewById(ResourceIds.ViewIds.buttonOff);
		
		if (toggleButton != null && buttonOn != null && buttonOff != null) {
			if (actionnable) {
				toggleButton.setVisibility(toggle ? VISIBLE : GONE);
				buttonOn.setVisibility(toggle ? GONE : VISIBLE);
				buttonOff.setVisibility(toggle ? GONE : VISIBLE);
			} else {
				toggleButton.setVisibility(VISIBLE);
				toggleButton.setEnabled(false);
				buttonOn.setVisibility(GONE);
				buttonOff.setVisibility(GONE);
			}
		}
	}

	/**
	 * Sets the on view from icon index 1 and the off view from index 0 of the given resource. Both
	 * views are then squared to computeHeight() pixels, but only when that height is positive and
	 * differs from either view's current height, which avoids needless layout passes.
	 */
	@Override
	public void changeIcons(int resourceId) {
		TextView iconOn = (TextView)findViewById(ResourceIds.ViewIds.sw_value_on);
		TextView iconOff = (TextView)findViewById(ResourceIds.ViewIds.sw_value_off);
		
		if (iconOn != null && iconOff != null) {
			iconOn.setBackgroundResource(IHMain.listIcon(resourceId, 1));
			iconOff.setBackgroundResource(IHMain.listIcon(resourceId, 0));
			
			int size = computeHeight();
			if (size > 0 && (iconOn.getLayoutParams().height != size || iconOff.getLayoutParams().height != size)) {
				iconOn.getLayoutParams().height = size;
				iconOn.getLayoutParams().width = size;
				iconOn.requestLayout();
				
				iconOff.getLayoutParams().height = size;
				iconOff.getLayoutParams().width = size;
				iconOff.requestLayout();
			}
		}
	}

	/**
	 * Only index 0 (the off view) and index 2 (the on view) are handled; any other index leaves
	 * both views untouched. The chosen view is squared to computeHeight() before the bitmap
	 * becomes its background.
	 */
	@Override
	public void changeIcons(Bitmap bitmap, int valueIdx) {
		TextView curIcon = null;
		if (valueIdx == 0) curIcon = (TextView)findViewById(ResourceIds.ViewIds.sw_value_off);
		else if (valueIdx == 2) curIcon = (TextView)findViewById(ResourceIds.ViewIds.sw_value_on);
		
		if (curIcon != null) {
			int size = computeHeight();
			if (size > 0 && curIcon.getLayoutParams().height != size) {
				curIcon.getLayoutParams().height = size;
				curIcon.getLayoutParams().width = size;
				curIcon.requestLayout();
			}
			curIcon.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
		}
	}

    @Override
    public void changeIcons(String url) {
        BgTextView switchOnIcon = (BgTextView)findViewById(ResourceIds.ViewIds.sw_value_on);
        BgTextView switchOffIcon = (BgTextView)findViewById(ResourceIds.ViewIds.sw_value_off);
        if (switchOnIcon != null && switchOffIcon != null) {
            int size = computeHeight();
            // The same URL is loaded into both views, so the on and off icons look alike. A width
            // of 0 with the height set lets Picasso keep the image's aspect ratio.
            Picasso.with(getContext()).load(url).resize(0, size).into(switchOnIcon);
            Picasso.with(getContext()).load(url).resize(0, size).into(switchOffIcon);

            if (size > 0 && (switchOnIcon.getLayoutParams().height != size ||
                switchOffIcon.getLayoutParams().height != size)) {
                switchOnIcon.getLayoutParams().height = size;
                switchOnIcon.getLayoutParams().width = size;
                switchOnIcon.requestLayout();

                switchOffIcon.getLayoutParams().height = size;
                switchOffIcon.getLayoutParams().width = size;
                switchOffIcon.requestLayout();
            }
        }
    }
	
	// For Switch devices, use the actual status
	@Override
	protected int curIconIdx() {
		// A null status counts as off. The result is 1 when the status and the inverted-icon flag
		// differ: on and not inverted gives 1, on and inverted gives 0, off and inverted gives 1.
		// With no device the result falls back to 0.
		DevSwitch device = ((DevSwitch)mDevice);
		
		if (device != null) {
			boolean val = device.getStatus() != null && device.getStatus().booleanValue();
			return (val != hasInvertedIcon() ? 1 : 0);
		}
		
		return 0;
	}
	
	@Override
	public List<DialogItem> getConfigurationMenuItems() {
		List<DialogItem> list = super.getConfigurationMenuItems();

		// The toggle-mode entry is added only when the device supports toggle control and is
		// controllable. mDevice is cast without a null check, so a device must be bound before the
		// menu is built.
		if (((DevSwitch)mDevice).isToggleControl() && ((DevSwitch)mDevice).isActionnable()) {
			list.add(new CheckableItem() {
				@Override
				public String getName(Context c) {
					return c.getString(ResourceIds.StringIds.menu_switchtoggle);
				}

				@Override
				public boolean isChecked(Context c, View anchor) {
					return ((DevSwitch)WidgetSwitchList.this.mDevice).isToggle();
				}

				@Override
				public boolean onClick(IHDevActivity activity, View item) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
					// The new value is the opposite of what the device currently reports, since
					// isChecked reads the device, not the menu view.
					boolean newval = !isChecked(activity, item);
					SharedPreferences.Editor ed = prefs.edit();
					// The choice is stored in the default shared preferences under the device's
					// unique id followed by "_TOGGLE". commit writes synchronously, before the
					// device flag and the button layout are updated, so all three stay in step.
					ed.putBoolean(WidgetSwitchList.this.mDevice.getUniqueId() + "_TOGGLE", newval);
					ed.commit();
					((DevSwitch)WidgetSwitchList.this.mDevice).setToggle(newval);
					setupSwitchMode(((DevSwitch)WidgetSwitchList.this.mDevice).isActionnable(), newval);
					
					return true;
				}
			});
		}

		return list;
	}

	@Override
	protected int getDefaultIconIdx() {
		return (mIHm.mCurIcons.DEV_SWITCH.list);
	}

    /**
     * The last status shown by updateWidget, with a null status stored as false.
     */
    protected boolean valueToUse = false;

	// Handle click events - toggle device when tapping the button
	@Override
	public void setupWidget() {
		// The name is set and the current status shown before any listener is attached.
		TextView deviceName = (TextView)findViewById(ResourceIds.ViewIds.device_name);
		deviceName.setText(mDevice.getName());
		
        updateWidget();

		ToggleButton toggleButton = (ToggleButton)findViewById(ResourceIds.ViewIds.toggleButton);
		if (toggleButton != null) {
			toggleButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View button) {
					DevSwitch device = (DevSwitch)mDevice;

                    ToggleButton toggle = (ToggleButton)button;
					// ToggleButton flips its checked state before the click listener runs, so
					// isChecked() here is the new state the user asked for. The same value also
					// chooses the ON or OFF word in the toast.
					device.setStatusFromUI(toggle.isChecked());

					Toast.makeText(getContext(), getContext().getString(ResourceIds.StringIds.toast_switch,
							device.getName(), (toggle.isChecked() ? "ON" : "OFF")),
							Toast.LENGTH_SHORT).show();
				}
			});
		}
		
		Button buttonOn = (Button)findViewById(ResourceIds.ViewIds.buttonOn);
		if (buttonOn != null) {
			buttonOn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View button) {
					DevSwitch device = (DevSwitch)mDevice;
					// The on and off buttons always send a fixed status, whatever the current one
					// is.
					device.setStatusFromUI(true);

					Toast.makeText(getContext(), getContext().getString(ResourceIds.StringIds.toast_switch,
							device.getName(), "ON"),
							Toast.LENGTH_SHORT).show();
				}
			});
		}
		
		Button buttonOff = (Button)findViewById(ResourceIds.ViewIds.buttonOff);
		if (buttonOff != null) {
			buttonOff.setOnClickListener(new View.OnClickListener() {
				public void onClick(View button) {
					DevSwitch device = (DevSwitch)mDevice;
					device.setStatusFromUI(false);

					Toast.makeText(getContext(), getContext().getString(ResourceIds.StringIds.toast_switch,
							device.getName(), "OFF"),
							Toast.LENGTH_SHORT).show();
				}
			});
		}

		Button buttonPulse = (Button)findViewById(ResourceIds.ViewIds.buttonPulse);
		if (buttonPulse != null) {
			buttonPulse.setOnClickListener(new View.OnClickListener() {
				public void onClick(View button) {
					DevSwitch device = (DevSwitch)mDevice;
					device.sendPulseToBox();

					Toast.makeText(getContext(), getContext().getString(ResourceIds.StringIds.toast_pulse,
							device.getName()),
							Toast.LENGTH_SHORT).show();
				}
			});
			
			// The pulse listener is always attached, but the button is made visible only for
			// pulseable devices. Otherwise it keeps the visibility set by the layout.
			if (((DevSwitch)mDevice).isPulseable()) {
				buttonPulse.setVisibility(VISIBLE);
			}
		}
		
		// This runs last, so the button visibility follows the device's current actionnable and
		// toggle flags.
		setupSwitchMode(((DevSwitch)mDevice).isActionnable(), ((DevSwitch)mDevice).isToggle());
	}

    @Override
    public void updateWidget() {
        DevSwitch curDev = (DevSwitch) mDevice;

        ToggleButton toggleButton = (ToggleButton) findViewById(ResourceIds.ViewIds.toggleButton);
        Boolean devStatus = curDev.getStatus();
        // Both a null status and FALSE give false; only TRUE gives true.
        if (devStatus == null || !curDev.getStatus()) valueToUse = false;
        else valueToUse = true;

        if (toggleButton != null) {
            toggleButton.setChecked(valueToUse);
        }

        TextView powerValue = (TextView) findViewById(ResourceIds.ViewIds.elec_value);
        ViewSwitcher iconSwitcher = (ViewSwitcher) findViewById(ResourceIds.ViewIds.iconswitcher);
        if (iconSwitcher != null) {
            // The displayed child matches curIconIdx. On and not inverted gives toUseO false and
            // child 1, off and not inverted gives child 0, and inversion swaps them. The child is
            // changed only when it differs.
            boolean toUseO = valueToUse ? hasInvertedIcon() : !hasInvertedIcon();
            int toUse = toUseO ? 0 : 1;

            if (iconSwitcher.getDisplayedChild() != toUse)
                iconSwitcher.setDisplayedChild(toUse);
        }

        Double devValue = curDev.getCurPower();
        // With no power reading, the label is cleared rather than left showing the previous value.
        String devValueStr = "";
        if (devValue != null)
            devValueStr = IHUtils.formatValueWithUnit(devValue, curDev.getEnergyUnit());

        if (powerValue != null) {
            powerValue.setText(devValueStr);
        }

        // The base-class refresh steps run after this row's own views are updated.
        updateUIElements();
        handleUnknownStatus();
    }
}
