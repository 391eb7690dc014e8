/*
 * Application subclass that, at process start, stores itself as the static app context and makes
 * sure a random debug id exists in the default preferences. It then starts analytics and
 * licensing, builds the IHMain and runs its first-run work. Later configuration changes reapply
 * the language preference and, for unlicensed installs, reinitialise the interstitial ad.
 * Analytics trackers are created lazily and cached per TrackerType.
 */
package com.galnono.common.common;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.config.LicenseManager;

public class GalnoNoApplication extends Application {

	private static Context appContext = null;
	public enum TrackerType { APP_TRACKER, GLOBAL_TRACKER };

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(GalnoNoApplication.getAppContext());
		IHUtils.applyLanguagePref(GalnoNoApplication.getAppContext(), settings);

		//Unlicensed
		if (!LicenseManager.getInstance().isLicensed()) {
			if (ihMain.ihInterstitialAd != null)
				ihMain.ihInterstitialAd.initAd(false);
		}
	}
	
	public static Context getAppContext() {
        return appContext;
    }
	
	//Analytics
    HashMap<TrackerType, Tracker> trackers = new HashMap<TrackerType, Tracker>();
    /**
     * Synchronized, so concurrent callers share one map and each type is created at most once.
     * Only APP_TRACKER gets a real tracker; any other type caches null. A creation failure returns
     * null without caching, so the next call tries again.
     */
    synchronized public Tracker getTracker(TrackerType trackerId) {
    	if (trackers.containsKey(trackerId))
    		return trackers.get(trackerId);

    	try {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        	Tracker tracker = null;
    		if (trackerId == TrackerType.APP_TRACKER)
    			tracker = analytics.newTracker(R.xml.app_tracker);
    		trackers.put(trackerId, tracker);
    	} catch (Exception e) {
    		IHUtils.logError("IH_GalnoNoApplication", "Error creating GA tracker", e);
    		return null;
    	}

    	return trackers.get(trackerId);
    }

    protected IHMain ihMain;
	protected void initMain() {
		ihMain = new IHMain(getApplicationContext());
	}
    
    @Override
    protected void attachBaseContext(Context base) {
    	super.attachBaseContext(base);
    	// MultiDex.install must run here, before onCreate, so that classes in secondary dex files
    	// can load on pre-Lollipop devices.
    	MultiDex.install(this);
    }
    
    public IHMain getIhMain() {
    	return ihMain;
    }
    
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Set first so that getAppContext works for everything initialised below.
		appContext = this;
		
		//Init Debug ID
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		if (!settings.contains("debugid")) {
			//Generate DebugID
			SecureRandom rand = new SecureRandom();
			// 48 random bits in base 32 give at most ten characters, fewer when the high bits are
			// zero. Because of the contains check, the id is written once and kept across
			// launches.
			String debugid = new BigInteger(8 * 6, rand).toString(32);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("debugid", debugid);
			editor.commit();
		}

		AnalyticsTracker.getInstance().setApplication(this);
		// Analytics and licence failures are only printed, so startup still reaches initMain.
		try {
			AnalyticsTracker.getInstance().init(this);
		} catch (Exception e) {
    		e.printStackTrace();
		}
		
		//Perform licence Init
		try {
			LicenseManager.getInstance().setContext(this);
		} catch (Exception e) {
    		e.printStackTrace();
		}

		initMain();

		if (ihMain.cl.isFirstRun()) {
			ihMain.doFirstRunOperations(this);
		}
	}

}
