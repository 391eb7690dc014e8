/*
 * Sends app usage events and screen views to Google Analytics through the tracker that the
 * application object supplies. Each public track method fixes a category and action, takes its
 * label from its argument or a device, and passes through sendEvent to sendEventWithValue, which
 * builds and sends the hit. A process-wide static flag gates every hit. init sets that flag only
 * when a signing certificate of the app matches one of two hash values, then applies the user's
 * preference as the library's app-level opt-out. setApplication must be called before init and any
 * tracking, because each hit asks the application for its tracker. Any exception on that path is
 * logged and the hit is dropped.
 */
package com.galnono.common.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galnono.common.IHUtils;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.config.LicenseManager;
import com.galnono.common.devices.IHDevice;

/**
 * Centralize tracking event functions (only for third party analytics)
 *
 */
public class AnalyticsTracker {
	
	/** Main application. */
	private GalnoNoApplication application = null;
	
	/** GA tracking optin. */
	private static boolean gaEnabled = false;
	
	/**
	 * Singleton stuff.
	 */
	private static AnalyticsTracker instance = null;
	/**
	 * Creates the instance on the first call and returns the same object afterwards, so the
	 * application set once through setApplication is seen by every caller.
	 */
	public static AnalyticsTracker getInstance() {
		if (instance == null) {
			instance = new AnalyticsTracker();
		}
		return instance;
	}
	
	/** 
	 * Event tracking main core function.
	 * @param category Event category.
	 * @param action Event action.
	 * @param label Event string label.
	 */
	private void sendEvent(String category, String action, String label) {
		// Passes a null value, so these hits carry only category, action and label, with no event
		// value.
		sendEventWithValue(category, action, label, null);
	}
	
	/** 
	 * Event tracking advanced core function.
	 * @param category Event category.
	 * @param action Event action.
	 * @param label Event string label.
	 * @param value Custom value (long).
	 */
	private void sendEventWithValue(String category, String action, String label, Long value) {
		// While the static flag is false (init not yet run, or no certificate matched), the event
		// is dropped without touching the analytics library.
		if (gaEnabled) {
			try {
				// Any exception from here to the send is caught below and logged, so a tracking
				// failure never reaches the caller. This includes the one raised when
				// setApplication has not run yet.
				Tracker tracker = application.getTracker(
						GalnoNoApplication.TrackerType.APP_TRACKER);
				
				// Category and action are both required; a null in either drops the hit, while a
				// null label is replaced below.
				if (category == null || action == null) {return;}
				
				HitBuilders.EventBuilder eventBuilder =
					new HitBuilders.EventBuilder();
					eventBuilder.setCategory(category).setAction(action);
					// A null label becomes "N/A", which is the same label that methods such as
					// trackAddShortcut pass explicitly.
					eventBuilder.setLabel( (label == null) ? "N/A" : label );
					// The value is set only when given; sendEvent always passes null.
					if (value != null) {
						eventBuilder.setValue(value);
					}
				tracker.send(eventBuilder.build());
			} 
			catch (Exception e) {e.printStackTrace(); IHUtils.logError("IH_LoggerManager", "Issue using GA library", e);}
		}

	}
	
	/** 
	 * Event tracking helper for application commands.
	 * @param device Concerned device.
	 * @param command Event string label.
	 */
	private void trackDeviceAction(IHDevice device, String command) {
		// The label is the connector code extracted from the device's connector unique id. The
		// command becomes the action under category "action", so trackSwitch sends action "switch"
		// with that code as label.
		String boxType = IHUtils.extractConnectorCode(device.getConnector().getUniqueId());
		if (boxType != null) {
			sendEvent("action", command, boxType);
		}
		else {
			// If no code can be extracted, only a warning is logged and nothing is sent.
			IHUtils.logWarn("IH_LoggerManager", "trackDeviceAction called with a null boxType");
		}	
	}

