/*
 * Dashboard widget that launches a chosen set of scenes together from a single tap.
 * onAttachedToWindow rebuilds mDevices from the JSON id list in the "devs" parameter, registers as
 * an observer, applies the custom icon and name, and makes the whole widget clickable. A click
 * asks for confirmation and then calls launchThemAll, which runs the scenes one after another
 * through ActionAsyncTask. configure replaces the scene list through the device chooser and
 * reloads the dashboard, and the icon and action-text methods serve the customization interfaces.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.ResourceIds;
import com.galnono.common.IHUtils;
import com.galnono.common.common.ActionAsyncTask;
import com.galnono.common.common.Action;
import com.galnono.common.common.DeviceChooserDialog;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.IHDevice;

import java.util.ArrayList;
import java.util.List;

public class WidgetCompositeGlobalSceneDash extends IHDashCompositeWidget 
	implements ICustomizableActionText, ICustomizableIcon, IWidgetConfigurable {
	
	public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_compo_globalscene_dash;
	public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_compo_globalscene_dash_desc;
	
	private static final String TAG = "IH_WidgetCompositeGlobalSceneDash";
	
	public WidgetCompositeGlobalSceneDash(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mName = "Global Scene";
	}
	
	/*
	 * Multi-devices methods
	 */
	
	private void launchThemAll() {
		// runTask skips null and non-scene entries, swallows any interruption of the 100 ms pause,
		// and returns true whatever each launch did.
		ActionAsyncTask.launchAction(new Action() {
			public boolean runTask() {
				for (IHDevice dev: mDevices) {
					if (dev != null && (dev instanceof DevScene)) {
						((DevScene) dev).launchSceneFromUI();
						try {
							Thread.sleep(100);
						} catch (Exception e) { }
					}
				}
				return true;
			}
		});
		
		// The toast counts every entry in mDevices and appears as soon as the action is handed
		// off.
		Toast.makeText(getContext(), getContext().getString(ResourceIds.StringIds.toast_sceneall, mDevices.size()), Toast.LENGTH_SHORT).show();
	}
	
	/*
	 * Customizable launch text methods
	 */
	public void changeActionText(String newText) {
		// A null text or a missing button leaves the label unchanged.
		TextView widgetButton = (TextView) this.findViewById(ResourceIds.ViewIds.button);
		if (widgetButton != null && newText != null) {
			widgetButton.setText(newText);
		}
	}

	@Override
	public void changeActionTextDefault() {
		changeActionText(activity.getString(ResourceIds.StringIds.button_launchscene));
	}

	/*
	 * Customizable icon methods
	 */
	public void changeIconDefault() {
		changeIcons(mIHm.mCurIcons.DEV_SCENE.dash);
	}

	public void changeIcons(int iconId) {
		// Returns early when iconUnChanged reports the same icon id, so the image is not reloaded.
		if (iconUnChanged(iconId))
			return;
		
		ImageView iconButton = (ImageView) this.findViewById(ResourceIds.ViewIds.icon);
		if (iconButton != null) {
			// Loads the resource icon for state 0 through the dashboard Picasso instance, without
			// the fade-in.
			mIHm.getDashIconsPicassoDownloader()
                    .load(IHMain.dashIcon(iconId, 0))
                    .noFade()
                    .into(iconButton);
		}
	}

    public void changeIcons(Uri iconUri, int iconState) {
        if (iconUnChanged(iconUri, iconState))
            return;

        ImageView iconButton = (ImageView) this.findViewById(ResourceIds.ViewIds.icon);
        // Only state 0 is applied, since this widget has a single icon state.
        if (iconButton != null && iconState == 0 && iconUri != null) {
            mIHm.getDashIconsPicassoDownloader()
                    .load(iconUri)
                    .noFade()
                    .into(iconButton);
        }
    }

    @Override
	public void configure() {
		ArrayList<String> devIds = new ArrayList<String>();
		for (IHDevice d: mDevices) {
			devIds.add(d.getUniqueId());
		}
		// The chooser offers only DevScene devices and preselects the current ones.
		DeviceChooserDialog ch = new DeviceChooserDialog(activity, DevScene.class, devIds);
		ch.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			public void onDismiss(DialogInterface dialog) {
				DeviceChooserDialog ch = (DeviceChooserDialog) dialog;
				if (ch != null && ch.isConfirmed()) {
					if (ch.getSelectedIds() != null) {
						IHMain ihm = ((GalnoNoApplication) getContext().getApplicationContext()).getIhMain();
						for (IHDevice d: mDevices) {
							d.getConnector().decreaseFocusCount();
							d.deleteObserver(WidgetCompositeGlobalSceneDash.this);
						}
						mDevices.clear();
						// Unknown ids are skipped in the list but are still saved to "devs" below.
						for (String id : ch.getSelectedIds()) {
							IHDevice d = ihm.findDeviceFromUniqueID(id);
							if (d != null) {
								mDevices.add(d);
							}
						}
						ObjectMapper mapper = IHUtils.createMapper();
						try {
							setDashWidgetParam("devs", mapper.writeValueAsString(ch.getSelectedIds()));
						} catch(Exception ex) {
							IHUtils.logWarnWithError(TAG, "Could not write composite list", ex);
						}
						saveAndReloadDashDefs();
					}
				}
			}
		});
		ch.show();
	}

	@Override
	public boolean isActionWidget() {
		return true;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		this.setupWidget();
		
		/* Parse parameters */
		if (mParams != null) {
			if (null != mParams.get("devs")) {
				// Read list of sub devices for this composite
				ObjectMapper mapper = IHUtils.createMapper();
				List<String> swList = null;
				try {
					// "devs" is a JSON array of scene unique ids. If parsing fails, the list is
					// left untouched.
					swList = mapper.readValue(mParams.get("devs"), new TypeReference<List<String>>(){});
				} catch (Exception ex) {
					IHUtils.logWarnWithError(TAG, "Could not read list of composite sw", ex);
				}
				
				// Use it to create a list of IHDevices
				if (swList != null) {
					mDevices.clear();
					for (String id: swList) {
						IHDevice d = ((GalnoNoApplication) getContext().getApplicationContext()).getIhMain()
								.findDeviceFromUniqueID(id);
						if (d != null) {
							IHUtils.logDebug(TAG, "Adding device to composite : " + d.getName());
							mDevices.add(d);
							d.addObserver(this);
						}
					}
				}
			}
			if (null != mParams.get("name")) {
				mName = mParams.get("name");
			}
		}
		
		/* Manually updating widget if it has focus */
		if (hasFocus) {
			onWidFocusGet();
		}
		
		/* If nothing is linked, we have to set an error message */
		if ((!isDemoMode) && mDevices.size() == 0) {
			IHUtils.logWarn(TAG, "No associated scene");
			unavailableWidget(ResourceIds.StringIds.msg_dash_compscene_devices);
		} else {
			// The custom icon is applied only when scenes are linked. A non-negative resource id
			// takes precedence over a non-empty icon file.
			DashWidgetDef def = getDashWidgetDef();
			if (def != null) {
				if (def.iconRsc != null && def.iconRsc >= 0) {
					changeIcons(getDashWidgetDef().iconRsc.intValue());
				} else if (def.iconFile != null && !def.iconFile.equals("")) {
					changeIcons(IHUtils.getDashIconUri(getContext(), getDashWidgetDef().id, 0), 0);
				}
			}
		}
		
		/* Fill name field */
		TextView name = (TextView) this.findViewById(ResourceIds.ViewIds.device_name);
		if (name != null) {
			if (!isDemoMode && mName != null) {
				name.setText(mName);
			} else {
				name.setText("Global Scene");
			}
		}
		if (mParams != null && mParams.get("showname") != null && mParams.get("showname").equals("false")) {
			View nameContainer = this.findViewById(ResourceIds.ViewIds.device_name);
			if (nameContainer != null) {
				nameContainer.setVisibility(View.GONE);
			}
		}
		
		/* Setup button */
		TextView widgetButton = (TextView) this.findViewById(ResourceIds.ViewIds.button);
		if (!isDemoMode && widgetButton != null && mDevices != null) {

			// The listener is set on the whole widget, not on the button, and the button only has
			// to exist for it to be set.
			this.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {

                    askConfirmationIfNeeded(getDeviceConfirmText(mName), new IDashAction() {

                        public void performAction() {
                            trackWidgetAction();
                            launchThemAll();
                        }

                        public void cancelAction() {
                            ;
                        }
                    });
				}
			});
		}
		
		updateWidget();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// Removes this widget as an observer of each linked scene.
		if (mDevices != null && mDevices.size() > 0) {
			for (IHDevice d: mDevices) {
				d.deleteObserver(this);
				IHUtils.logDebug(TAG, "Removing observer");
			}
		}
	}

	/**
	 * No view reflects scene state, so there is nothing to refresh.
	 */
	public void updateWidget() {
		// No updatable parts
	}
}
