/*
 * Base for drawer screens: onCreate runs the launch-count, code id warning, ad and tutorial
 * helpers and hands the activity to the shared LocationHelper, onResume restarts location updates
 * when the LOCATION_AVAILABLE preference is set and shows a ready interstitial, and onPause stops
 * the updates. Subclasses must call initNavigationDrawer after their layout is set, since it looks
 * views up by id; it binds the toolbar as the support action bar, wires a drawer toggle and routes
 * each menu item to a screen, an external intent or an mIHm action. The checked drawer item is
 * dashboard for DashboardActivity instances and detailed view for every other subclass, reapplied
 * on resume and on state restore.
 */
package com.galnono.common.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.galnono.common.DetailedHAActivity;
import com.galnono.common.IHUtils;
import com.galnono.common.InterstitialAdManager;
import com.galnono.common.LocationHelper;
import com.galnono.common.ResourceIds.StringIds;
import com.galnono.common.ResourceIds.ViewIds;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.config.LicenseManager;
import com.galnono.common.pairing.PairingTypeSelectActivity;
import com.galnono.common.pairing.UnpairingSelectActivity;

/**
 * Super class for any activity that uses the navigation drawer
 */
public abstract class NavDrawerActivity extends IHDevActivity {
    /**
     * Both fields stay null until initNavigationDrawer looks them up, so lifecycle methods check
     * for null before touching the drawer.
     */
    private NavigationView navigationView = null;
    private DrawerLayout drawerLayout = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These helpers run in this order on every creation, including recreation after a
        // configuration change.
        IHUtils.updateLaunchCount(this);

        IHUtils.showCodeIdWarning(this);

        IHUtils.showAdsIfDue(this);

        IHUtils.showTutorialIfFirst(this);

        // The location helper may be absent; when present it receives both the activity and the
        // application context.
        LocationHelper locationHelper = ((GalnoNoApplication)getApplicationContext()).getIhMain().getLocation();
        if (locationHelper != null) {
            locationHelper.setLocationAvailable(this, getApplicationContext());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        LocationHelper locationHelper = ((GalnoNoApplication)getApplicationContext()).getIhMain().getLocation();
        if (locationHelper != null) {
            // Any exception from stopping updates is logged and swallowed so pausing always
            // completes.
            try {
                locationHelper.stopLocationUpdates();
            } catch (Exception e) {
                IHUtils.logError("IHNavDrawerActivity", "Unknown error stopLocation", e);
            }
        }
    }

    //
    // Navigation drawing
    //
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (navigationView != null) {
            // Reasserts this screen type's highlight after the framework restores saved view
            // state.
            navigationView.setCheckedItem(this instanceof DashboardActivity ? ViewIds.menu_dashboard : ViewIds.menu_detailedha);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (navigationView != null) {
            navigationView.setCheckedItem(this instanceof DashboardActivity ? ViewIds.menu_dashboard : ViewIds.menu_detailedha);
        }
        if (drawerLayout != null) {
            // Closing on every resume means coming back from a screen opened through the drawer
            // shows the drawer shut.
            drawerLayout.closeDrawers();
        }

        // Enable location
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        GalnoNoApplication ihApp = (GalnoNoApplication)getApplicationContext();

        // Location updates restart only when the LOCATION_AVAILABLE preference is true; it
        // defaults to false when unset.
        if (prefs.getBoolean("LOCATION_AVAILABLE", false)) {
            LocationHelper locationHelper = ihApp.getIhMain().getLocation();
            if (locationHelper != null) {
                locationHelper.startLocationUpdates();
            }
        }

        // Show the interstitial ad, if any
        InterstitialAdManager interstitialAd = ihApp.getIhMain().ihInterstitialAd;
        if (interstitialAd != null) {
            interstitialAd.showIfReady();
        }
    }


