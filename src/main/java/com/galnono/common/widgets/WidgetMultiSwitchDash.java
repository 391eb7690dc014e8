/*
 * Dashboard tile for a multi-state switch device: it picks an icon by device subtype, shows the
 * current state's name as the button label, and opens the multi-switch choice dialog when the tile
 * is tapped. setupWidget sets the subtype icon and the prompt label, then calls the base setup and
 * registers the click handler. updateWidget refreshes the label and, when no custom icon is set,
 * draws the state's own icon or thumbnail. In demo mode the button is disabled on attach and the
 * device-driven label and icon updates are skipped.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.galnono.common.CustomAction;
import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.common.IHMain;
import com.galnono.common.conf.icons.DefaultIconsTable;
import com.galnono.common.devices.DevMultiSwitch;
import com.galnono.common.devices.DevPilotWire;
import com.galnono.common.devices.DevPlaylist;
import com.galnono.common.devices.DevSiren;
import com.galnono.common.devices.IHDevice;

public class WidgetMultiSwitchDash extends IHDashDeviceWidget implements ICustomizableIcon {

	public static int WIDGET_LAYOUTRESOURCE = R.layout.widget_multiswitch_dash;
	public static int WIDGET_DESCRIPTION = R.string.widget_multiswitch_dash_desc;

	/**
	 * Set on attach and cleared on detach; the demo-mode button disabling runs only when this is
	 * false.
	 */
	private boolean mAttached = false;

	public WidgetMultiSwitchDash(Context ctx) {
		this(ctx, null);
	}

	public WidgetMultiSwitchDash(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}
	
	@Override
	public void changeIconDefault() {
		// Icon sources are tried in order: a named custom image, then a custom URL, then the table
		// entry for the device subtype; both custom paths draw into slot 0.
		if (customDefaultIconImage() != null) {
			changeIcons(IHUtils.iconUriForName(this.getContext(), customDefaultIconImage()), 0);
		} else if (customDefaultIconUrl() != null) {
			changeIcons(Uri.parse(customDefaultIconUrl()), 0);
		} else {
			// DEV_SWITCH is the fallback when the device is null or none of the three subtypes;
			// for example, a DevSiren gets DEV_SIREN instead.
			DefaultIconsTable.DefaultIcon icon = mIHm.mCurIcons.DEV_SWITCH;
			if (mDevice != null) {
				if (mDevice instanceof DevPilotWire) {
					icon = mIHm.mCurIcons.DEV_HEATER;
				} else if (mDevice instanceof DevSiren) {
					icon = mIHm.mCurIcons.DEV_SIREN;
				} else if (mDevice instanceof DevPlaylist) {
					icon = mIHm.mCurIcons.DEV_PLAYLIST;
				}
			}

			DevMultiSwitch dev = (DevMultiSwitch) mDevice;
			// The table icon is applied only when the current state has no icon of its own, so a
			// state icon drawn by updateWidget is kept; demo mode always takes the table icon.
			if (isDemoMode || dev == null || dev.getStatus() == null || !dev.getStatus().hasIcon()) {
				changeIcons(icon.dash);
			}
		}
	}

	@Override
	public void changeIcons(int iconIdxToUse) {
		// Returns early when the base class reports the same index as the last one drawn, which
		// avoids a repeated Picasso load.
		if (this.iconUnChanged(iconIdxToUse)) { return; }
		ImageView iconView = (ImageView)findViewById(R.id.icon);
		if (iconView != null) {
			// noFade makes Picasso show the loaded image at once instead of fading it in.
			mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(iconIdxToUse, 0)).noFade().into(iconView);
		}
	}

	@Override
	public void changeIcons(Uri bitmapeUri,int idx) {
		if (this.iconUnChanged(bitmapeUri,idx)) { return; }
		ImageView iconView = (ImageView)findViewById(R.id.icon);
		// Any slot other than 0 is ignored, because the tile has a single icon view.
		if (iconView == null || idx != 0)
			return;
		mIHm.getDashIconsPicassoDownloader().load(bitmapeUri).noFade().into(iconView);
	}

	@Override
	public boolean isActionWidget() {
		return true;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// In demo mode the button is disabled, so the preview tile cannot start any action.
		if (!mAttached) {
			mAttached = true;
			if (isDemoMode()) {
				TextView stTxV = (TextView) findViewById(R.id.msw_button);
				stTxV.setClickable(false);
				stTxV.setEnabled(false);
				return;
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (mAttached) {
			mAttached = false;
		}
	}

	@Override
	public void setupWidget() {
		//-- Set the right icon --//
		ImageView icon = (ImageView) findViewById(R.id.icon);
		// Subtype icons are set directly here; a plain DevMultiSwitch keeps the icon from the
		// layout.
		if (!isDemoMode() && icon != null && mDevice != null) {
			if (mDevice instanceof DevPilotWire) {
				icon.setImageResource(IHMain.dashIcon(mIHm.mCurIcons.DEV_HEATER.dash, 0));
			} else if (mDevice instanceof DevSiren) {
				icon.setImageResource(IHMain.dashIcon(mIHm.mCurIcons.DEV_SIREN.dash, 0));
			} else if (mDevice instanceof DevPlaylist) {
				icon.setImageResource(IHMain.dashIcon(mIHm.mCurIcons.DEV_PLAYLIST.dash, 0));
			}

			// When the status is not linked to an action there is no state name to show, so the
			// label asks the user to choose an action.
			if (mDevice instanceof DevMultiSwitch && ! ((DevMultiSwitch)mDevice).isStatusLinkedToAction()) {
				((TextView)findViewById(R.id.msw_button)).setText(R.string.menu_chooseaction);
			}
		}
		
		super.setupWidget();

		// onClick handling
		if (mDevice != null) {
			// The listener goes on the whole tile, not the inner button, and is registered only
			// when a device is bound.
			this.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					trackWidgetAction();

					showButtonPopup();
				}
			});
		}
		
	}

	public void showButtonPopup() {
		// Device types outside validateDevice open no dialog.
		if (!validateDevice(mDevice)) {
			return;
		}

		// The dialog opens only after the base class's confirmation step accepts; cancelling does
		// nothing.
		askConfirmationIfNeeded(new IDashAction() {
			@Override
			public void performAction() {
				IHUtils.showMultiSwitchDialog(activity, (DevMultiSwitch)mDevice);
			}

			@Override
			public void cancelAction() { }
		});
	}

	@Override
	public void updateWidget() {
		super.updateWidget();

		if (!isDemoMode && mDevice != null) {
			DevMultiSwitch dev = (DevMultiSwitch) mDevice;
			
			TextView stTxV = (TextView) findViewById(R.id.msw_button);
			if (dev.isStatusLinkedToAction()) {
				CustomAction stat = dev.getStatus();
				if (stat != null) {
					stTxV.setText(stat.getName());
					ImageView actionIcon = (ImageView)findViewById(R.id.icon);
					if (actionIcon != null) {
						// A state's own drawable is preferred over its thumbnail, and neither
						// replaces a custom icon chosen by the user.
						if (stat.hasIcon() && !this.hasCustomIcon()) {
							actionIcon.setImageDrawable(stat.getIconDrawable(getContext()));
						} else if (!this.hasCustomIcon() && stat.getThumbnailUri(getContext()) != null) {
							Picasso.with(getContext()).load(stat.getThumbnailUri(getContext())).into(actionIcon);
						}
					}
				} else {
					// A linked device that has no current state shows N/A.
					stTxV.setText("N/A");
				}
			} else {
				stTxV.setText(R.string.menu_chooseaction);
			}

			this.updateUIElements();
		}
	}


	@Override
	public boolean validateDevice(IHDevice mdev) {
		// Accepts only these three device types.
		return mdev instanceof DevMultiSwitch || mdev instanceof DevPilotWire || mdev instanceof DevSiren;
	}

}
