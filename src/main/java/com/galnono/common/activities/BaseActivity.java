/*
 * Base for the app's screens, and it requires the Application to be a GalnoNoApplication. On
 * create it loads server configuration when licensed, reads kiosk mode, runs service and purchase
 * checks, and registers a location helper with the shared main object. On resume it re-reads kiosk
 * mode, reports the activity to that main object, reapplies window settings and refreshes the
 * icons and logo. In kiosk mode it ignores back (unless allowed) and the volume keys, re-hides the
 * system bars, and leaves the recents screen after losing focus. Settings and the list view sit
 * behind the configuration lock, which opens through a code dialog or a fingerprint prompt.
 */
package com.galnono.common.activities;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.galnono.common.DetailedHAActivity;
import com.galnono.common.IHUtils;
import com.galnono.common.LocationHelper;
import com.galnono.common.LockPrefs;
import com.galnono.common.ResourceIds;
import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.common.FingerprintAuthDialog;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.common.serializable.HAPIInitialConf;
import com.galnono.common.config.LicenseManager;
import com.galnono.common.conf.ConfigLockedCodeDialog;
import com.galnono.common.conf.ConfigLockedDialog;
import com.galnono.common.conf.PrefsActivity;

public abstract class BaseActivity extends android.support.v7.app.AppCompatActivity implements KioskHost {
	
	private static final String TAG = "IHActivity";
	
	// Server connection information
	protected HAPIInitialConf hid = null;
	
	// Kiosk mode
	protected boolean mKioskMode = false;
	/**
	 * Shared by the kiosk runnables. It is created with the activity, so posted work runs on the
	 * main thread's looper.
	 */
	public Handler mKioskHandler = new Handler();
	/**
	 * Subclasses set this in onCreate to keep back working in kiosk mode.
	 */
	protected boolean mKioskAllowBack = false;		// Allows the back button in kiosk mode
	/**
	 * Assigned on the first onResume only, so getDecorView returns null before then.
	 */
	private View decorView = null;
	
	// Implementation of KioskHost
	@Override
	public View getDecorView() {
		return decorView;
	}

	@Override
	public boolean isKioskMode() {
		return mKioskMode;
	}