	///////////////////////////
	// Events
	///////////////////////////
	public void trackShutterDown(String boxType) 		{ sendEvent("api", "shutter_down", boxType); 		}
	/**
	 * Each of these one-line methods fixes category and action and passes its argument as the
	 * label. For example, trackThemeChange("dark") sends customization / themechange / dark.
	 */
	public void trackDimmer(String boxType) 			{ sendEvent("api", "dimmer", boxType); 				}
	public void trackColor(String boxType) 				{ sendEvent("api", "color", boxType); 				}
	public void trackThemeChange(String theme)			{ sendEvent("customization", "themechange", theme);	}
	public void trackLockConf(String time)				{ sendEvent("customization", "lock_conf", time);	}
	public void trackStatusBar(String type)				{ sendEvent("customization", "statusbar", type);	}
	public void trackHttpServer(String status)			{ sendEvent("customization", "api_httpserver", status);}	
	public void trackAddShortcut() 						{ sendEvent("customization", "addshortcut", "N/A");	}
	public void trackDisplayMode(String mode)			{ sendEvent("customization", "displaymode", mode);	}
	public void trackLanguageChange(String lang)		{ sendEvent("customization", "languagechange", lang);}
	public void trackIconSetChange(String type)			{ sendEvent("customization", "iconsetchange", type);	}
	public void trackFavorite(IHDevice iHDev, boolean fav) {
		// The device argument is not read; the label is the flag as text, "true" or "false".
		sendEvent("customization", "favorite", String.valueOf(fav));
		
	}	
	public void trackHide(IHDevice iHDev, boolean t) {
		// As with trackFavorite, only the flag is sent, as "true" or "false".
		sendEvent("customization", "hide", String.valueOf(t));
		
	}
	public void trackTts(String txt) 						{ sendEvent("api", "tts", txt);	}	
	public void trackGotoPage(String page) 					{ sendEvent("api", "gotopage", page);	}
	public void trackApiScene(String sceneName) 			{ sendEvent("api", "scene", sceneName);	}
	public void trackSwitchOn(String txt) 					{ sendEvent("api", "switch_on", txt);	}
	public void trackSwitchOff(String txt) 					{ sendEvent("api", "switch_off", txt);	}
	public void trackShutterUp(String txt) 					{ sendEvent("api", "shutter_up", txt);	}
	public void trackLaunchVoice(String txt) 				{ sendEvent("api", "launchvoice", txt);	}
	public void trackPageDelete(String name) 				{ sendEvent("dashboard", "page_del", name);	}
	public void trackPageAdd(String type) 					{ sendEvent("dashboard", "page_add", type);	}
	public void trackPageRename() 							{ sendEvent("dashboard", "page_rename", "N/A");	}
	public void trackPageClone() 							{ sendEvent("dashboard", "page_clone", "N/A");	}
	public void trackPageOrder() 							{ sendEvent("dashboard", "page_order", "N/A");	}
	public void trackPageType() 							{ sendEvent("dashboard", "page_type", "N/A");	}
	public void trackPageBackground(String detail) 			{ sendEvent("dashboard", "page_bg", detail);	}
	public void trackWidgetAdd(String type) 				{ sendEvent("dashboard", "widget_add", type);	}
	public void trackWidgetDelete(String type) 				{ sendEvent("dashboard", "widget_del", type);	}
	public void trackWidgetIcon(String detail) 				{ sendEvent("dashboard", "widget_icon", detail);}
	public void trackWidgetAction(String detail) 			{ sendEvent("dashboard", "widget_action", detail);	}
	public void trackWidgetBackground(String detail) 		{ sendEvent("dashboard", "widget_bg", detail);	}
	public void trackWidgetFullscreen(String detail) 		{ sendEvent("dashboard", "widget_fc", detail);	}
	public void trackDeviceEvent(IHDevice iHDev, String detail) 			{}
	public void trackDeviceEmpty(IHDevice iHDev) 							{}
	public void trackScreenUnlock(String status)	{ sendEvent("dashboard", "screen_unlock", status);	}
	
