/*
 * Shows a water valve on the dashboard as a pair of open and closed icons in a ViewSwitcher that
 * the user taps to open or close it. setupWidget keeps the switcher in a field and syncs it with
 * the device through updateWidget. Outside demo mode it also installs a click handler that asks
 * for confirmation before flipping the switcher and sending the new status. Icon slot 0 holds the
 * closed icon and slot 2 the open icon, filled from theme resources, a custom image name or a
 * custom URL.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds.LayoutIds;
import com.galnono.common.ResourceIds.StringIds;
import com.galnono.common.ResourceIds.ViewIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevValve;
import com.galnono.common.devices.IHDevice;

/**
 * Widget actions (control) for water valves (dashboard).
 */
public class WidgetValveDash extends IHDashDeviceWidget implements ICustomizableIcon {
	static public int WIDGET_LAYOUTRESOURCE = LayoutIds.widget_valve_dash;
	static public int WIDGET_DESCRIPTION = StringIds.widget_valve_dash_desc;
	protected boolean valueToUse = false;
    /**
     * Assigned in setupWidget and used by updateWidget and by the click handler.
     */
    private ViewSwitcher vsSwitch;

	public WidgetValveDash(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isActionWidget() {
		return true;
	}

    @Override
    public void changeIconDefault() {
        String dfaultIconImage = customDefaultIconImage();
        String dfaultIconUrl = customDefaultIconUrl();
        if (dfaultIconImage != null) {
            Uri iconUri = IHUtils.iconUriForName(getContext(), dfaultIconImage);
            changeIcons(iconUri, 0);
            changeIcons(iconUri, 2);
        } else if (dfaultIconUrl != null) {
            changeIcons(Uri.parse(dfaultIconUrl), 0);
            changeIcons(Uri.parse(dfaultIconUrl), 2);
        } else {
            changeIcons(mIHm.mCurIcons.DEV_VALVE.dash);
        }
    }

	@Override
	public void changeIcons(int idIconFor) {
		if (iconUnChanged(idIconFor)) return;

		ImageView imgOn = (ImageView) findViewById(ViewIds.sw_value_on);
		ImageView imgOff = (ImageView) findViewById(ViewIds.sw_value_off);

		if (imgOn != null && imgOff != null) {
			// Theme icons come in pairs: variant 1 goes to the open view and variant 0 to the
			// closed view.
			mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(idIconFor, 1)).noFade().into(imgOn);
			mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(idIconFor, 0)).noFade().into(imgOff);
		}
	}

    @Override
    public void changeIcons(Uri drawable, int idIconFor) {
        if (iconUnChanged(drawable, idIconFor)) return;

        ImageView img = null;
        // Slot 2 maps to the open view and slot 0 to the closed view; any other slot is ignored.
        if (idIconFor == 2) {
            img = (ImageView) findViewById(ViewIds.sw_value_on);
        } else if (idIconFor == 0) {
            img = (ImageView) findViewById(ViewIds.sw_value_off);
        }
        if (img == null) return;

        mIHm.getDashIconsPicassoDownloader().load(drawable).noFade().into(img);
    }

	@Override
	public void updateWidget() {
		super.updateWidget();

        ImageView image = (ImageView) findViewById(ViewIds.sw_value_off);

        ViewSwitcher vsIcon = (ViewSwitcher) findViewById(ViewIds.iconswitcher);

        try {
            DevValve device = (DevValve)mDevice;

            Boolean value = device.getStatus();

            // A null status counts as closed.
            if (value != null && device.getStatus()) {
                valueToUse = true;
            } else {
                valueToUse = false;
            }
            // The closed image is the switcher's first child. The switcher moves forward only when
            // it shows closed while the valve is open, and back in the opposite case; otherwise it
            // already matches.
            if ((vsSwitch.getCurrentView() == image) && valueToUse) {
                vsSwitch.showNext();
            } else if ((vsSwitch.getCurrentView() != image) && !valueToUse) {
                vsSwitch.showPrevious();
            }

            if (vsIcon != null) {
                // With inverted icons the open state shows child 0 instead of 1; open and not
                // inverted gives 1, open and inverted gives 0.
                int idx2 = valueToUse ? (invertIcons ? 0 : 1) : (invertIcons ? 1 : 0);
                if (vsIcon.getDisplayedChild() != idx2) {
                    vsIcon.setDisplayedChild(idx2);
                }
            }

            updateUIElements();
            handleUnknownStatus(mDevice.isStatusUnknown());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	@Override
	public void enterEditMode(OnTouchListener customListener) {
		// Turning off clicks on the switcher keeps taps made while editing from operating the
		// valve.
		ViewSwitcher vsSwitch = (ViewSwitcher) findViewById(ViewIds.iconswitcher);
        if (vsSwitch != null) {
		    vsSwitch.setClickable(false);
		    vsSwitch.setLongClickable(false);
        }
		super.enterEditMode(customListener);
	}

	@Override
	public void setupWidget() {
		super.setupWidget();

        // The field has to be set before updateWidget runs, because updateWidget switches it; if
        // it were unset, the update would fail inside its catch block.
        vsSwitch = (ViewSwitcher) findViewById(ViewIds.iconswitcher);

		updateWidget();

		if (!isDemoMode && vsSwitch != null) {
            // Shortens both switch animations to 100 ms so the icon responds quickly to taps.
            vsSwitch.getInAnimation().setDuration(100);
            vsSwitch.getOutAnimation().setDuration(100);

            vsSwitch.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ImageView image = (ImageView) findViewById(ViewIds.sw_value_off);
                    final DevValve device = (DevValve) mDevice;
                    String confirmText = getDeviceConfirmText(mDevice.getName());
                    // The switch and the status change happen only inside performAction;
                    // cancelAction does nothing, so a cancelled confirmation leaves both
                    // unchanged.
                    askConfirmationIfNeeded(confirmText, new IDashAction() {
                        @Override
                        public void performAction() {
                            boolean isOn;
                            // The new state is the opposite of what the switcher showed: if it was
                            // showing the closed image, the tap opens the valve.
                            if (vsSwitch.getCurrentView() == image) {
                                vsSwitch.showNext();
                                isOn = true;
                            } else {
                                vsSwitch.showPrevious();
                                isOn = false;
                            }

                            // The status is sent after the switcher flips, and a short toast names
                            // the device and says whether it was opened or closed.
                            device.setStatusFromUI(isOn);
                            int stringIdValue = isOn ? StringIds.toast_opened : StringIds.toast_closed;
                            Toast.makeText(getContext(), getContext().getString(stringIdValue, device.getName()), Toast.LENGTH_SHORT).show();
                            trackWidgetAction();
                        }

                        @Override
                        public void cancelAction() {
                        }
                    });
                }
            });
        }
	}

	@Override
	public boolean validateDevice(IHDevice device) {
		if (device instanceof DevValve) {
			return true;
		} else {
			return false;
		}
	}
}
