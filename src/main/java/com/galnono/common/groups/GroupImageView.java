/*
 * Shows a group's icon and, when a camera is bound to the group, that camera's snapshots in place
 * of the icon. The camActive flag selects the mode: refreshIcon, setImage, onAttachedToWindow and
 * onClick all branch on it, setCamera2 sets it and startDownload clears it. The chosen icon, the
 * bound camera ID and the hide-global-actions flag are kept in default shared preferences under
 * keys built from the group's unique ID, so setGroup must run before any method that reads them.
 * The two menu builders return dialog items whose clicks open the icon and camera choosers or
 * toggle the group's all-on/all-off buttons.
 */
package com.galnono.common.groups;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import com.galnono.common.DetailedHAActivity;
import com.galnono.common.IHUtils;
import com.galnono.common.LockPrefs;
import com.galnono.common.ResourceIds;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.camera.CameraHelper;
import com.galnono.common.camera.CameraSnapActivity;
import com.galnono.common.camera.SnapImageView;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.conf.GroupIconChooserDialog;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.DialogItemAdapter;
import com.galnono.common.menu.IconItem;
import com.galnono.common.menu.IconMultiChoiceItem;
import com.galnono.common.widgets.GroupDetailsDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * ImageView associated to an IHGroup device.    
 */
public class GroupImageView extends SnapImageView implements View.OnClickListener {

	/**
	 * Group whose unique ID prefixes the preference keys this view reads; it is used without a
	 * null check, so it must be set before the view is attached or refreshed.
	 */
	private IHGroup group;
	/**
	 * True while camera snapshots replace the group icon; it starts false, so a new view shows the
	 * group icon.
	 */
	private boolean camActive = false;

	/**
	 * Constructor.
	 */
	public GroupImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	/**
	 * Needs the view to have a parent, since the progress indicator is looked up among its
	 * siblings; the camera drawable stays in place until a snapshot arrives.
	 */
	private void showLoadingIcon() {
		View parent = (View)this.getParent();
		View loading = parent.findViewById(ResourceIds.ViewIds.icon_progress);
		if(loading != null) {loading.setVisibility(View.VISIBLE);}
		setImageResource(ResourceIds.DrawableRes.room_camera);
	}

	private void hideLoadingIcon() {
		View parent = (View)this.getParent();
		View loading = parent.findViewById(ResourceIds.ViewIds.icon_progress);
		if(loading != null) {loading.setVisibility(View.INVISIBLE);} 
	}

	//Start periodic camera snapshot refresh
	@Override
	public void startRefresh() {
		// A non-null handler means a refresh is already posted, so repeated calls don't post a
		// second one; nothing is posted while no camera is active.
		if (handler == null) {
			if (camActive) {
				handler = new Handler();
				handler.post(refreshRunnable);
			}
		}    	
	}

	public void setCamera2(DevCamera cam, Boolean autoStartDownload) {
		setCameraWithActivity(cam, autoStartDownload, (CameraSnapActivity) null);
		// If a camera was already active, startDownload first stops its refresh and clears the
		// flag, and the flag is then set true again for the new camera.
		if (camActive)
			startDownload();
		showLoadingIcon();
		camActive = true;
	}


	//Deactivate the camera, stop refreshing and restore the group icon
	public void startDownload() {
		camActive = false;
		stopRefresh();
		refreshIcon();
	}