	public void trackSpeech() 								{ sendEvent("action", "speech", "N/A");	}
	public void trackDetails(IHDevice iHDev)				{ 
		// The placeholder label "xxxx" is kept when the device or its connector is null, so such a
		// call still sends a details event.
		String boxType = "xxxx";
		if ( (iHDev!=null) && (iHDev.getConnector()!=null) ) {
			// If no code can be extracted (null), the branch below logs a warning instead of
			// sending.
			boxType = IHUtils.extractConnectorCode(iHDev.getConnector().getUniqueId());
		}
		if (boxType != null) {
			sendEvent("action", "details", boxType);
		}
		else {
			IHUtils.logWarn("IH_LoggerManager", "trackDeviceAction called with a null boxType");
		}		
	}
	/**
	 * The label is the boolean as text, "true" or "false".
	 */
	public void trackNfcWrite(boolean t) 					{ sendEvent("action", "nfcwrite", String.valueOf(t));	}
	public void trackNfcScan() 								{ sendEvent("action", "nfcscan", "N/A");	}
	public void trackSwitchAll() 							{ sendEvent("action", "switchall", "N/A");	}
	public void trackConnectorDeletion(String name) {
		// A null connector name logs a warning and sends nothing.
		if (name != null) {
			sendEvent("configuration", "del_connector", name);
		}
		else {
			IHUtils.logWarn("IH_LoggerManager", "trackConnectorDeletion called with a null boxType");
		}
	}
	public void trackConnectorCreation(String name) {
		if (name != null) {
			sendEvent("configuration", "add_connector", name);
		}
		else {
			IHUtils.logWarn("IH_LoggerManager", "trackConnectorCreation called with a null boxType");
		}
	}

	public void trackVoiceCommand() 						{ sendEvent("wear", "voicecommand", "N/A");	}
	public void trackViewCam() 								{ sendEvent("wear", "viewcam", "N/A");	}
	
	public void trackWatchViewDetails(IHDevice iHDev) {
		if (iHDev != null) {
			// The label is the device's runtime class simple name rather than its connector code;
			// with no device it is "N/A".
			sendEvent("smartwatch2", "viewdetails", iHDev.getClass().getSimpleName());
		}
		else {
			sendEvent("smartwatch2", "viewdetails", "N/A");
		}
	}
	public void trackWatchDeviceAction(IHDevice iHDev) {
		if (iHDev != null) {
			sendEvent("smartwatch2", "deviceaction", iHDev.getClass().getSimpleName());
		}
		else {
			sendEvent("smartwatch2", "deviceaction", "N/A");
		}
	}
	
	public void trackSmartwatchStart() 						{ sendEvent("smartwatch2", "startextension", "N/A");	}

	///////////////////////////
	// Devices
	///////////////////////////
	public void trackMultiSwitch(IHDevice iHDev) 			{ trackDeviceAction(iHDev, "multiswitch");}
	/**
	 * Each device method routes through trackDeviceAction, so the event is category "action", the
	 * fixed command word as action, and the device's connector code as label.
	 */
	public void trackDimmerAction(IHDevice iHDev) 			{ trackDeviceAction(iHDev, "dimmer");}
	public void trackRgb(IHDevice iHDev) 					{ trackDeviceAction(iHDev, "rgb");}
	public void trackLock(IHDevice iHDev) 					{ trackDeviceAction(iHDev, "lock");}
	public void trackSwitch(IHDevice iHDev) 				{ trackDeviceAction(iHDev, "switch");}
	public void trackShutter(IHDevice iHDev) 				{ trackDeviceAction(iHDev, "shutter");}
	public void trackScene(IHDevice iHDev) 					{ trackDeviceAction(iHDev, "scene");}
	public void trackCustom(IHDevice iHDev) 				{ trackDeviceAction(iHDev, "custom");}
	public void trackArm(IHDevice iHDev) 					{ trackDeviceAction(iHDev, "arm");}
	public void trackPlaylist(IHDevice iHDev) 				{ trackDeviceAction(iHDev, "playlist");}
	public void trackPlayer(IHDevice iHDev) 				{ trackDeviceAction(iHDev, "player");}
	public void trackThermostat(IHDevice iHDev)				{ trackDeviceAction(iHDev, "thermostat");}
	public void trackKarotzSay(IHDevice iHDev) 				{ trackDeviceAction(iHDev, "karotzsay");}
	public void trackPilotWire(IHDevice iHDev) 				{ trackDeviceAction(iHDev, "pilotwire");}
	public void trackPulse(IHDevice iHDev) 					{ trackDeviceAction(iHDev, "pulse");}
	public void trackAlarmState(IHDevice iHDev) 			{ trackDeviceAction(iHDev, "alarmstate");}
	


