/*
 * Shows a water valve in a list row as a ToggleButton that opens and closes it, next to open and
 * closed icons in a ViewSwitcher. setupWidget names the row, syncs the controls through
 * updateWidget and then installs the click handler. updateWidget only mirrors the device status,
 * while the click handler is the path that sends a new status. The changeIcons overloads size the
 * icon views to the row height as they fill them.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import com.squareup.picasso.Picasso;
import com.galnono.common.ResourceIds.StringIds;
import com.galnono.common.ResourceIds.ViewIds;
import com.galnono.common.common.BgTextView;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevValve;

/**
 * Widget action class for water valves (list).
 * @see IHDevice
 */
public class WidgetValveList extends IHWidget {
	/**
	 * Open state from the last update; a null device status counts as closed.
	 */
	protected boolean valueToUse = false;
	
	public WidgetValveList(Context context) {
		super(context);
	}
	
	public WidgetValveList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void changeIcons(int idIconFor) {
		TextView tvOnIcon = (TextView) findViewById(ViewIds.sw_value_on);
		TextView tvOffIcon = (TextView) findViewById(ViewIds.sw_value_off);
		if (tvOnIcon == null || tvOffIcon == null) return;
		
		// Variant 1 of the list icon is the open image and variant 0 the closed one.
		tvOnIcon.setBackgroundResource(IHMain.listIcon(idIconFor, 1));
		tvOffIcon.setBackgroundResource(IHMain.listIcon(idIconFor, 0));
		int sizedp = computeHeight();
		// Views are resized only when the height is positive and differs from the current one, so
		// repeated calls cause no extra layout passes.
		if (sizedp > 0 && (tvOnIcon.getLayoutParams().height != sizedp || tvOffIcon.getLayoutParams().height != sizedp)) {
			tvOnIcon.getLayoutParams().height = sizedp;
			tvOnIcon.getLayoutParams().width = sizedp;
			tvOnIcon.requestLayout();
			tvOffIcon.getLayoutParams().height = sizedp;
			tvOffIcon.getLayoutParams().width = sizedp;
			tvOffIcon.requestLayout();
		}
	}

	@Override
	public void changeIcons(Bitmap bmp, int idIconFor) {
		TextView tvImg = null;
		// Slot 0 is the closed view and slot 2 the open view; other slots do nothing.
		if (idIconFor == 0) {
			tvImg = (TextView) findViewById(ViewIds.sw_value_off);
		} else if (idIconFor == 2) {
			tvImg = (TextView) findViewById(ViewIds.sw_value_on);
		}
		if (tvImg == null) return;
		int sizedp = computeHeight();
		if (sizedp > 0 && tvImg.getLayoutParams().height != sizedp) {
			tvImg.getLayoutParams().height = sizedp;
			tvImg.getLayoutParams().width = sizedp;
			tvImg.requestLayout();
		}
		tvImg.setBackgroundDrawable(new BitmapDrawable(getResources(), bmp));
	}

	@Override
	public void changeIcons(String customIconUrl) {
		BgTextView tvOnIcon = (BgTextView) findViewById(ViewIds.sw_value_on);
		BgTextView tvOffIcon = (BgTextView) findViewById(ViewIds.sw_value_off);
		if (tvOnIcon == null || tvOffIcon == null) return;

        int sizedp = computeHeight();
        // The same custom image goes into both the open and the closed view, scaled to the row
        // height with its aspect ratio kept.
        Picasso.with(getContext()).load(customIconUrl).resize(0, sizedp).into(tvOnIcon);
        Picasso.with(getContext()).load(customIconUrl).resize(0, sizedp).into(tvOffIcon);
        if (sizedp > 0 && (tvOnIcon.getLayoutParams().height != sizedp || tvOffIcon.getLayoutParams().height != sizedp)) {
            tvOnIcon.getLayoutParams().height = sizedp;
            tvOnIcon.getLayoutParams().width = sizedp;
            tvOnIcon.requestLayout();
            tvOffIcon.getLayoutParams().height = sizedp;
            tvOffIcon.getLayoutParams().width = sizedp;
            tvOffIcon.requestLayout();
        }
	}

	@Override
	protected int getDefaultIconIdx() {
		return mIHm.mCurIcons.DEV_VALVE.list;
	}
	
	@Override
	public void setupWidget() {
		((TextView) findViewById(ViewIds.device_name)).setText(mDevice.getName());
		updateWidget();
		ToggleButton tbSwitch = (ToggleButton) findViewById(ViewIds.toggleButton);
		
		tbSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DevValve device = (DevValve)mDevice;
				ToggleButton tgSwitch = (ToggleButton) v;
				// A ToggleButton has already flipped its checked state when onClick runs, so
				// isChecked is the state the user just chose.
				device.setStatusFromUI(tgSwitch.isChecked());
				int stringIdValue = tgSwitch.isChecked() ? StringIds.toast_opened : StringIds.toast_closed;
			    Toast.makeText(getContext(), getContext().getString(stringIdValue, device.getName()), Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void updateWidget() {
		DevValve device = (DevValve)mDevice;
		ToggleButton tbSwitch = (ToggleButton) findViewById(ViewIds.toggleButton);

        Boolean value = device.getStatus();

		if (value != null && device.getStatus()) {
			valueToUse = true;
		} else {
			valueToUse = false;
		}
		// setChecked does not fire the click listener, so mirroring the device here sends no
		// status back.
		tbSwitch.setChecked(valueToUse);
		
		ViewSwitcher vsSwitch = (ViewSwitcher) findViewById(ViewIds.iconswitcher);
		if (vsSwitch != null) {
			// With inverted icons the open state shows child 0 rather than 1; closed and not
			// inverted gives 0.
			int idx = valueToUse ? (hasInvertedIcon() ? 0 : 1) : (hasInvertedIcon() ? 1 : 0);
			if (vsSwitch.getDisplayedChild() != idx) {
				vsSwitch.setDisplayedChild(idx);
			}
		}
		updateUIElements();
		handleUnknownStatus();
	}
}
