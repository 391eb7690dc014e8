/*
 * Lays out one group with its device list and a pair of buttons that switch all of the group's
 * switch devices off or on. onFinishInflate binds the device list and gives it the current theme's
 * divider. updateSwitchButtons needs setGroup to have been called first: it sets the buttons'
 * visibility from the group's hide-global-actions preference and wires their clicks to the group's
 * switches.
 */
package com.galnono.common.groups;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.galnono.common.ResourceIds;
import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.IHDevice;

import java.util.ArrayList;

/**
 * View used to display a group and all the widgets for their related devices.
 */
public class GroupedDevicesView extends LinearLayout {
	public ListView listView;
	private IHGroup group;
	private Context context = null;

	/**
	 * Instantiates a new grouped devices view for specified group and context.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 */
	public GroupedDevicesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * Updates switch buttons states.
	 */
	public void updateSwitchButtons() {
		// Either button may be missing from the layout; each one is handled only if it is found.
		final Button btnAllOff = (Button)findViewById(ResourceIds.ViewIds.btn_switch_all_off);
		final Button btnAllOn = (Button)findViewById(ResourceIds.ViewIds.btn_switch_all_on);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		// Hidden switches are included only when SHOW_HIDDEN_DEVICES is set. Both click handlers
		// keep this list, so devices added later are only picked up after another call.
		final ArrayList<IHDevice> devSwitches = group.getDevicesByClass(DevSwitch.class, prefs.getBoolean("SHOW_HIDDEN_DEVICES", false));
		// With no switch devices the buttons are left untouched and keep whatever visibility and
		// listeners they already had.
		if(devSwitches != null && devSwitches.size() > 0)
		{
			boolean isHidden = prefs.getBoolean(group.getUniqueId() + "_HIDDEN_GLOB_ACT", false);
			if(btnAllOff != null) {
				if(isHidden) {btnAllOff.setVisibility(View.GONE);}
				else {btnAllOff.setVisibility(View.VISIBLE);}
				btnAllOff.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						AnalyticsTracker.getInstance().trackSwitchAll();
						for(IHDevice dev : devSwitches) {
							DevSwitch sw = (DevSwitch)dev;
							sw.setStatusFromUI(false);
						}
					}
				});
			}
			if(btnAllOn != null) {
				if(isHidden) {btnAllOn.setVisibility(View.GONE);}
				else {btnAllOn.setVisibility(View.VISIBLE);}
				btnAllOn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						AnalyticsTracker.getInstance().trackSwitchAll();
						for(IHDevice dev : devSwitches) {
							DevSwitch sw = (DevSwitch)dev;
							sw.setStatusFromUI(true);
						}
					}
				});
			}
		}
	}

	/**
	 * Sets the group.
	 *
	 * @param g the new group
	 */
	public void setGroup(IHGroup g) {
		this.group = g;
	}

	/**
	 * Gets the group.
	 *
	 * @return the group
	 */
	public IHGroup getGroup() {
		return this.group;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		listView = (ListView)this.findViewById(ResourceIds.ViewIds.devlist);
		GalnoNoApplication app = (GalnoNoApplication)this.getContext().getApplicationContext();
		// The divider drawable comes from the manager's current theme and is read once, at
		// inflation.
		listView.setDivider(context.getResources().getDrawable(app.getIhMain().mCurTheme.getDividerRes()));
	}
}
