/*
 * Combines a framework PreferenceActivity with an AppCompat delegate so preference screens get a
 * support toolbar, forwarding lifecycle, title, configuration, menu inflater and content-view
 * calls to that delegate. On creation it reads the kiosk flag from default shared preferences and,
 * when HAPI is configured, loads a HAPIInitialConf. Each resume tracks analytics, reapplies window
 * settings, sets a HAPI title icon and, with a valid code id, replaces the toolbar title with a
 * license logo. In kiosk mode, system UI visibility changes and focus loss post delayed runnables
 * on mKioskHandler that reapply window settings or react to the recents screen.
 */
package com.galnono.common.activities;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds.ViewIds;
import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.common.serializable.HAPIInitialConf;
import com.galnono.common.config.LicenseManager;

/**
 * Preference activity with a support action bar and kiosk mode handling
 */
public class KioskPreferenceActivity extends PreferenceActivity implements KioskHost {
    private static final String TAG = "IH_IHPreferenceActivity";
    /**
     * Created lazily by getDelegate on first use; every forwarding method goes through that
     * getter, so this field is never read directly while null.
     */
    private android.support.v7.app.AppCompatDelegate mDelegate;

    /**
     * Stays null unless HAPI is configured at onCreate; onResume dereferences it only under the
     * same license check.
     */
    protected HAPIInitialConf hapiConf = null;
    /**
     * Read once in onCreate from the DASH_KIOSKMODE preference, defaulting to false; a later
     * preference change only takes effect in a new activity instance.
     */
    protected boolean mKioskMode = false;
    /**
     * Created with the constructing thread's looper, which for an activity is the main thread, so
     * both kiosk runnables run on the UI thread.
     */
    public Handler mKioskHandler = new Handler();

    /**
     * Captured on the first onResume only; getDecorView returns null before that.
     */
    private View decorView = null;

    private android.support.v7.app.AppCompatDelegate getDelegate() {
        if (mDelegate == null) {
            mDelegate = android.support.v7.app.AppCompatDelegate.create(this, null);
        }
        return mDelegate;
    }

    /**
     * Sets the toolbar to act as the action bar for this activity.
     *
     * @param toolbar Toolbar to set as the Activity's action bar
     */
    public void setSupportActionBar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    /*
     * @return The support action bar for this window
     */
    public android.support.v7.app.ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    /*
     * Returns the menu inflater provided by the delegate.
     */
    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // AppCompatDelegate needs installViewFactory and its own onCreate before super.onCreate,
        // so its view inflation hooks are in place before the framework activity sets anything up.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);

        if (LicenseManager.getInstance().isHapiConfigured()) {
            hapiConf = new HAPIInitialConf();
            hapiConf.initFromPrefs(this);
        }


        mKioskMode = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("DASH_KIOSKMODE", false);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    public void setTheme(int resid) {
        // The requested resid is ignored: whatever theme is asked for, the one from the
        // application's current theme object is applied.
        super.setTheme(((GalnoNoApplication)getApplicationContext()).getIhMain().mCurTheme.getThemeRes());
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.getInstance().trackActivity(this);

        // Manage SystemUI visibility change
        if (decorView == null) {
            // The listener is registered once per instance, and only if kiosk mode is on at the
            // first resume.
            decorView = getWindow().getDecorView();
            if (isKioskMode()) {
                decorView.setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // Re-apply window settings when the system UI changes
                            IHUtils.logDebug(TAG, "SystemUI Changed : " + visibility);
                            // Any visibility value other than 5 schedules a window-settings
                            // reapply 100 ms later through mHideSystemUIRunnable.
                            if (visibility != 5) {
                                mKioskHandler.postDelayed(mHideSystemUIRunnable, 100L);
                            }
                        }
                    }
                );
            }
        }

        IHUtils.applyWindowSettings(this);

        if (LicenseManager.getInstance().isHapiConfigured()) {
            Bitmap bIcon = BitmapFactory.decodeStream(hapiConf.getTitleIcon(this));
            getActionBar().setIcon(new BitmapDrawable(getResources(), bIcon));
        }

        // If premium, update logo in action bar
        if (LicenseManager.getInstance().isCodeIdValid()) {
            // The toolbar is looked up by id and skipped if the layout has none, so layouts
            // without my_toolbar still resume normally.
            final Toolbar toolbar = (Toolbar) findViewById(ViewIds.my_toolbar);
            if (toolbar != null) {
                updateToolbar(toolbar);
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }


    /**
     * Updates the Action Bar Logo image
     */
    protected void updateToolbar(Toolbar toolbar) {
        // The code id is checked again so callers outside onResume get the same guard; if loadLogo
        // returns null the toolbar keeps its current logo and title.
        if (LicenseManager.getInstance().isCodeIdValid()) {
            Bitmap logoImage = LicenseManager.getInstance().loadLogo();
            if (logoImage != null) {
                toolbar.setLogo(new BitmapDrawable(getResources(), logoImage));
                // The title is cleared only when a logo was set, so the logo takes the place of
                // the text.
                toolbar.setTitle("");
            }
        }
    }

    //
    // Kiosk mode stuff
    //
    @Override
    public boolean isKioskMode() {
        return mKioskMode;
    }

    /**
     * Reapplies the same window settings as onResume; posted from the system UI visibility
     * listener.
     */
    private Runnable mHideSystemUIRunnable = new Runnable() {
        @Override
        public void run() {
            IHUtils.applyWindowSettings(KioskPreferenceActivity.this);
        }
    };

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected boolean isValidFragment(String fragmentName) {
        return super.isValidFragment(fragmentName);
    }



    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        IHUtils.logDebug(TAG, "Focus changed !");

        // Outside kiosk mode, focus changes are only logged.
        if (!mKioskMode) { return; }

        if (!hasFocus) {
            IHUtils.logDebug(TAG, "Lost focus !");

            // Posting the same check at 10 ms and again at 300 ms runs it twice after focus loss,
            // so the check also sees a foreground change that lands after the first run.
            mKioskHandler.postDelayed(windowCloserRunnable, 10L);
            mKioskHandler.postDelayed(windowCloserRunnable, 300L);
        }
    }

    private Runnable windowCloserRunnable = new Runnable() {
        @Override
        public void run() {
            // Check if should cancel
            ActivityManager am;
            // Stays null if the lookup throws, for example when get(0) hits an empty task list,
            // and then nothing else happens.
            ComponentName cn = null;
            try {
                am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                cn = am.getRunningTasks(1).get(0).topActivity;
            } catch (Exception e) {
                IHUtils.logError(TAG, "Error getting foreground activity", e);
            }
            // Only the system recents activity, matched by exact class name, leads to
            // IHUtils.openRecentApps; any other foreground activity is left alone.
            if (cn != null && cn.getClassName().equals("com.android.systemui.recent.RecentsActivity")) {
                IHUtils.openRecentApps(KioskPreferenceActivity.this);
            }
        }
    };

    @Override
    public View getDecorView() {
        return decorView;
    }

    //
    // Content view calls are routed through the delegate
    //
    @Override
    public void setContentView(int layoutResID) {
        // Every content-view variant goes through the delegate so the layout is placed inside the
        // AppCompat decor that hosts the support toolbar.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }
}
