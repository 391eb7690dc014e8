/*
 * Runs device actions requested by intent. The static helpers build an intent carrying an action
 * string, a device id and optionally a parameter, and start this service, as a foreground service
 * from Android 8 on. onHandleIntent runs on the IntentService worker thread: it takes the shared
 * IHMain from the application, reloads it when flagged, and stores the intent in currentIntent for
 * handleAction, which dispatches by action. Each lookup method finds the device by unique id,
 * checks its type and exact class, applies the change through the device's UI-level setter, and
 * reports it by sending a message to IHToastService.
 */
package com.galnono.common.api;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.connectors.ConnectorErrors;
import com.galnono.common.devices.DevDimmer;
import com.galnono.common.devices.DevRGBLight;
import com.galnono.common.devices.DevRGBLightDim;
import com.galnono.common.devices.DevScene;
import com.galnono.common.devices.DevShutter;
import com.galnono.common.devices.DevSwitch;
import com.galnono.common.devices.IHDevice;

public class IHActionService extends IntentService {
	
	/**
	 * Each helper only builds and sends the intent; the work happens later in onHandleIntent. A
	 * service started with startForegroundService must call startForeground soon after, which
	 * onCreate does.
	 */
	public static void launchScene(Context context, String sceneId) {
		Intent intent = new Intent(context, IHActionService.class);
		intent.setAction("com.galnono.common.api.action.LAUNCH_SCENE");
		intent.putExtra("com.galnono.common.api.extra.DEVICE_ID", sceneId);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}
	
	public static void setSwitchState(Context context, String deviceId, boolean state) {
		Intent intent = new Intent(context, IHActionService.class);
		if(state) {
			intent.setAction("com.galnono.common.api.action.TURN_ON");
		} else {
			intent.setAction("com.galnono.common.api.action.TURN_OFF");
		}
		intent.putExtra("com.galnono.common.api.extra.DEVICE_ID", deviceId);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}
	
	public static void openCloseShutter(Context context, String deviceId, boolean state) {
		Intent intent = new Intent(context, IHActionService.class);
		if(state) {
			intent.setAction("com.galnono.common.api.action.OPEN");
		} else {
			intent.setAction("com.galnono.common.api.action.CLOSE");
		}
		intent.putExtra("com.galnono.common.api.extra.DEVICE_ID", deviceId);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}

	/**
	 * The value travels as a string and is parsed in setDimmerById, which expects an integer
	 * string such as "75".
	 */
	public static void setDimmer(Context context, String deviceId, String value) {
		Intent intent = new Intent(context, IHActionService.class);
		intent.setAction("com.galnono.common.api.action.DIMMER");
		intent.putExtra("com.galnono.common.api.extra.DEVICE_ID", deviceId);
		intent.putExtra("com.galnono.common.api.extra.PARAM", value);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}

	/**
	 * The value travels as a string and is parsed in setColorById with Color.parseColor, for
	 * example "#FF0000".
	 */
	public static void setColor(Context context, String deviceId, String value) {
		Intent intent = new Intent(context, IHActionService.class);
		intent.setAction("com.galnono.common.api.action.COLOR");
		intent.putExtra("com.galnono.common.api.extra.DEVICE_ID", deviceId);
		intent.putExtra("com.galnono.common.api.extra.PARAM", value);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}

	/**
	 * Holds the intent being processed; set just before handleAction and cleared at its end.
	 */
	private Intent currentIntent = null;
	private IHMain ihMain;
	/**
	 * Name of the device being acted on, set by the lookup methods before the action; runScene
	 * reads it for its result toasts.
	 */
	private String deviceName;

	private void stopToastService() {
		Intent intent = new Intent(getApplicationContext(), IHToastService.class);
		getApplicationContext().stopService(intent);
	}

	/**
	 * Messages are delivered by starting IHToastService with the TOAST action and the text as an
	 * extra, so they appear even though this service has no window.
	 */
	private void showToast(String txt) {
		Intent intent = new Intent(getApplicationContext(), IHToastService.class);
		intent.setAction("com.galnono.common.api.action.TOAST");
		intent.putExtra("com.galnono.common.api.extra.MESSAGE", txt);
		getApplicationContext().startService(intent);
		stopToastService();
	}

	private void runScene(DevScene scn) {
		showToast(getString(ResourceIds.StringIds.toast_scene, scn.getName()));
		// The boolean returned by the scene launch selects the success or failure toast.
		boolean ret = scn.launchSceneFromUI();

		// Display something
		if(ret) {
			showToast(getString(ResourceIds.StringIds.toast_scene_ok, deviceName));
		} else {
			showToast(getString(ResourceIds.StringIds.toast_scene_ko, deviceName));
		}
	}