    /**
     * Dims or restores the activity content.
     */
    public void dimActivity (boolean dim) {
        // An alpha of 0.1 leaves the content faintly visible instead of hiding it completely.
        float alpha = dim ? 0.1f : 1f;
        View content = findViewById (android.R.id.content);
        content.setAlpha (alpha);
    }

	
	@Override
	public void onBackPressed() {
		// In kiosk mode back is swallowed unless the subclass opted in through mKioskAllowBack.
		if (mKioskMode && !mKioskAllowBack) {
			// Do nothing but print debug
			IHUtils.logDebug(TAG, "onBackPressed");
		}
		else {
			// Regular behaviour
	    	try {
	    	    // Any exception from the default back handling is logged instead of propagating.
	    	    super.onBackPressed();
	    	}
	    	catch (Exception e) {
				IHUtils.logError(TAG, "Error sending onBackPressed()", e);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	IHUtils.logDebug(TAG, "onCreate()");
		
		// hid stays null when HAPI is not configured. onResume reads hid only under the same
		// check.
		if (LicenseManager.getInstance().isHapiConfigured()) {
			hid = new HAPIInitialConf();
			hid.initFromPrefs(this);
		}
			
		// Check if started in Kiosk mode
		mKioskMode = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("DASH_KIOSKMODE", false);
		
		// Check and update Google Play Services
		IHUtils.checkGooglePlayServices(getApplicationContext(), this);
		
		// The cast requires the application class to be GalnoNoApplication; any other class
		// throws ClassCastException.
		GalnoNoApplication ihapp = (GalnoNoApplication)getApplicationContext();

        // Check Premium usage and request update if necessary
		IHUtils.checkPurchases(this, ihapp.getIhMain().getPremiumSKU(), ihapp.getIhMain().getOldPremiumSKU());

		// Init Location service
		if (ihapp.getIhMain().getLocation() == null) {
			// The helper is created only when none exists yet, so the first activity created sets
			// it and later activities reuse it.
			LocationHelper lh = new LocationHelper(this, ihapp.getIhMain());
			ihapp.getIhMain().setLocation(lh);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the volume keys so the system does not act on them. Every other
		// key, and the volume keys outside kiosk mode, falls through to the superclass.
		if (mKioskMode) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP ) {
				// Intercept volume up button in Kiosk Mode
				IHUtils.logDebug(TAG, "Intercepted volume up button");
				return true;
			}
			else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				// Intercept volume down button in Kiosk Mode
				IHUtils.logDebug(TAG, "Intercepted volume down button");
				return true;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);		
		IHUtils.logDebug(TAG, "New Intent received " + intent.getAction());
	}

	
	@Override
	public void onPause()
	{
		super.onPause();
		GalnoNoApplication ihapp = (GalnoNoApplication)getApplicationContext();
		// Paired with activityResumed in onResume, which tells the main object when this activity
		// leaves and regains the foreground.
		ihapp.getIhMain().activityPaused(this);
	}
	
    @Override
    public void onResume() {
        super.onResume();

		AnalyticsTracker.getInstance().trackActivity(this);
        
        // Check if Kiosk Mode is active
        mKioskMode = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("DASH_KIOSKMODE", false);
        IHUtils.logDebug(TAG, "onResume()");

        // Setup Kiosk Mode object : visibility detection to hide navigation bar
        if (decorView == null) {
	        decorView = getWindow().getDecorView();
	        // decorView is assigned only once, so the listener is installed only if kiosk mode is
	        // on at the first resume. Turning kiosk mode on later adds no listener to an existing
	        // activity.
	        if (isKioskMode()) {
		        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						IHUtils.logDebug(TAG, "SystemUI Changed : " + visibility);
						// Any value other than exactly FULLSCREEN plus LOW_PROFILE counts as the
						// bars showing; for example, FULLSCREEN alone also triggers a re-hide. The
						// 100 ms delay lets the change settle before the window settings are
						// applied again.
						if (visibility != (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE)) {
					        // The system bars became visible: hide them again
							mKioskHandler.postDelayed (mHideSystemUIRunnable, 100);
					    }
					}
				});
	        }
        }
        
        GalnoNoApplication ihapp = (GalnoNoApplication)getApplicationContext();
		ihapp.getIhMain().activityResumed(this);

		// Check configuration changes
		IHUtils.applyWindowSettings(this);
		
		if (LicenseManager.getInstance().isHapiConfigured()) {
			// The icon is decoded from hid on every resume, but it is applied only when the
			// framework action bar exists.
			Bitmap bm = BitmapFactory.decodeStream(hid.getTitleIcon(this));
			if (getActionBar() != null) {
				BitmapDrawable bd = new BitmapDrawable(getResources(), bm);
				getActionBar().setIcon(bd);
			}
		}

		// updateToolbar repeats this license check, then swaps in the custom logo when one loads.
		if (LicenseManager.getInstance().isCodeIdValid()) {
			// Update logo with the custom one, if any
			Toolbar actionToolbar = (Toolbar) findViewById (ResourceIds.ViewIds.my_toolbar);
			if (actionToolbar != null) {
				updateToolbar(actionToolbar);
			}
		}
    }
	
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        IHUtils.logDebug(TAG, "Focus changed !");

        // Posting two checks, at 10 ms and 300 ms, catches the recents screen whether it comes up
        // quickly or slowly after focus loss.
        if (mKioskMode && !hasFocus) {
            IHUtils.logDebug(TAG, "Lost focus !");

            // Check for the recents screen shortly after losing focus
	        mKioskHandler.postDelayed (windowCloserRunnable, 10);
	        mKioskHandler.postDelayed (windowCloserRunnable, 300);
        }
    }

    private Runnable mHideSystemUIRunnable = new Runnable() {
		@Override
		public void run() {
			IHUtils.applyWindowSettings(BaseActivity.this);
		}
	};
	
	private Runnable windowCloserRunnable = new Runnable() {
	    @Override
	    public void run() {
	    	ComponentName topActivity = null;
	    	try {
		    	ActivityManager am = (ActivityManager)getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		    	// Only the top task is requested. Any failure here, such as an empty list, is
		    	// logged and leaves topActivity null, which skips the check below.
		    	topActivity = am.getRunningTasks(1).get(0).topActivity;
	    	}
	    	catch (Exception e) {
				IHUtils.logError(TAG, "Error getting foreground activity", e);
			}
	    	// Leave the recents screen if it came to the front
	    	if (topActivity != null && topActivity.getClassName().equals("com.android.systemui.recent.RecentsActivity")) {
	    		IHUtils.openRecentApps(BaseActivity.this);
	    	}
	    }
	};
	

	/**
	 * Subclasses return false to keep the theme passed to setTheme instead of the application's
	 * current theme.
	 */
	public boolean overrideTheme() {
		return true;
	}
	
	@Override
    public void setTheme(int resid) {
		// Runs during activity setup. The application context must already be a GalnoNoApplication
		// whose main object holds mCurTheme.
		GalnoNoApplication ihapp = (GalnoNoApplication)getApplicationContext();
		
		int finalResId = resid;
    	if (overrideTheme()) {
    		finalResId = ihapp.getIhMain().mCurTheme.getThemeRes();
		}
        super.setTheme(finalResId);
    }

	public void showAccount() {
		final Intent intent = new Intent (getBaseContext(), AccountActivity.class);
		startActivity(intent);
	}

	/**
	 * Opens the detailed list view, passing the configuration lock first when it is set. Code-only
	 * builds always show the code dialog. Otherwise the code dialog is shown if a code exists and
	 * fingerprint is explicitly off, the fingerprint prompt if fingerprint is on, and
	 * ConfigLockedDialog in every other case.
	 */
	@SuppressWarnings("deprecation")
	public void showListView() {
		if (LockPrefs.isConfigLocked(this)) {
			final String LockPrefsCode = LockPrefs.getConfigCode(this);
			final Boolean enableTouchId = LockPrefs.getConfigTouchId(this);
			// Some builds only allow unlocking with the code
			if (IHUtils.isCodeLockOnly(this)) {
				new ConfigLockedCodeDialog(this, LockPrefsCode).show();
			}
			else {
				// For example, with a code stored but no fingerprint preference at all, neither
				// branch matches and ConfigLockedDialog is shown.
				if (LockPrefsCode != null && enableTouchId != null && enableTouchId == false) {
					new ConfigLockedCodeDialog(this, LockPrefsCode).show();
				}
				else if (enableTouchId != null && enableTouchId == true) {
					// User wants to use Touch ID. First show biometrics prompt
					final FingerprintAuthDialog fop = new FingerprintAuthDialog(this);
			    	fop.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							// Unlocks only if the prompt reports active. commit() writes
							// synchronously, so LOCK_CONFIG is already stored before
							// showListViewConfirmed runs.
							if (fop.active) {
								SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
								editor.putBoolean("LOCK_CONFIG", false);
								editor.commit();
								showListViewConfirmed();
							}
						}
			    	});
			    	
					// hwOk stays false when the availability check throws, so the prompt is not
					// shown.
					boolean hwOk = false;
					try {
						hwOk = IHUtils.checkFingerprintAvailable(this, true);
					}
			    	catch (Exception e) {
			    		// With no hardware to unlock, the lock is cleared and the user goes to
			    		// settings rather than the list view.
			    		if (e.getMessage().equals("noHardwareToUnlock")) {
			    			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
							editor.putBoolean("LOCK_CONFIG", false);
							editor.commit();
							showSettings();
			    		}
			    	}
			    	
			    	// If the check returns false, nothing more happens here.
			    	if (hwOk) {
			            // Show the fingerprint dialog
			            fop.show();
			    	}
				}
				else {
					new ConfigLockedDialog(this).show();
				}
			}
		}
		else {
			showListViewConfirmed();
		}
	}

    /**
     * Opens the add-connection preference fragment. While the configuration is locked it does
     * nothing and shows no dialog.
     */
    public void showMysystems() {
        if (!LockPrefs.isConfigLocked(this)) {
            Intent intent = new Intent(getBaseContext(), PrefsActivity.class);
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, "com.galnono.common.conf.PrefsAddConnFragment");
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_TITLE, ResourceIds.StringIds.prefs_systems_title);
            startActivity(intent);
        }
    }

	/**
	 * Follows the same lock flow as showListView, except that a stored code always selects the
	 * code dialog, whatever the fingerprint preference says.
	 */
	@SuppressWarnings("deprecation")
	public void showSettings() {
		if (LockPrefs.isConfigLocked(this)) {
			final String LockPrefsCode = LockPrefs.getConfigCode(this);
			final Boolean enableTouchId = LockPrefs.getConfigTouchId(this);
			// Some builds only allow unlocking with the code
			if (IHUtils.isCodeLockOnly(this)) {
				new ConfigLockedCodeDialog(this, LockPrefsCode).show();
			}
			else {
				if (LockPrefsCode != null) {
					new ConfigLockedCodeDialog(this, LockPrefsCode).show();
				}
				else if (enableTouchId != null && enableTouchId == true) {
					// User wants to use Touch ID. First show biometrics prompt
					final FingerprintAuthDialog fop = new FingerprintAuthDialog(this);
			    	fop.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if (fop.active) {
								SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
								editor.putBoolean("LOCK_CONFIG", false);
								editor.commit();
								// Re-enters showSettings only after the synchronous commit has
								// stored LOCK_CONFIG as false.
								showSettings();
							}
						}
			    	});
			    	
					boolean hwOk = false;
					try {
						hwOk = IHUtils.checkFingerprintAvailable(this, true);
					}
			    	catch (Exception e) {
			    		if (e.getMessage().equals("noHardwareToUnlock")) {
			    			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
							editor.putBoolean("LOCK_CONFIG", false);
							editor.commit();
							showSettings();
			    		}
			    	}
			    	
			    	if (hwOk) {
			            // Show the fingerprint dialog
			            fop.show();
			    	}
				}
				else {
					new ConfigLockedDialog(this).show();
				}
			}
		}
		else {
			showSettingsConfirmed();
		}
	}

    /**
     * Same as showMysystems, but opens the data-connection fragment.
     */
    public void showSmartCity() {
        if (!LockPrefs.isConfigLocked(this)) {
            Intent intent = new Intent(getBaseContext(), PrefsActivity.class);
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, "com.galnono.common.conf.PrefsAddDataConnFragment");
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_TITLE, ResourceIds.StringIds.prefs_smartcity_title);
            startActivity(intent);
        }
    }

	private void showListViewConfirmed() {
		// finish is called first so this activity leaves the back stack and the list view takes
		// its place.
		finish();
		Intent intent = new Intent (getBaseContext(), DetailedHAActivity.class);
		startActivity(intent);
	}
	
	private void showSettingsConfirmed() {
		Intent intent = new Intent(getBaseContext(), PrefsActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Posting to the UI thread lets callers on any thread change the window brightness. The value
	 * follows WindowManager.LayoutParams.screenBrightness: 0 to 1, or negative to use the system
	 * setting.
	 */
	public void updateBrightness(final float brightness) {
	    runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	            WindowManager.LayoutParams lp = getWindow().getAttributes();
	            lp.screenBrightness = brightness;
	            getWindow().setAttributes(lp);
	        }
	    });
	}
	
	/**
	 * The toolbar is left unchanged when no logo bitmap loads. When a logo is set, the title is
	 * cleared so the logo stands alone.
	 */
	protected void updateToolbar(Toolbar actionToolbar) {
		if (LicenseManager.getInstance().isCodeIdValid()) {
			Bitmap bm = LicenseManager.getInstance().loadLogo();
			if (bm != null) {
				BitmapDrawable bd = new BitmapDrawable(getResources(), bm);
				actionToolbar.setLogo(bd);
				actionToolbar.setTitle("");
			}
		}
	}
	
}
