package com.galnono.common.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnono.common.EulaDialog;
import com.galnono.common.IHUtils;
import com.galnono.common.LockPrefs;
import com.galnono.common.ResourceIds;
import com.galnono.common.VoiceRecoManager;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.common.LiteLimitDialog;
import com.galnono.common.common.PartnerLicenseDialog;
import com.galnono.common.conf.LocalNetDialog;
import com.galnono.common.config.LicenseManager;
import com.galnono.common.connectors.ConnectorError;
import com.galnono.common.connectors.ConnectorErrors;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Base class for all activities that uses GalnoNo format.
 *
 */
public class IHDevActivity extends BaseActivity {
	
	/** Activity TAG */
	private final String TAG = "IH_DevActivity/" + getClass().getSimpleName();

	/** Current number of popups */
	private int mCurPopups = 0;
	
	/** Should beta popup be shown */
	protected boolean showBeta;
	
	/** Should release notes be displayed */
	protected boolean showChangeLog;
	
	/** Should local network popup be displayed */
	private boolean showLocalNet = true;
	
	/** Are we in the middle of destroying the activity */
	private boolean mDestroying = false;

	/** The object containing current IHMain */
	public IHMain mIHm;
	
	/** The application */
	protected GalnoNoApplication mApp;
	
	/** Nb of in progress actions */
	private int mInProgressActions = 0;
	
	/** Do we show spinner when refreshing object ? */
	private boolean mShowSpinner = true;
    
    /** Saved network state menu */
    protected MenuItem networkStateMenuItem = null;
   
    /**
     * Non-null only while a connectors reload runs. It blocks a second launch and is cleared after
     * onRefreshConnectors() has run.
     */
    private IHAsyncTask<Boolean, Void, ConnectorErrors> refConnTask = null;
	