	private void runSceneById(String actionId) {
		if (actionId != null) {
			IHDevice dev = ihMain.findDeviceFromUniqueID(actionId);
			// An unknown id or a device that is not a scene gets the failure toast with an empty
			// name.
			if ((dev != null) && (dev.getType() == IHDevice.DEVTYPE_SCENE)
					&& (dev != null)) {
				deviceName = dev.getName();
				runScene((DevScene) dev);
			} else {
				// Failed to start scene
				IHUtils.logErrorMessage("IH_IHActionService", "Scene device id is null");
				showToast(getString(ResourceIds.StringIds.toast_scene_ko, ""));
			}
		}
	}

	private void moveShutter(DevShutter shutter, boolean openOrClose) {
		// Set shutter movement
		if (openOrClose) {
			// Opening drives the shutter to position 100 and closing to 0.
			shutter.setPositionFromUI(100);
		} else {
			shutter.setPositionFromUI(0);
		}

		showToast(getString(openOrClose ? ResourceIds.StringIds.toast_shutter_opening : ResourceIds.StringIds.toast_shutter_closing, shutter.getName()));
	}

	private void moveShutterById(String actionId, boolean openOrClose) {
		if (actionId != null) {
			IHDevice dev = ihMain.findDeviceFromUniqueID(actionId);
			if (dev != null) {
				// The class comparison is exact, so a device that is not exactly DevShutter is
				// ignored without a message.
				if ((dev.getType() == IHDevice.DEVTYPE_ACTUATOR) && (dev.getClass() == DevShutter.class)) {
					// This is a shutter, JUMP AROUND!!!
					deviceName = dev.getName();
					moveShutter((DevShutter) dev, openOrClose);
				}
			} else {
				IHUtils.logErrorMessage("IH_IHActionService", "Shutter device id is null");
			}
		}
	}

	private void applySwitch(DevSwitch devToSwitch, boolean state) {
		devToSwitch.setStatusFromUI(state);

		showToast(getString(ResourceIds.StringIds.toast_switch, devToSwitch.getName(), (state ? "ON" : "OFF")));
	}

	private void switchDevice(String actionId, boolean onOrOff) {
		if (actionId != null) {
			IHDevice dev = ihMain.findDeviceFromUniqueID(actionId);
			if (dev != null) {
				// Exact class comparison admits only these four classes; each is then treated as a
				// DevSwitch and acted on only when isActionnable returns true.
				if ((dev.getType() == IHDevice.DEVTYPE_ACTUATOR)
						&& ((dev.getClass() == DevSwitch.class)
								|| (dev.getClass() == DevDimmer.class)
								|| (dev.getClass() == DevRGBLightDim.class)
								|| (dev.getClass() == DevRGBLight.class))) {
					// This is a switch device
					if (((DevSwitch) dev).isActionnable()) {
						deviceName = dev.getName();
						applySwitch((DevSwitch) dev, onOrOff);
					}
				}
			} else {
				IHUtils.logErrorMessage("IH_IHActionService", "Switch device id is null");
			}
		}
	}

	private void setColorById(String actionId, String color) {
		if (actionId != null) {
			IHDevice dev = ihMain.findDeviceFromUniqueID(actionId);
			if ((dev != null) && (color != null)) {
				try {
					// The color is parsed before the device check, so a string Color.parseColor
					// rejects throws, and the empty catch ends the call with no change and no
					// toast. A DevRGBLightDim is handled through the DevRGBLight cast.
					int colorInt = Color.parseColor(color);
					if ((dev.getType() == IHDevice.DEVTYPE_ACTUATOR)
							&& ((dev.getClass() == DevRGBLight.class)
							|| (dev.getClass() == DevRGBLightDim.class))) {
						// This is an RGB light
						deviceName = dev.getName();
						((DevRGBLight) dev)
								.setColorValueFromUI(colorInt);

						showToast(getString(ResourceIds.StringIds.toast_rgblight, ((DevRGBLight) dev).getName()));
					}
				} catch (Exception e) {
				}
			} else {
				IHUtils
						.logErrorMessage("IH_IHActionService", "Dimmer device id or param is null");
			}
		}
	}

	private void setDimmerById(String actionId, String param) {
		if (actionId != null) {
			IHDevice dev = ihMain.findDeviceFromUniqueID(actionId);
			if ((dev != null) && (param != null)) {
				try {
					// "75" parses to 75; a non-numeric parameter throws, and the empty catch
					// leaves the device unchanged. The two class checks below are exact, so at
					// most one of them runs.
					int dimValue = Integer.valueOf(param);
					if ((dev.getType() == IHDevice.DEVTYPE_ACTUATOR)
							&& (dev.getClass() == DevDimmer.class)) {
						// This is a dimmer
						deviceName = dev.getName();
						((DevDimmer) dev).setDimValueFromUI(dimValue);

						showToast(getString(ResourceIds.StringIds.toast_dimmer, ((DevDimmer) dev).getName(), Integer.valueOf(param)));
					}
					if ((dev.getType() == IHDevice.DEVTYPE_ACTUATOR)
							&& (dev.getClass() == DevRGBLightDim.class)) {
						// This is a dimmer
						deviceName = dev.getName();
						((DevRGBLightDim) dev)
								.setDimValueFromUI(dimValue);

						showToast(getString(ResourceIds.StringIds.toast_dimmer, ((DevRGBLightDim) dev).getName(), Integer.valueOf(param)));
					}
				} catch (Exception e) {
				}
			} else {
				IHUtils
						.logErrorMessage("IH_IHActionService", "Dimmer device id or param null");
			}
		}
	}

