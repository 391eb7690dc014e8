/*
 * Shows one dashboard tile for a group of security sensors. The tile switches between a tripped
 * and an untripped icon, shows the group's latest trip time and, when flash alerts are on, pulses
 * its background between the normal background and the theme's red one. The device list, flash
 * setting, name and icon come from the widget parameters read in onAttachedToWindow. The
 * configuration dialog rewrites those parameters and reloads the dashboard definitions.
 * updateWidget does the refreshing: this file calls it on attach, on focus gain and from a ticker
 * every 30 seconds, and it starts or stops the flash loop. Two Handler runnables, mTicker and
 * mAnimTicker, share the view's handler and are both removed on detach.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.AppLog;
import com.galnono.common.ResourceIds;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.DeviceChooserDialog;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.devices.ASecuritySensor;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.IconMultiChoiceItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Composite widget that takes care of several security devices from the dashboard, with a popup detail. */
public class WidgetCompositeSecurityDash extends IHDashCompositeWidget implements ICustomizableIcon, IWidgetConfigurable {

	private static final String TAG = "IH_WidgetCompositeSecurityDash";

	/** Parameter for flashing alerts. */
	private static final String PARAM_FLASHALERT = "flashalert";

	// This widget's resources.
	public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_compo_security_dash;
	public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_compo_security_dash_desc;

	/** Duration of a background transition while flashing. */
	private static int FLASHDELAY = 800;

	/** True if we are on the red background. */
	private boolean redBack = false;
	/** Transition drawable for the background, between the normal and the alert background. */
	private TransitionDrawable mTransition = null;

	/** Setting for flashing alerts (true = yes). */
	private boolean mFlashAlerts = true;

	/** Anim ticker. */
	private final Runnable mAnimTicker = new Runnable() {
		@Override
		public void run() {
			// Each run fades to the opposite background. It then reposts itself every 1400 ms (800
			// + 600), but only while the view is attached and has a handler, so the loop ends by
			// itself after detach.
			animateBackground(!redBack);

			// Schedule another
			Handler handler = getHandler();
			if (handler != null && mAttached) {
				handler.postDelayed(mAnimTicker, FLASHDELAY + 600);
			}
		}
	};

	/** Main ticker, refreshes the widget periodically. */
	private final Runnable mTicker = new Runnable() {
		@Override
		public void run() {
			// Refreshes first, then reschedules itself 30000 ms (60000 - 30000) after the current
			// uptime. postAtTime counts on the uptime clock, which is why SystemClock.uptimeMillis
			// is the base.
			onTimeUpdate();
			final long start = SystemClock.uptimeMillis();
			final long tilNextMinute = 60000L - 30000L;
			final long nextMinute = start + tilNextMinute;
			getHandler().postAtTime(mTicker, nextMinute);
		}
	};

