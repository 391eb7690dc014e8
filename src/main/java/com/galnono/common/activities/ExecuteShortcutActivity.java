/*
 * Runs the action named by the starting intent's "TYPE" extra: launching a scene, opening a
 * camera, starting a voice command, or showing a dashboard page. The extras are read once in
 * onCreate, but the action waits until the base class reports that the connectors or IHMain have
 * been refreshed. Both refresh callbacks call executeShortcut, and a flag lets only the first call
 * act. Most branches finish the activity at once; a voice command finishes it from
 * onActivityResult, and a confirmed scene finishes it from the dialog buttons.
 */
package com.galnono.common.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.api.IHActionService;
import com.galnono.common.camera.CameraHelper;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.connectors.ConnectorErrors;
import com.galnono.common.devices.DevCamera;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.VoiceRecoManager;

/**
 * This activity is used to launch a scene, a camera, a voice command or a dashboard page from a shortcut.
 *
 */
public class ExecuteShortcutActivity extends ShortcutBaseActivity {

	/** The saved intent bundle */
	private Bundle extras = null;
	
	/** Has the shortcut been launched ? */
	private boolean shortcutHandled = false;
	
	/**
	 * Execute the shortcut using intent property.
	 */
	private void executeShortcut() {
		// Avoid double shortcut
		if (shortcutHandled || extras == null)
			return;
		// The flag is set before any branch, so a second refresh callback returns early even while
		// the confirmation dialog is still open.
		shortcutHandled = true;
		// Get shortcut type
		String shortcutType = null;
		try {
			shortcutType = extras.getString("TYPE");
		} catch (Exception e) {
			IHUtils.logError("IH_ExecuteShortcut", "Error getting extra TYPE", e);
		}
		// A missing or unreadable TYPE is the only case shown to the user with a toast before the
		// activity closes.
		if (shortcutType == null) {
			IHUtils.logErrorMessage("IH_ExecuteShortcut", "No associated shortcutType");
			Toast.makeText(this, "Error : no associated shortcutType", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		IHMain ihm = ((GalnoNoApplication)getApplication()).getIhMain();
		// Types are matched ignoring case, so "launch_scene" is handled like "LAUNCH_SCENE".
		if (shortcutType.equalsIgnoreCase("LAUNCH_SCENE")) {
			// Launch scene
			final String sceneId = extras.getString("SCENE_ID");
			// When confirmation is on, finishing waits for the dialog, which is not cancelable, so
			// Yes or No must be pressed.
			if (ihm.mConfirmScene) {
				AlertDialog.Builder warnDialog = new AlertDialog.Builder(this);
				warnDialog.setMessage(getString(ResourceIds.StringIds.msg_confirmscene_message_noname)).setCancelable(false)
		        .setIcon(ResourceIds.DrawableRes.ic_help_outline_black_48dp);
				warnDialog.setTitle(getString(ResourceIds.StringIds.msg_confirmscene_title));
				warnDialog.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	   dialog.cancel();
		            	   IHActionService.launchScene(ExecuteShortcutActivity.this, sceneId);
		            	   finish();
		                }
		           });
				warnDialog.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		                    dialog.cancel();
		                    finish();
		                }
		           });
				// If the dialog cannot be created or shown, the error is only logged and the
				// activity stays open.
				try {
					AlertDialog alert2 = warnDialog.create();
					alert2.show();
				} catch (Exception e) {
					IHUtils.logError("IH_ExecuteShortcut", "Could not create popup", e);
				}
			} else {
				IHActionService.launchScene(ExecuteShortcutActivity.this, sceneId);
				finish();
			}
		} else if (shortcutType.equalsIgnoreCase("LAUNCH_CAMERA")) {
			String camId = extras.getString("CAM_ID");
			if (camId != null) {
				// The device must exist and be of camera type; otherwise, or with no CAM_ID, the
				// activity simply closes.
				IHDevice camera = ihm.findDeviceFromUniqueID(camId);
				if (camera != null && camera.getType() == IHDevice.DEVTYPE_CAMERA) {					
					Intent camIntent = CameraHelper.createCameraIntent(this, (DevCamera)camera);
					// A null intent shows the camera error instead, and the activity closes in
					// both cases.
					if (camIntent != null)
						startActivity(camIntent);
					else {
						CameraHelper.showCameraIssue(this, false);
					}
					finish();
				} else
					finish();
			} else
				finish();
		} else if (shortcutType.equalsIgnoreCase("LAUNCH_VOICE")) {
			// No finish here: the activity stays open until onActivityResult gets request code
			// 1754.
			VoiceRecoManager.startVoiceCommand(this);
		} else if (shortcutType.equalsIgnoreCase("LAUNCH_DASHPAGE")) {
			String pageId = extras.getString("PAGE_ID");
			if (pageId != null) {
				Intent displayIntent = new Intent(this, DashboardActivity.class);
				// This local bundle shadows the field, and the page goes under the lowercase key
				// "page_id".
				Bundle extras = new Bundle();
				extras.putString("page_id", pageId);
				displayIntent.putExtras(extras);
				// SINGLE_TOP reuses a dashboard instance already at the top of the task instead of
				// stacking a new one.
				displayIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(displayIntent);
				finish();
			} else
				finish();
		} else {
			// Unknown types are only logged, with no toast.
			IHUtils.logErrorMessage("IH_ExecuteShortcut", "Unknown shortcut type : " + shortcutType);
			finish();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The voice result is handled once, by super; only the voice request code closes the activity.
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes pass through to super and leave the activity open.
		if (requestCode == 1754) {
			finish();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get intent here : on only get it once
     	Intent starterIntent = getIntent();
		// With no extras the activity finishes, and any later executeShortcut call returns at once
		// because extras is null.
		extras = starterIntent.getExtras();
		if (extras == null) {
			finish();
		}
    }
    
    @Override
    public void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	IHUtils.logDebug("IH_ExecuteShortcut", "New Intent received");
    	setIntent(intent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRefreshConnectors(ConnectorErrors optErrors) {
    	IHUtils.logDebug("IH_ExecuteShortcut", "onRefreshConnectors()");
    	super.onRefreshConnectors(optErrors);
    	// Runs after super, so the base refresh handling is done before devices are looked up.
    	executeShortcut();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onRefreshIHMain(ConnectorErrors optErrors) {
    	IHUtils.logDebug("IH_ExecuteShortcut", "onRefreshIHMain()");
    	super.onRefreshIHMain(optErrors);
    	executeShortcut();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean shouldShowReloadProgress() {
    	// Returning false stops the reloading dialog from appearing over this short-lived
    	// activity.
    	return false;
    }
}