    /**
     * Close the drawer
     */
    public void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
    }

    /**
     * Inits the navigation drawer
     */
    public void initNavigationDrawer() {
        Toolbar toolbar = (Toolbar) findViewById(ViewIds.my_toolbar);
        navigationView = (NavigationView) findViewById(ViewIds.navigation_view);
        drawerLayout = (DrawerLayout) findViewById(ViewIds.navigation_drawer);

        // The views are assigned to the fields before this check, so a missing toolbar still
        // leaves navigationView and drawerLayout set for onResume and closeDrawer, but with no
        // listener or toggle attached.
        if (toolbar == null || navigationView == null || drawerLayout == null) {
            return;
        }

        // Toolbar
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar just set, so these calls configure it to show
        // the home and up affordance.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Highlight the current screen
        navigationView.setCheckedItem(this instanceof DashboardActivity ? ViewIds.menu_dashboard : ViewIds.menu_detailedha);

        // Manage item selection
        navigationView.setNavigationItemSelectedListener(
            new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem menuItem) {
                    // Every branch ends by returning true, so the selected item is always shown as
                    // checked, even for actions that leave this screen or do nothing.
                    menuItem.setChecked(true);
                    int menuItemId = menuItem.getItemId();
                    if (menuItemId == ViewIds.menu_prefs) {
                        showSettings();
                    } else if (menuItemId == ViewIds.menu_mysystems) {
                        showMysystems();
                    } else if (menuItemId == ViewIds.menu_mysmartcity) {
                        showSmartCity();
                    } else if (menuItemId == ViewIds.menu_logout) {
                        mIHm.menuLogout(NavDrawerActivity.this);
                    } else if (menuItemId == ViewIds.menu_sync) {
                        mIHm.menuSynchronize(NavDrawerActivity.this);
                    } else if (menuItemId == ViewIds.menu_scene) {
                        mIHm.displaySceneActivity(NavDrawerActivity.this);
                    } else if (menuItemId == ViewIds.menu_pairdevice) {
                        startActivity(new android.content.Intent(getBaseContext(), PairingTypeSelectActivity.class));
                    } else if (menuItemId == ViewIds.menu_unpairdevice) {
                        startActivity(new android.content.Intent(getBaseContext(), UnpairingSelectActivity.class));
                    } else if (menuItemId == ViewIds.menu_help) {
                        startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse(getString(mIHm.aboutScreen_getOnlineHelpResource()))));
                    } else if (menuItemId == ViewIds.menu_about) {
                        if (IHUtils.isHapiBuild(NavDrawerActivity.this)) {
                            startActivity(new android.content.Intent(getBaseContext(), AboutHapiActivity.class));
                        } else {
                            startActivity(new android.content.Intent(getBaseContext(), AboutActivity.class));
                        }
                    } else if (menuItemId == ViewIds.menu_dashboard) {
                        // Only switch if not already on the dashboard
                        if (!(NavDrawerActivity.this instanceof DashboardActivity)) {
                            // finish runs before the start so this screen leaves the back stack
                            // and Back from the dashboard does not return here.
                            finish();
                            startActivity(new Intent(getBaseContext(), DashboardActivity.class));
                        }
                    } else if (menuItemId == ViewIds.menu_detailedha) {
                        // Only switch if not already on the detailed view
                        if (!(NavDrawerActivity.this instanceof DetailedHAActivity)) {
                            // Any subclass other than DetailedHAActivity, including the dashboard,
                            // switches through showListView; unlike the dashboard branch, this one
                            // does not call finish here.
                            showListView();
                        }
                    } else if (menuItemId == ViewIds.menu_share) {
                        // Share
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(mIHm.aboutScreen_getShareSubjectResource()));
                        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(mIHm.aboutScreen_getShareContentResource()));

                        // Wrapping the send intent in a chooser always shows the app picker,
                        // titled with the localised share title.
                        startActivity(Intent.createChooser(sendIntent, getString(StringIds.msg_share_title)));
                    } else if (menuItemId == ViewIds.menu_follow_twitter) {
                        // Twitter
                        String followURL = "https://twitter.com/intent/follow?original_referer=AndroidApp&screen_name=" + getString(mIHm.aboutScreen_getTwitterAccountResource());
                        // The follow URL appends the screen name from mIHm's string resource
                        // without any encoding.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(followURL)));
                    } else if (menuItemId == ViewIds.menu_follow_facebook) {
                        // Facebook
                        startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example-page/")));
                    } else if (menuItemId == ViewIds.menu_billing) {
                        // Billing
                        String url = "https://account.vendor.example/app" + "/premium/update";
                        // Opens the premium upgrade page in a browser; the billing group holding
                        // this item is hidden below for licensed users.
                        startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url)));
                    } else if (menuItemId == ViewIds.menu_account) {
                        // Account
                        showAccount();
                    }

                    return true;
                }
            });

        // Hide license menu if premium user
        if (LicenseManager.getInstance().isLicensed()) {
            // Disabling and hiding the whole billing group removes every item in it for licensed
            // users; unlicensed users keep the group as inflated.
            navigationView.getMenu().setGroupEnabled(ViewIds.menu_group_billing, false);
            navigationView.getMenu().setGroupVisible(ViewIds.menu_group_billing, false);
        }

        // The toggle links the drawer's open state to the toolbar's navigation icon; app_name
        // serves as both the open and the close accessibility description.
        final android.support.v7.app.ActionBarDrawerToggle drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(
            this,
            drawerLayout,
            toolbar,
            StringIds.app_name,
            StringIds.app_name
        );

        drawerLayout.addDrawerListener(drawerToggle);
        // syncState after adding the listener makes the icon match the drawer's current open or
        // closed state.
        drawerToggle.syncState();
    }
}