	////////////////////////////////
	// Tracker configuration & activity tracking
	////////////////////////////////
	public void init(Context main) {
		// Enable tracking only for known signing certificates
        try {
            // Reads the signing certificates of the app's own package; the GET_SIGNATURES flag is
            // what fills the signatures array.
            Signature[] sig = main.getPackageManager().getPackageInfo(main.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            for (Signature w: sig) {
            	// Compares each certificate's hashCode with two fixed values. The first match
            	// enables tracking and ends the loop. Since the flag is static, once it is true it
            	// stays true for the rest of the process.
            	if ((w.hashCode() == 835990859)||(w.hashCode() == -1164874731)) {
            		gaEnabled = true;
            		break;
            	}
            }
        } catch (Exception e) {
        	// A failure reading the package info is logged and leaves the flag as it was.
        	IHUtils.logError("IH_LoggerManager", "Error setting ga tracker context", e);
        } 
		
        // Tracker context
		if (gaEnabled) {
			try {
				// Asks the application for its tracker at startup, so a library error shows up in
				// the log here; this needs setApplication to have run first.
				Tracker tracker = application.getTracker(
						GalnoNoApplication.TrackerType.APP_TRACKER);
			} catch (Exception e) { IHUtils.logError("IH_LoggerManager", "Issue using GA library", e); }
		}
		else {
			IHUtils.logWarn("IH_LoggerManager", "Disabling GA tracking");
		}
		
		// Apply the user's tracking preference
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(main);
		// The "ga.enable" preference defaults to true, so with no stored value the opt-out is
		// cleared. This runs whether or not the signature check enabled tracking.
		setOptOut(main, pref.getBoolean("ga.enable", true));
	}
	
    public void setOptOut(Context cont, boolean flag) {
        // The flag means tracking is allowed, so it is inverted for setAppOptOut; passing false
        // opts the whole app out in the analytics library.
        GoogleAnalytics.getInstance(cont.getApplicationContext()).setAppOptOut(!flag);
    }

	public void setApplication(GalnoNoApplication app) {
		// Must run before init and before any track call, since every hit fetches its tracker from
		// this object.
		application = app;
	}

	public void trackActivity(Activity activity) {
		if (gaEnabled) {
			try {
				Tracker tracker = application.getTracker(GalnoNoApplication.TrackerType.APP_TRACKER);
				// The screen name is the activity's fully qualified class name. It is set on the
				// shared tracker, so later hits from that tracker carry it too.
				tracker.setScreenName(activity.getClass().getName());
				// Custom dimension 1 is "Pro" or "Free" from the license state, 2 is the
				// configured connector count as text, and 3 is the configured connector string.
				// For example, a licensed app with two connectors sends "Pro" and "2".
				tracker.send( 
						new HitBuilders.ScreenViewBuilder()
						.setCustomDimension(1,
								(LicenseManager.getInstance().isLicensed()) ? "Pro" : "Free")
								.setCustomDimension(2, 
										String.valueOf(application.getIhMain().getConfConnectorNumber()))
										.setCustomDimension(3, application.getIhMain().getConfConnectorStr())
										.build());
			} catch (Exception e) { IHUtils.logError("IH_LoggerManager", "Issue using GA library", e); }
		}

	}

}