	private void handleAction() {
		// An action string matching none of the seven branches does nothing, but currentIntent is
		// still cleared.
		String actionName = currentIntent.getAction();
		if ("com.galnono.common.api.action.LAUNCH_SCENE"
				.equals(actionName)) {
			String deviceId = currentIntent
					.getStringExtra("com.galnono.common.api.extra.DEVICE_ID");
			runSceneById(deviceId);
		} else if ("com.galnono.common.api.action.TURN_ON"
				.equals(actionName)) {
			String deviceId = currentIntent
					.getStringExtra("com.galnono.common.api.extra.DEVICE_ID");
			switchDevice(deviceId, true);
		} else if ("com.galnono.common.api.action.TURN_OFF"
				.equals(actionName)) {
			String deviceId = currentIntent
					.getStringExtra("com.galnono.common.api.extra.DEVICE_ID");
			switchDevice(deviceId, false);
		} else if ("com.galnono.common.api.action.OPEN"
				.equals(actionName)) {
			String deviceId = currentIntent
					.getStringExtra("com.galnono.common.api.extra.DEVICE_ID");
			moveShutterById(deviceId, true);
		} else if ("com.galnono.common.api.action.CLOSE"
				.equals(actionName)) {
			String deviceId = currentIntent
					.getStringExtra("com.galnono.common.api.extra.DEVICE_ID");
			moveShutterById(deviceId, false);
		} else if ("com.galnono.common.api.action.DIMMER"
				.equals(actionName)) {
			String deviceId = currentIntent
					.getStringExtra("com.galnono.common.api.extra.DEVICE_ID");
			String param = currentIntent
					.getStringExtra("com.galnono.common.api.extra.PARAM");
			setDimmerById(deviceId, param);
		} else if ("com.galnono.common.api.action.COLOR"
				.equals(actionName)) {
			String deviceId = currentIntent
					.getStringExtra("com.galnono.common.api.extra.DEVICE_ID");
			String param = currentIntent
					.getStringExtra("com.galnono.common.api.extra.PARAM");
			setColorById(deviceId, param);
		}
		currentIntent = null;
	}
	
	public IHActionService() {
		super("IHActionService");
	}

    @Override
	public void onCreate() {
		super.onCreate();
		
		IHUtils.logWarn("IH_IHActionService", "Creating IHAction Service");
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			Intent notificationIntent = new Intent(this, IHActionService.class);
			// The notification is built only from Android 8 on, with a low-importance channel
			// created first so it can be posted.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

			// From Android 8 a foreground notification must name a channel that exists.
			NotificationChannel channel = new NotificationChannel("IHActionService", "GalnoNo", NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
			Notification notification = new NotificationCompat.Builder(this, channel.getId())
					.setSmallIcon(ResourceIds.DrawableRes.logo_ih)
					.setContentTitle("GalnoNo")
					.setContentText("Doing some work...")
					.setContentIntent(pendingIntent).build();

			// Entering the foreground here satisfies the startForegroundService contract used by
			// the static helpers; below Android 8 the service runs unpromoted.
			startForeground(1, notification);
		}
	}

	public void refreshIHMain() {
		IHUtils.logWarn("IH_IHActionService", "refreshIHMain starting...");
		// The IHMain model is reloaded before the connectors; connector errors are logged only as
		// a count.
		ihMain.performIHMainReload();
		ConnectorErrors errors = ihMain.performConnectorsReload();
		if (errors != null) {
			IHUtils.logWarn("IH_IHActionService", "onRefreshIHMain() " + errors.size());
		} else {
			IHUtils.logDebug("IH_IHActionService", "onRefreshIHMain()");
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			GalnoNoApplication app = (GalnoNoApplication)getApplicationContext();
			ihMain = app.getIhMain();
			// The reload happens before the action, so the device lookup runs against the reloaded
			// state.
			if(ihMain.shouldReloadIHMain() || ihMain.shouldReloadConnectors()) {
				IHUtils.logDebug("IH_IHActionService", "refreshIHMain requested");
				refreshIHMain();
			}
			currentIntent = intent;
			handleAction();
		}
	}
	
}