	/**
	 * Display connectors errors if needed.
	 * @param maybeErrors the list of errors, or null if no error
	 */
	private void displayConnectorErrors(ConnectorErrors maybeErrors) {
		// A null or empty list shows nothing.
		if (maybeErrors != null && maybeErrors.size() > 0) {
			// Display connector loading errors.
			String errors = "";
			for (ConnectorError e : maybeErrors) {
				// One line per error, for example "Name (conn) : message - ERR42". The code part
				// is left out when errorCode is 0.
				errors += e.connectorName + " (" + e.connector + ") : " + e.errorMessage;
				if (e.errorCode != 0)
					errors += " - ERR" + e.errorCode;
				errors += "\n";
			}
	
			AlertDialog.Builder warnDialog = new AlertDialog.Builder(this);
			// trim() drops the newline after the last error.
			warnDialog.setMessage(errors.trim()).setCancelable(false)
	        .setIcon(ResourceIds.DrawableRes.ic_block_black_48dp);
			warnDialog.setTitle(getString(ResourceIds.StringIds.error));
			warnDialog.setNeutralButton(ResourceIds.StringIds.menu_close, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	                }
	           });
			try {
				AlertDialog alert2 = warnDialog.create();
				alert2.show();
			} catch (Exception e) {
				e.printStackTrace();
				IHUtils.logWarnWithError(TAG, "Error showing error popup", e);
			}
		}
	}
	
	/**
	 * Check that an APK archive is signed with the same certificates as the running application.
	 * @param apk the archive to check.
	 * @return true if the archive signatures match the installed application signatures.
	 */
	private boolean hasSameSignatures(File apk) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// If either side has no readable signatures, the result is false, so the upgrade is
			// not installed.
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| installed == null || installed.signatures == null || installed.signatures.length == 0)
				return false;
			// The sets are compared, so order is ignored, but both must hold exactly the same
			// certificates. A subset does not match.
			Set<Signature> archiveSigs = new HashSet<Signature>(Arrays.asList(archive.signatures));
			Set<Signature> installedSigs = new HashSet<Signature>(Arrays.asList(installed.signatures));
			return archiveSigs.equals(installedSigs);
		} catch (Exception e) {
			IHUtils.logWarnWithError(TAG, "Could not read app upgrade signatures", e);
			return false;
		}
	}
	
	/**
	 * Show or hide "loading" progress bar based on the input parameter.
	 * @param show whether to show the progress bar.
	 */
	private void showOrHideProgressBar(boolean show) {
		ProgressBar progress = (ProgressBar)findViewById(ResourceIds.ViewIds.progress_spinner);
		if (progress != null)
			progress.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Decrease nb of in progress actions. If this nb reaches zero, hide progress bar.
	 */
	public void decreaseInProgressActions() {
		// The bar is hidden only when the count goes from 1 to 0. Each decrease must pair with an
		// earlier increase, because the count is not clamped here.
		if (mInProgressActions == 1) {
			// Turn off spinning wheel.
			try {
				showOrHideProgressBar(false);
			} catch (Exception e) {
				e.printStackTrace();
				IHUtils.logError(TAG, "Error setting progress bar off", e);
			}
		}
		mInProgressActions--;
	}
	
	/**
	 * Decrement the current nb of popups
	 */
	public void decrementPopups() {
		// Never goes below zero, even if called more often than incrementPopups().
		if (mCurPopups > 0)
			mCurPopups--;
	}
	
	/**
	 * @return the current number of popups
	 */
	public int getCurPopups() {
		return mCurPopups;
	}
	
	/**
	 * Increase nb of in progress actions. If this nb was zero, show progress bar.
	 */
	public void increaseInProgressActions() {
		// Shown only when the count goes from 0 to 1. If the SPINNER_DISPLAYED preference turned
		// the spinner off, the bar is hidden instead.
		if (mInProgressActions == 0) {
			// Turn on spinning wheel.
			try {
				showOrHideProgressBar(mShowSpinner);
			} catch (Exception e) {
				e.printStackTrace();
				IHUtils.logError(TAG, "Error setting progress bar on", e);
			}
		}
		mInProgressActions++;
	}
	
	/**
	 * Increment the nb of current popups.
	 */
	public void incrementPopups() {
		mCurPopups++;
	}
	
	/**
	 * Called by subclasses when data has changed.
	 */
	public void notifyDataChanged() {
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Both voice request codes are forwarded. Unlike the shortcut activity, this one stays
    	// open.
    	if (requestCode == 1754 || requestCode == 3965) {
    		VoiceRecoManager.onVoiceResult(this, requestCode, resultCode, data);
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }
	
	/** 
	 * Called when Beta popup was shown.
	 */
	public void onBetaShown() {
		// Show release note if needed
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The changelog is skipped unless DISABLE_LOGCHANGE is true (the default), a changelog is
		// pending and this is not a HAPI build. In both branches showChangeLog is cleared, so it
		// shows at most once per activity instance.
		if (!mPrefs.getBoolean("DISABLE_LOGCHANGE", true) || !showChangeLog || IHUtils.isHapiBuild(this)) {
			showChangeLog = false;
			onChangeLogShown();
		} else {
    		showChangeLog = false;
    		mIHm.cl.setContext(this);
			mIHm.cl.showChangeLog().show();
    		mIHm.cl.setLastVersion(mIHm.cl.getAppVersion());
		}
	}
	
	/**
	 * Called when the "changelog" popup was shown.
	 */
	public void onChangeLogShown() {
		// Show local network popup if needed
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(IHDevActivity.this);
		// Asked at most once per activity instance. Needs Wi-Fi connected and no LOCAL_SSID stored
		// yet.
		if (!mPrefs.getBoolean("LOCAL_SSID_DONOTASK", false) && showLocalNet && mIHm.isNetworkPopupEnabled()) {
    		showLocalNet = false;
	    	String localSsid = mPrefs.getString("LOCAL_SSID", null);
	    	ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    	NetworkInfo netInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (netInfo.isConnected() && (localSsid == null || localSsid.equals(""))) {
				// From API 26 the SSID is only readable with location permission. Without it the
				// popup is skipped, and showLocalNet is already false.
				if (Build.VERSION.SDK_INT < 26 || (Build.VERSION.SDK_INT >= 26 && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					Context context = getApplicationContext();
			    	WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			    	localSsid = wifiManager.getConnectionInfo().getSSID();
					new LocalNetDialog(this, localSsid).show();
				}
			}
    	}
	}
	
    /**
     * Called when the activity is starting. This is where most initialization should go.
     * @param savedInstanceState If the activity is being re-initialized after previously being shut down then this Bundle contains the data it most recently 
     * supplied in onSaveInstanceState(Bundle). Otherwise it is null.
     */
    @SuppressLint("HandlerLeak")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (GalnoNoApplication) getApplication();
    	// Handler to catch refresh requests.
        Handler refreshHandler = new Handler() {
        	public void handleMessage(Message msg) {
        		IHUtils.logDebug(TAG, "update request notification");
        		refreshConnectors(false);
        	}
        };
        mIHm = mApp.getIhMain();
        mIHm.mRefreshNeededHdl = refreshHandler;

        // showBeta ends up true on every path. The changelog is flagged only on a first run after
        // an upgrade, not on the very first install.
        showBeta = true;
        if (mIHm.cl.isFirstRun())
    		showBeta = true;
        else if (mIHm.cl.isVersionChanged()) {
	    	showChangeLog = mIHm.isChangelogEnabled();
    		showBeta = true;
        }
     	// Check whether speech recognition is available
     	if (getPackageManager().queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).size() > 0)
     		LockPrefs.lockOverride = true; // Enable voice recognition
     	// Window features must be requested before any setContentView() call, so this has to stay
     	// ahead of subclass layout setup.
     	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
     	// Invoke version check.
     	IHUtils.checkLatestVersion(this);
     	if (LicenseManager.getInstance().isHapiConfigured()) {
     		setTitle(AppInfo.appname);
     		String titleColor = AppInfo.getTitleColor(this);
     		if (titleColor != null) {
     			// Modify title color
            	int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
                if (titleId > 0) {
                    TextView titleTextView = (TextView) findViewById(titleId);
                    if (titleTextView != null)
                    	titleTextView.setTextColor(Color.parseColor(titleColor));
                }
     		}
     	}
    }
    
    /** 
     * Called when the user has read and agreed to eula.
     */
    public void onEulaAgreed() {
    	// Popup chain: beta or license check, then onBetaShown() (changelog), then
    	// onChangeLogShown() (local network). An expired beta or license shows a dialog that
    	// cannot be cancelled and finishes the activity.
    	if (LicenseManager.getInstance().isBeta()) {
    		if (LicenseManager.getInstance().isBetaExpired2()) {
    			AlertDialog.Builder builder;
    			builder = new AlertDialog.Builder(this);
        		builder.setTitle(ResourceIds.StringIds.betapopup_title);
        		builder.setCancelable(false);
        		builder.setIcon(ResourceIds.DrawableRes.ic_launcher);
        		builder.setMessage(mIHm.betaExpired_getTextResource()).setNeutralButton(ResourceIds.StringIds.menu_close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						IHDevActivity.this.finish();
					}		    					
        		});
        		final AlertDialog alert;
        		alert = builder.create();
            	alert.show();
    		} else if (showBeta) {
        		AlertDialog.Builder builder;
        		builder = new AlertDialog.Builder(this);
        		builder.setTitle(ResourceIds.StringIds.betapopup_title);
        		builder.setCancelable(false);
        		builder.setIcon(ResourceIds.DrawableRes.ic_launcher);
        		builder.setMessage(mIHm.betaPopup_getTextResource()).setNeutralButton(ResourceIds.StringIds.menu_close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						IHDevActivity.this.onBetaShown();
						try {
							dialog.dismiss();
						} catch (Exception e) {
							IHUtils.logError(TAG, "Error closing beta dialog", e);
						}
					}		    					
        		});
        		final AlertDialog alert;
        		alert = builder.create();
            	alert.show();
        		// Cleared right after showing, so the beta popup appears once per activity
        		// instance.
        		showBeta = false;
    		}
    	} else {
    		// Show licensing popup ?
    		if (LicenseManager.getInstance().isLicenseExpired2()) {
        		AlertDialog.Builder builder;
        		builder = new AlertDialog.Builder(this);
        		builder.setTitle(ResourceIds.StringIds.licensepopup_title);
        		builder.setCancelable(false);
        		builder.setIcon(ResourceIds.DrawableRes.ic_launcher);
        		builder.setMessage(mIHm.licenseExpired_getTextResource()).setNeutralButton(ResourceIds.StringIds.menu_close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						IHDevActivity.this.finish();
					}		    					
        		});
        		final AlertDialog alert;
        		alert = builder.create();
            	alert.show();
    		} else {
    			onBetaShown();
    		}
    	}
    }
    
    /**
     * If another activity comes into foreground, stop listening.
     */
    @Override
    public void onPause() {
    	super.onPause();
    	IHUtils.logInfo(TAG, "onPause() p");
    	// Polling stops while in the background and starts again from onRefreshConnectors() after
    	// resume.
    	mIHm.stopRefreshConnectors();
    	mIHm.saveConnectorsPrefs();
    	mIHm.resetConnectorsLocalFails();
    }
    
    /**
     * {@inheritDoc}
     */
    public void onRefreshConnectors(ConnectorErrors optErrors) {
		// Dismissed first so no dialog outlives a stopped activity. After onStop() polling is not
		// restarted and errors are not shown.
		waitDialogDismiss();
		if (mDestroying)
			return;
		mIHm.saveConnectorsPrefs();
		if (refreshActivated())
			mIHm.startRefreshConnectors();
		displayConnectorErrors(optErrors);
    }
    
    /**
     * {@inheritDoc}
     */
    public void onRefreshIHMain(ConnectorErrors optErrors) {
		waitDialogDismiss();
		if (mDestroying)
			return;
		displayConnectorErrors(optErrors);
 		// Each limit flag is shown once and then cleared, even if the dialog failed to show.
 		if (mIHm.didLimitObject) {
 			try {
 				if (LicenseManager.getInstance().isCodeIdValid() || LicenseManager.getInstance().hasStripeLicense()) {
 					String nbconn = String.format(getResources().getString(ResourceIds.StringIds.codeidversion_nbconn_object), LicenseManager.getInstance().getMaxConnections());
 					new PartnerLicenseDialog(this, nbconn).show();
 				} else {
 					new LiteLimitDialog(this, ResourceIds.StringIds.liteversion_nbconn_object).show();
 				}
 			} catch (Exception e) {
 				IHUtils.logWarnWithError(TAG, "Error showing limit dialog", e);
 			}
 			mIHm.didLimitObject = false;
 		}
 		if (mIHm.didLimitData) {
 			try {
 				if (LicenseManager.getInstance().isCodeIdValid()) {
 					String nbconn = String.format(getResources().getString(ResourceIds.StringIds.codeidversion_nbconn_data), LicenseManager.getInstance().getMaxDataConnections());
 					new PartnerLicenseDialog(this, nbconn).show();
 				} else {
 					new LiteLimitDialog(this, ResourceIds.StringIds.liteversion_nbconn_data).show();
 				}
 			} catch (Exception e) {
 				IHUtils.logWarnWithError(TAG, "Error showing limit dialog", e);
 			}
 			mIHm.didLimitData = false;
 		}
 		IHMain.setPrefsDirty(false, this);
    	mIHm.saveConnectorsPrefs();
		if (refreshActivated())
			mIHm.startRefreshConnectors();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	mIHm.setCurrentIHDevActivity(this);
    	mDestroying = false;
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		showOrHideProgressBar(false);
		mShowSpinner = mPrefs.getBoolean("SPINNER_DISPLAYED", true);
		// Upgrade app if needed
		File apkInst = new File(Environment.getExternalStorageDirectory() + "/download/haappdl.apk");
		if (apkInst.exists() && apkInst.isFile() && IHUtils.isHapiBuild(this)) {
			IHUtils.logInfo(TAG, "Installing new version !");
			File instFile = new File(Environment.getExternalStorageDirectory() + "/download/haappinst.apk");
			instFile.delete();
			apkInst.renameTo(instFile);
			if (!hasSameSignatures(instFile)) {
				IHUtils.logErrorMessage(TAG, "App upgrade signature does not match, not installing");
				instFile.delete();
			} else
	        try {
	        	Intent myIntent;
	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
	        		// Note : the provider authority needs to be the same in the AndroidManifest.
	        	    Uri provider = FileProvider.getUriForFile(this, getPackageName() + ".provider", instFile);
	        		myIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
	        		myIntent.setData(provider);
	        		myIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	        	} else {
	        		myIntent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(instFile), "application/vnd.android.package-archive");
	        	}
		        startActivity(myIntent);
	        } catch (Exception e) {
				IHUtils.logWarnWithError(TAG, "Could not install app upgrade", e);
	        }
		}
		// Import a new configuration file if one is present
		File importFile = new File(getFilesDir(), "ihpro_export.json");
		// On success the file is deleted, so it is imported once. On failure it stays and is tried
		// again on every resume.
		if (importFile.exists() && importFile.isFile() && IHUtils.isHapiBuild(this)) {
			IHUtils.logInfo(TAG, "Importing new conf file !");
			try {
				String conftext = IOUtils.toString(importFile.toURI(), "UTF-8");
				if (IHUtils.importPrefsFromJson(this, conftext, true)) {
					IHUtils.logErrorMessage(TAG, "Deleting conffile " + importFile.getName());
					boolean deleted = importFile.delete();
					IHUtils.logErrorMessage(TAG, "Deleted " + importFile.getName() + "-" + deleted);
					IHUtils.saveInstalledConf(this, IHUtils.getDownloadConf(this));
					// Force reinit of IHMain
					IHMain.setPrefsDirty(true, this);
					mIHm.performIHMainReload();
					
					SharedPreferences.Editor edit = mPrefs.edit();
					edit.putBoolean("HAPI_FORCE_UPDATE", true);
					// commit() writes synchronously, so the flag is stored before the app
					// restarts.
					edit.commit();
					// Restart to ensure preferences are used
					this.finish();
					IHUtils.restartApp(this);
					// Skips the reload, EULA and network-state steps below, because the activity
					// is already finishing.
					return;
				} else {
					IHUtils.logErrorMessage(TAG, "Could not import config file");
				}
			} catch (IOException e) {
				e.printStackTrace();
				IHUtils.logWarnWithError(TAG, "Could not import conf file", e);
			}
		}
		if (IHUtils.isHapiBuild(this)) {
			if (!LicenseManager.getInstance().isHapiConfigured()) {
				IHUtils.logErrorMessage(TAG, "HAPI Version is disabled. exiting");
				PackageManager pm = getPackageManager();
				Intent launchIntent = pm.getLaunchIntentForPackage("com.evertygo.homeautomation.app");				
				startActivity(launchIntent);
				finish();
				return;
			} else {
				mIHm.startUpdateHAPIInfos();
			}
		}
		// An IHMain reload also reloads connectors. Otherwise refreshConnectors() either reloads
		// or goes straight to onRefreshConnectors(null).
		if (mIHm.shouldReloadIHMain() || mIHm.shouldReloadConnectors()) {
			IHUtils.logDebug(TAG, "refreshIHMain requested");
			refreshIHMain();
		} else
			refreshConnectors(false);
		EulaDialog.checkEulaAccepted(this);
		updateNetworkState(mIHm.mCurConnState);
    }

    /**
     * Called when activity is no longer visible
     */
    @Override
	public void onStop() {
    	super.onStop();
    	IHUtils.logInfo(TAG, "onStop()");
    	// We are no longer running.
    	mDestroying = true;
    	// Make sure we aren't waiting for something
    	waitDialogDismiss();
	}
    
    /**
     * Should refresh objects be started when we resume ?
     * @return true if objects are to be refreshed at startup.
     */
    public boolean refreshActivated() {
    	return true;
    }

	/**
	 * Refresh connectors data.
	 * @param force should we force the creation of the devices list. !! Can be costly in memory !!
	 */
	public void refreshConnectors(boolean force) {
		if (refConnTask != null)
			return; // A refresh task is already running
		// Polling is stopped before a reload. When no reload is needed, the else branch still
		// calls onRefreshConnectors() so polling restarts.
		if (mIHm.shouldReloadConnectors() || force) {
			mIHm.stopRefreshConnectors();
			waitDialogShow(getResources().getString(ResourceIds.StringIds.msg_reloadingdevices));
			// If view needs to be reloaded, launch in different thread
			refConnTask = new IHAsyncTask<Boolean, Void, ConnectorErrors>() {
				// Runs on the background thread. handleResult() runs on the UI thread through
				// onPostExecute().
				protected ConnectorErrors loadConnectors(Boolean... vars) {
					return mIHm.performConnectorsReload(vars[0]);
				}
				
				protected void handleResult(ConnectorErrors optErrors) {
					IHUtils.logDebug(TAG, "Calling onRefreshConnectors()");
					onRefreshConnectors(optErrors);
					refConnTask = null;
				}

				@Override
				protected ConnectorErrors doInBackground(Boolean... vars) {
					return loadConnectors(vars);
				}

				@Override
				protected void onPostExecute(ConnectorErrors optErrors) {
					handleResult(optErrors);
				}
			};
			refConnTask.launch(force);
		} else
			onRefreshConnectors(null);
	}

    /**
     * Reloads the view so that data from prefs will be loaded.
     */
    public void refreshIHMain() {
    	IHUtils.logWarn(TAG, "refreshIHMain starting...");
    	// A call made while a reload is running is dropped, not queued.
    	if (refIHMainTask != null)
			return; // Task already running
    	waitDialogShow(getResources().getString(ResourceIds.StringIds.msg_loadingdevices));
    	refIHMainTask = new IHAsyncTask<Void, Void, ConnectorErrors>() {
			protected ConnectorErrors reloadIHMain(Void... vars) {
		        mIHm.performIHMainReload();
		    	// Order matters: connectors are reloaded from the freshly reloaded IHMain.
		    	return mIHm.performConnectorsReload();
			}
			
			protected void handleResult(ConnectorErrors optErrors) {
				IHUtils.logDebug(TAG, "Calling onRefreshIHMain()");
				onRefreshIHMain(optErrors);
				refIHMainTask = null;
			}

			@Override
			protected ConnectorErrors doInBackground(Void... vars) {
				return reloadIHMain(vars);
			}

			@Override
			protected void onPostExecute(ConnectorErrors optErrors) {
				handleResult(optErrors);
			}
    	};
    	refIHMainTask.launch();
    }
    private IHAsyncTask<Void, Void, ConnectorErrors> refIHMainTask = null;

	/**
	 * @return true if we should show a "reloading..." dialog for IHMain reload / connectors reload.
	 */
	public boolean shouldShowReloadProgress() {
		return true;
	}
	
	/**
	 * Show a popup displaying current server used (remote, local or none).
	 */
	protected void showNetworkStatePopup() {
		AlertDialog.Builder warnDialog = new AlertDialog.Builder(this);
		// 0 means no connection, 1 local, and any other value remote.
		switch (mIHm.mCurConnState) {
		case 0:
			warnDialog.setMessage(ResourceIds.StringIds.network_state_noconn);
			break;
		case 1:
			warnDialog.setMessage(ResourceIds.StringIds.network_state_local);
			break;
		default:
			warnDialog.setMessage(ResourceIds.StringIds.network_state_remote);
			break;
		}
		warnDialog.setCancelable(true).setIcon(ResourceIds.DrawableRes.ic_menu_network_online);
		warnDialog.setTitle(getString(ResourceIds.StringIds.network_state));
		warnDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
           });
        try {
            AlertDialog alert11 = warnDialog.create();
            alert11.show();
        } catch (Exception e) {
        	IHUtils.logWarnWithError(TAG, "Error showing error popup", e);
        }
	}
	
	/**
	 * Update displayed network state (online or offline for remote / locale connection methods).
	 * @param state current state of the network.
	 */
	public void updateNetworkState(int state) {
		if (networkStateMenuItem == null)
			return;
		// Only state 1 shows the online icon. Remote and unknown states show offline.
		switch (state) {
		case 0:
			networkStateMenuItem.setIcon(ResourceIds.DrawableRes.ic_menu_network_offline);
			break;
		case 1:
			networkStateMenuItem.setIcon(ResourceIds.DrawableRes.ic_menu_network_online);
			break;
		default:
			networkStateMenuItem.setIcon(ResourceIds.DrawableRes.ic_menu_network_offline);
			break;
		}
	}

	/** The current dialog for waiting. */
	private ProgressDialog waitDlg;

	/**
	 * Dismiss the "wait dialog".
	 */
	public void waitDialogDismiss() {
		if (waitDlg != null) {
			try {
				waitDlg.dismiss();
			} catch (Exception e) {
				IHUtils.logError(TAG, "Exception during ProgressDialog dismiss", e);
			}
			// Cleared even if dismiss() threw, so a dead dialog is not dismissed twice.
			waitDlg = null;
		}
	}

	/**
	 * Show a "wait dialog" while we load the devices.
	 * @param msg the message to display.
	 */
	public void waitDialogShow(String msg) {
		// When a subclass returns false, nothing is shown and waitDlg is left unchanged.
		if (shouldShowReloadProgress()) {
			try {
				waitDlg = ProgressDialog.show(this, "", msg, false);
			} catch (Exception e) {
				IHUtils.logError(TAG, "Exception during ProgressDialog creation ", e);
				waitDlg = null;
			}
		}
	}
}