	//Refresh icon
	public void refreshIcon() {
		// With a camera active, startDownload clears the flag and calls back into this method,
		// which then takes the icon path; the group's stored camera ID is removed afterwards.
		if (camActive) {
			startDownload();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove(group.getUniqueId() + "_CAM");
			editor.commit();
		}

		hideLoadingIcon();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getContext());
		// -1 is the default when nothing is stored, -2 marks a custom bitmap, and any other value
		// indexes the built-in icon table; for example a stored 3 shows defaultIcons[3].
		int customIcon = prefs.getInt(group.getUniqueId()+"_CUSTICON", -1);
		switch(customIcon) {
		case -1:
			setDefaultGroupIcon();
			break;
		case -2:
			Bitmap bmp = IHUtils.loadCustomIconBitmap(getContext(), group.getUniqueId(), 0);
			// If the custom bitmap can't be loaded, the default group icon is shown instead.
			if(bmp != null) {
				this.setImageBitmap(bmp);
			}
			else {
				setDefaultGroupIcon();
			}
			break;
		default:
			this.setImageResource(GroupIconChooserDialog.defaultIcons[customIcon]);
			break;
		}
	}

	private void setDefaultGroupIcon() {
		// The group whose ID is IH_1_G_1, compared ignoring case, gets the favorite icon; every
		// other group gets the room icon.
		if(group.getUniqueId().equalsIgnoreCase("IH_1_G_1")){
			setImageResource(ResourceIds.DrawableRes.favorite);
		}
		else {
			setImageResource(ResourceIds.DrawableRes.room_default);
		}
	}

	//Configuration menu items
	public List<DialogItem> getConfigurationMenuItems()
	{
		// Three items in this order: choose an icon, bind a camera, and toggle the global switch
		// buttons.
		List<DialogItem> items = new ArrayList<DialogItem>();
		items.add(new IconItem() {
			public String getName(Context c) {
				return c.getString(ResourceIds.StringIds.menu_changeicon);
			}
			public int getIconResource() {return ResourceIds.DrawableRes.ic_image_black_48dp;}
			@Override
			public boolean onClick(final IHDevActivity activity, View view) {
				new GroupIconChooserDialog((DetailedHAActivity)activity,(GroupImageView)view).show();
				return true;
			}
		});

		items.add(new IconItem() {
			public String getName(Context c) {
				return c.getString(ResourceIds.StringIds.menu_camasgroupicon);
			}
			public int getIconResource() {return ResourceIds.DrawableRes.ic_videocam_black_48dp;}
			@Override
			public boolean onClick(final IHDevActivity activity, View view) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(ResourceIds.StringIds.menu_choosecamera);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
				IHMain ihMain = ((GalnoNoApplication)activity.getApplication()).getIhMain();
				// Each device returned for type 2 is cast to DevCamera below, so every one of them
				// must be a DevCamera.
				List<IHDevice> devices = ihMain.getDevicesByType(2, false);
				String[] devicesNames = new String[devices.size()];
				final DevCamera[] devicesCams = new DevCamera[devices.size()];
				// defaultCompIdx stays -1 when the group's stored camera ID matches no device,
				// which leaves no row checked; the match ignores case.
				int i = 0, defaultCompIdx = -1; 
				for(IHDevice device : devices) {
					devicesNames[i] = device.getName();
					devicesCams[i] = (DevCamera)device;
					String camUniqId = prefs.getString(group.getUniqueId() + "_CAM", "");
					if(camUniqId.equalsIgnoreCase(device.getUniqueId())) {
						defaultCompIdx = i;
					}
					i++;
				}
				builder.setSingleChoiceItems(devicesNames, defaultCompIdx, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// devicesNames and devicesCams share indexes, so the checked row picks the
						// matching camera.
						CameraHelper.setGroupImageCamera(activity, GroupImageView.this, devicesCams[which], true);
						dialog.dismiss();
					}
				});

				builder.setNeutralButton(ResourceIds.StringIds.menu_reset, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Reset passes this view to CameraHelper.clearGroupImageCamera with no
						// camera chosen.
						CameraHelper.clearGroupImageCamera(activity, GroupImageView.this);
						dialog.dismiss();
					}
				});

				builder.setNegativeButton(ResourceIds.StringIds.menu_close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				Dialog dlg = builder.create();
				dlg.show();
				return true;
			}
		});

		items.add(new IconMultiChoiceItem() {
			public String getName(Context c) {
				return c.getString(ResourceIds.StringIds.menu_hideglobalactions);
			}
			public int getIconResource() {return ResourceIds.DrawableRes.ic_info_outline_black_48dp;}
			public boolean isChecked(Context c, View view) {
				GroupImageView groupImageView = (GroupImageView)view;
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
				return prefs.getBoolean(groupImageView.getGroup().getUniqueId() + "_HIDDEN_GLOB_ACT", false);
			}
			@Override
			public boolean onClick(final IHDevActivity activity, View view) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
				GroupImageView groupImageView = (GroupImageView)view;
				// Reads the current flag and writes its inverse; a missing key counts as not
				// hidden.
				boolean isHidden = prefs.getBoolean(groupImageView.getGroup().getUniqueId() + "_HIDDEN_GLOB_ACT", false);

				SharedPreferences.Editor prefsEdit = prefs.edit();
				if(isHidden) {
					prefsEdit.putBoolean(groupImageView.getGroup().getUniqueId() + "_HIDDEN_GLOB_ACT", false);
				}
				else {
					prefsEdit.putBoolean(groupImageView.getGroup().getUniqueId() + "_HIDDEN_GLOB_ACT", true);
				}
				// commit writes synchronously, so the updateSwitchButtons call below reads the new
				// value.
				prefsEdit.commit();

				//Update the view
				ViewParent imgParent = view.getParent();
				// Walks three levels up from the image to reach the GroupedDevicesView that holds
				// it; if the layout nests differently, the buttons are only refreshed the next
				// time updateSwitchButtons is called.
				if(imgParent != null) {
					ViewParent hdrParent = imgParent.getParent();
					if(hdrParent != null) {
						ViewParent grpParent = hdrParent.getParent();
						if(grpParent != null && grpParent instanceof GroupedDevicesView) {
							GroupedDevicesView grpView = (GroupedDevicesView)grpParent;
							grpView.updateSwitchButtons();
						}

					}
				}

				return true;
			}
		});

		return items;
	}

	//Root menu items
	public List<DialogItem> getRootMenuItems()
	{
		// The details item is always present; the configuration item is added only while the
		// configuration is not locked.
		List<DialogItem> items = new ArrayList<DialogItem>();

		items.add(new IconItem() {
			public String getName(Context c) {
				return c.getString(ResourceIds.StringIds.menu_details);
			}
			@Override
			public int getIconResource() {return ResourceIds.DrawableRes.ic_info_outline_black_48dp;}
			@Override
			public boolean onClick(final IHDevActivity activity, View view) {new GroupDetailsDialog(activity, ((GroupImageView)view).getGroup()).show(); return true;}
		});

		if(!LockPrefs.isConfigLocked(getContext())) {
			items.add(new IconItem() {
				public String getName(Context c) {
					return c.getString(ResourceIds.StringIds.menu_configuration_right);
				}
				@Override
				public int getIconResource() {return ResourceIds.DrawableRes.ic_settings_black_48dp;}
				@Override
				public boolean onClick(final IHDevActivity activity, View view) {
					List<DialogItem> items = getConfigurationMenuItems();
					// The adapter serves as both the dialog's list and its click listener, so it
					// is passed twice to setAdapter.
					DialogItemAdapter arrayAdapter = new DialogItemAdapter(view, activity, items); 
					AlertDialog.Builder builderSingle = new AlertDialog.Builder(activity);
					builderSingle.setTitle(ResourceIds.StringIds.menu_configuration).setAdapter(arrayAdapter, arrayAdapter);
					IHUtils.showDialogWithMargins(builderSingle, 16, 10);
					return true;
				}
			});
		}
		return items;
	}

	//============== Detect when view appears
	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// On each attach an active camera resumes refreshing; otherwise the icon is reloaded from
		// preferences, so an icon chosen while the view was detached shows up.
		if(camActive) {
			this.startRefresh();
		}
		else {
			refreshIcon();
		}
	}

	@Override
	public void onClick(View arg0) {
		// Clicks do nothing unless a camera is active. The intent is started from the manager's
		// detailed activity, and any failure is logged rather than thrown.
		if(camActive) {
			Intent intent = CameraHelper.createCameraIntent(this.getContext(), camera);
			if(intent != null) {
				GalnoNoApplication application = (GalnoNoApplication)this.getContext().getApplicationContext();
				try {
					application.getIhMain().mDetailedHAActivity.startActivity(intent);
				}
				catch (Exception e) {
					e.printStackTrace();
					IHUtils.logWarnWithError("IH_GroupImageView", "Error starting cam intent", e);
				}
			}
		}
	}

	//Setters & getters

	public IHGroup getGroup() {
		return group;
	}

	public void setGroup(IHGroup group) {
		this.group = group;
	}

	public void setImage(Bitmap bitmap) {
		// A snapshot is shown only while a camera is active. A null snapshot keeps the loading
		// indicator, and with no camera active the bitmap is ignored and the group icon is
		// restored.
		if (bitmap!=null && camActive) {                
			this.setImageBitmap(bitmap);
			hideLoadingIcon();
		}
		else if(camActive) {
			showLoadingIcon();
		}
		else {
			refreshIcon();
		}
	}
}