	/**
	 * Constructor.
	 * 
	 * @param pContext The context.
	 * @param pAttrs   The attributes of the XML tag that is inflating the view.
	 */
	public WidgetCompositeSecurityDash(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);

	}

	/**
	 * Anim background.
	 * 
	 * @param pRedBack True if we should use red background.
	 */
	private void animateBackground(boolean pRedBack) {
		// bgView is the view whose background is swapped. It is looked up on every call but is
		// only needed when the transition is built.
		View bgView = findViewById(ResourceIds.ViewIds.dashwidget_bg);

		// Create the transition if needed.
		if (mTransition == null) {
			Drawable rorDrawable = getContext().getResources().getDrawable(mIHm.mCurTheme.getRedBackgroundRes());
			int paddingPixels = (int) AppLog.dipToPixels(getContext(), 5);
			Drawable curDrawable = bgView.getBackground();

			// If the view already holds a TransitionDrawable, for instance after a focus loss
			// cleared mTransition, its first layer is reused as the normal background so that
			// transitions do not nest inside each other.
			Drawable grayDrawable = curDrawable;
			if (curDrawable instanceof TransitionDrawable) {
				grayDrawable = ((TransitionDrawable) curDrawable).getDrawable(0);
			}

			Drawable[] drawables = { grayDrawable, rorDrawable };

			mTransition = new TransitionDrawable(drawables);
			bgView.setBackgroundDrawable(mTransition);
			// Setting a new background drawable can replace the view's padding with the drawable's
			// own, so a fixed 5 dp padding is reapplied right after.
			bgView.setPadding(paddingPixels, paddingPixels, paddingPixels, paddingPixels);
		}

		// Anim it
		if (pRedBack) {
			// startTransition fades from layer 0 to layer 1, the red background. reverseTransition
			// runs it back toward the normal layer.
			mTransition.startTransition(FLASHDELAY);
		} else {
			mTransition.reverseTransition(FLASHDELAY);
		}

		redBack = pRedBack;
	}

	/** Update on time update. */
	private void onTimeUpdate() {
		updateWidget();
	}

	@Override
	public void changeIconDefault() {
		// The default icon set is the dashboard resource of the door icon.
		changeIcons(mIHm.mCurIcons.DEV_DOOR.dash);
	}

	@Override
	public void changeIcons(int pResource) {
		if (iconUnChanged(pResource))
			return;

		
		ImageView trip = (ImageView) findViewById(ResourceIds.ViewIds.icon_trip);
		ImageView nontrip = (ImageView) findViewById(ResourceIds.ViewIds.icon_notrip);

		if (trip == null || nontrip == null) {
			return;
		}

		// Both state images come from the same resource. dashIcon with 1 feeds the tripped view
		// and with 0 the untripped view, and Picasso loads both without a fade.
		mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(pResource, 1)).noFade().into(trip);
		mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(pResource, 0)).noFade().into(nontrip);
	}

	@Override
	public void changeIcons(Uri pIconUri, int pState) {

		if (iconUnChanged(pIconUri, pState))
			return;

		// Pick the view matching the state.
		ImageView iconView = null;
		
		// States 1 and 2 both map to the tripped image and 0 maps to the untripped one. Any other
		// state leaves iconView null and returns without loading anything.
		if(pState == 1 || pState == 2)
			iconView = (ImageView) findViewById(ResourceIds.ViewIds.icon_trip);
		else if(pState == 0)
			iconView = (ImageView) findViewById(ResourceIds.ViewIds.icon_notrip);
		

		if (iconView == null) {
			return;
		}

		if (pIconUri != null)
			mIHm.getDashIconsPicassoDownloader().load(pIconUri).noFade().into(iconView);
	}

	/** Configuration of the sub-devices. */
	@Override
	public void configure() {
		// Convert device collection to IDs
		ArrayList<String> selected = new ArrayList<String>();
		// Pre-selects the current devices in the chooser, which only offers ASecuritySensor
		// devices.
		for (IHDevice dev : mDevices) {
			selected.add(dev.getUniqueId());
		}

		final DeviceChooserDialog alert = new DeviceChooserDialog(activity, ASecuritySensor.class, selected);
		
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				DeviceChooserDialog dlg = (DeviceChooserDialog) dialog;
				if (dlg.isConfirmed() && dlg.getSelectedIds() != null) {
					// Check if was confirmed and that at least one thing was selected.
					
					// Release the focus held on the previous devices
					IHMain ihm = ((GalnoNoApplication) getContext().getApplicationContext()).getIhMain();
					// Before the list is replaced, each old device gets its connector focus count
					// lowered and this widget removed as its observer.
					for (IHDevice olddev : mDevices) {
						olddev.getConnector().decreaseFocusCount();
						olddev.deleteObserver(WidgetCompositeSecurityDash.this);
					}
					mDevices.clear(); // Vide la liste en cas de maj de config
					
					// Keep only security sensors.
					for (String deviceID : dlg.getSelectedIds()) {
						IHDevice device = (ihm).findDeviceFromUniqueID(deviceID);
						// Added.
						if (device != null && device instanceof ASecuritySensor) {

							// Only IDs that still resolve to a security sensor enter mDevices. IDs
							// that don't resolve are dropped here but are still saved below, and
							// are filtered again on the next attach.
							mDevices.add((ASecuritySensor) device);
						}
					}

					// Save the selection.
					ObjectMapper mapper = AppLog.createMapper();
					try {
						// The raw selected IDs are stored as a JSON string array under "devs", the
						// same key and format that onAttachedToWindow parses.
						String json = mapper.writeValueAsString(dlg.getSelectedIds());
						setDashWidgetParam("devs", json);
					} catch (Exception e) {
						AppLog.logWarnWithError(TAG, "Could not write composite list", e);
					}

					// Save immediately
					saveAndReloadDashDefs();
				}
			}
		});
		alert.show();
	}

	@Override
	public List<DialogItem> getConfigurationMenuItems() {
		List<DialogItem> items = super.getConfigurationMenuItems();

		IconMultiChoiceItem fleshItem = new IconMultiChoiceItem() {
			@Override
			public int getIconResource() {
				return ResourceIds.DrawableRes.ic_wb_sunny_black_48dp;
			}

			@Override
			public String getName(Context pContext) {
				return pContext.getString(ResourceIds.StringIds.menu_flashalerts);
			}

			@Override
			public boolean isChecked(Context pContext, View pView) {
				// Flashing counts as on unless the parameter is exactly "false". A missing
				// definition or a missing parameter both mean on.
				DashWidgetDef wid = getDashWidgetDef();
				if (wid!=null) {
					String param = wid.params.get(PARAM_FLASHALERT);
					if (param!=null) {
						return !param.equals("false");
					}
				}
				return true;
			}

			@Override
			public boolean onClick(IHDevActivity pContext, View pView) {
				// Toggle flash alerts for this widget
				String value = isChecked(pContext, pView) ? "false" : "true";
				setDashWidgetParam(PARAM_FLASHALERT, value);
				saveAndReloadDashDefs();

				return true;
			}
		};

		items.add(fleshItem);

		return items;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// setupWidget runs before the parameters are read. mFlashAlerts can only be turned off
		// here, starting from its default of true.
		setupWidget();
		if (mParams != null) {
			if (mParams.get(PARAM_FLASHALERT) != null) {
				// Flashalerts.
				String isFlash = mParams.get(PARAM_FLASHALERT);
				if (isFlash.equals("false")) {
					mFlashAlerts = false;
				}
			}
			// Retrieve the composite list.
			if (mParams.get("devs") != null) {
				ObjectMapper mapper = AppLog.createMapper();
				List<String> deviceList = null;
				try {
					// $ANALYSIS-IGNORE
					deviceList = mapper.readValue(mParams.get("devs"), new TypeReference<List<String>>() {
					});
				} catch (Exception e) {
					// If the JSON can't be parsed, deviceList stays null and mDevices is left as
					// it was.
					AppLog.logWarnWithError(TAG, "Could not read list of composite sw", e);
				}

				// Retrieve devices based on tokens.
				if (deviceList != null) {
					// The list is rebuilt from the saved IDs. Each security sensor found is also
					// observed by this widget, which matches the removal in onDetachedFromWindow.
					mDevices.clear();
					for (String uid : deviceList) {
						IHMain ihm = ((GalnoNoApplication) getContext().getApplicationContext()).getIhMain();
						IHDevice device = (ihm).findDeviceFromUniqueID(uid);
						// Added.
						if (device != null && device instanceof ASecuritySensor) {
							AppLog.logDebug(TAG,"Adding device to composite : " + device.getName());
							mDevices.add((ASecuritySensor) device);
							device.addObserver(this);
						}
					}
				}
			}

			// Name
			if (mParams.get("name") != null) {
				mName = mParams.get("name");
			}

		}

		if (hasFocus)
			onWidFocusGet();

		// Outside demo mode an empty device list marks the widget unavailable and skips icon
		// setup. Otherwise a resource icon (iconRsc 0 or above) wins over a non-empty custom icon
		// file.
		if (!isDemoMode && mDevices.size() == 0) {
			// Fail.
			AppLog.logWarn(TAG, "No associated security sensor");
			unavailableWidget(ResourceIds.StringIds.msg_dash_compsec_devices);
		} else {
			// Choose icons. (resource or file).
			DashWidgetDef wid = getDashWidgetDef();
			if (wid!=null) {
				if (wid.iconRsc != null && wid.iconRsc >= 0) {
					changeIcons(getDashWidgetDef().iconRsc);
				} else if (wid.iconFile != null && !wid.iconFile.equals("")) {
					setAllCustomIcons();
				}
			}
		}

		TextView txtName = (TextView) findViewById(ResourceIds.ViewIds.device_name);
		if (txtName != null) {
			if (isDemoMode || mName == null) {
				txtName.setText("Composite Security");
			} else {
				txtName.setText(mName);
			}
		}

		if (mParams != null && mParams.get("showname") != null && mParams.get("showname").equals("false")) {
			View vName = findViewById(ResourceIds.ViewIds.device_name);
			if (vName != null)
				vName.setVisibility(View.GONE);
		}

		// Clic listeners.
		if (!isDemoMode) {
			// The click opens the detail dialog on the live mDevices list, passing invertIcons
			// along. No listener is set in demo mode.
			this.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View pArg0) {
					// Show composite dialog.
					new CompositeSecurityDialog(activity, mDevices, invertIcons).show();
				}
			});
		}

		updateWidget();

		// mTicker.run refreshes once more straight away and then starts the 30 second cycle. Demo
		// widgets get no periodic refresh.
		if (!isDemoMode()) {
			// Start periodic refresh.
			mTicker.run();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		Handler handler = getHandler();
		// Both runnables are removed so that neither runs on a detached view. mAnimTicker also
		// checks mAttached before reposting itself.
		handler.removeCallbacks(mAnimTicker);
		handler.removeCallbacks(mTicker);
		// Remove observers
		if (mDevices != null) {
			for (IHDevice device : mDevices) {
				device.deleteObserver(this);
			}
		}
	}

	@Override
	public void onWidFocusGet() {
		super.onWidFocusGet();

		// Reset state
		updateWidget();
	}

	@Override
	public void onWidFocusLost() {
		super.onWidFocusLost();

		// Stop anims
		stopTrippedAnimation();

		// Clear ref on transition
		mTransition = null;
	}

	/** Start flashing. */
	protected void startTrippedAnimation() {
		// Anim ticker.
		Handler handler = getHandler();
		if (handler != null) {
			// Removing the runnable before posting it keeps at most one flash loop running, even
			// though updateWidget calls this on every refresh while tripped. Each call restarts
			// the loop with an immediate toggle.
			handler.removeCallbacks(mAnimTicker);
			handler.post(mAnimTicker);
		}
	}

	/** Stop flashing. */
	protected void stopTrippedAnimation() {
		// Anim ticker.
		Handler handler = getHandler();
		if (handler != null) {
			handler.removeCallbacks(mAnimTicker);
		}
		// Fades back only when the last move went to red, so a call while idle changes nothing.
		if (redBack) {
			animateBackground(false);
		}
	}

	@Override
	public void updateWidget() {
		if (mDevices.size() > 0) {

			boolean isTripped = false;

			// Access sub-list and figure out which devices are triggered.
			Date lastTripGlob = null;

			for (IHDevice dev : mDevices) {
				if (dev instanceof ASecuritySensor) {
					ASecuritySensor sen = (ASecuritySensor) dev;

					// A sensor counts as tripped when isTripped differs from invertIcons. With
					// invertIcons false a tripped sensor counts; with it true an untripped sensor
					// counts. One counting sensor is enough to mark the group tripped.
					if (sen.isTripped() != invertIcons) {
						isTripped = true;
					}

					// Last tripped time found?
					Date thisLastTrip = sen.getLastTrip();
					// Keeps the latest non-null trip time. A null from the first device is
					// replaced by the next non-null one; for example, trip times null, 10:00 and
					// 09:00 give 10:00.
					if (lastTripGlob == null) {
						lastTripGlob = thisLastTrip;
					} else { // If this one is later than the best so far, save it.
						if (thisLastTrip != null && thisLastTrip.after(lastTripGlob))
							lastTripGlob = thisLastTrip;
					}

				}
			}

			// Set the icon.
			ViewSwitcher switcher = (ViewSwitcher) findViewById(ResourceIds.ViewIds.iconswitcher);
			if (switcher != null) {
				int curIndex = switcher.getDisplayedChild();
				// The switcher shows child 0 when tripped and child 1 otherwise. It only calls
				// setDisplayedChild when the index actually changes.
				int newIndex = isTripped ? 0 : 1;
				if (curIndex != newIndex) {
					switcher.setDisplayedChild(newIndex);
				}
			}
			
			// Last trip text.
			String lastTripText = getResources().getString(ResourceIds.StringIds.unknown);
			if (lastTripGlob != null) {
				// Relative text at second resolution. Once the trip is more than a day old,
				// DAY_IN_MILLIS makes it switch to a date and time form.
				lastTripText = DateUtils.getRelativeDateTimeString(getContext(), lastTripGlob.getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
			}
			// Last trip
			TextView sensorInfo = (TextView) findViewById(ResourceIds.ViewIds.sensor_value);
			sensorInfo.setText(getResources().getString(ResourceIds.StringIds.menu_last) + " " + lastTripText);

			// With flash alerts off, the flash loop is neither started nor stopped here, so its
			// state is left unchanged.
			if (mFlashAlerts) {
				if (isTripped) {
					startTrippedAnimation();
				} else {
					stopTrippedAnimation();
				}
			}

		} else if (isDemoMode()) {
			TextView sensorInfo = (TextView) findViewById(ResourceIds.ViewIds.sensor_value);
			sensorInfo.setText(getResources().getString(ResourceIds.StringIds.menu_last)
					+ " "
					+ getResources().getString(ResourceIds.StringIds.unknown));
		}
	}
}
