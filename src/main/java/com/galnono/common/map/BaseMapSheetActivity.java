/*
 * Shows a Google map with a bottom sheet below it; subclasses fill the sheet's buttons and put
 * markers on the map. onCreate sets up the toolbar, requests the map asynchronously, parses the
 * intent extras and attaches the sheet behaviour. onMapReady then turns on the location layer when
 * permission is held and registers this class for map-loaded, marker and my-location events. The
 * markers are added, the sheet hidden and its peek height computed only after the map has loaded.
 * Every settled sheet state goes through expandSheet, collapseSheet or hideSheet, which keep the
 * map's bottom padding equal to the part of the sheet that covers it.
 */
package com.galnono.common.map;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.galnono.common.LocationHelper;
import com.galnono.common.ResourceIds.LayoutIds;
import com.galnono.common.ResourceIds.StringIds;
import com.galnono.common.ResourceIds.ViewIds;
import com.galnono.common.activities.BaseActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;

import org.json.JSONObject;

/**
 * Map screen with a bottom sheet below the map. Subclasses fill the sheet buttons through
 * setupSheetButtons and the map through loadMarkers. onCreate reads the extras "data" (JSON text) and
 * "icon" (a drawable resource id).
 */
public abstract class BaseMapSheetActivity
        extends BaseActivity
        implements GoogleMap.OnMapLoadedCallback, GoogleMap.OnMyLocationButtonClickListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback {
    /**
     * Set in onMapReady and null before then; setPeekHeight dereferences it directly.
     */
    private GoogleMap map;
    private IHMain ihMain;
    private ProgressDialog progressDialog;

    private BottomSheetBehavior sheetBehavior;
    /**
     * Full measured height of the sheet view, refreshed by measureBottomSheet and used as the map
     * padding while expanded.
     */
    private int bottomSheetHeight;
    /**
     * Bottom padding last applied to the map, held at zero or above.
     */
    private int peekHeight;
    /**
     * Top edge of the sheet in pixels, reset to 0 once the map loads and updated after each sheet
     * state change.
     */
    private int lastSheetTop;
    private LinearLayout buttonsLayout;
    private Button firstButton;
    private Button secondButton;
    /**
     * Drawable resource id from the "icon" extra; 0 when no extras or no such extra were passed.
     */
    int sheetIconRes;

    /**
     * Parsed "data" extra; stays null when the text is absent or is not a JSON object.
     */
    protected JSONObject jsonData;

    /**
     * Clamps a negative value to 0, applies it as the map's bottom padding and records it; for
     * example -20 gives 0 padding and 64 gives 64.
     */
    private void setPeekHeight(int peekHeight) {
        if (this.peekHeight < 0) {
            this.peekHeight = 0;
        }
        if (peekHeight < 0) {
            peekHeight = 0;
        }
        map.setPadding(0, 0, 0, peekHeight);
        this.peekHeight = peekHeight;
    }

    /**
     * Called once at the end of onCreate, after the sheet views are looked up, so subclasses can
     * configure the two buttons and their container.
     */
    public abstract void setupSheetButtons(Button firstButton, Button secondButton, LinearLayout buttonsLayout);

    /**
     * Called from onMapLoaded once the map has rendered, to add the subclass's markers.
     */
    abstract void loadMarkers(GoogleMap map);

    @Override
    public void onMapLoaded() {
        if(progressDialog!=null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Markers first; then the sheet is hidden, which zeroes the map padding, and is measured
        // and given a peek height from the laid-out views and the icon resource.
        loadMarkers(map);

        hideSheet();
        lastSheetTop = 0;
        measureBottomSheet();
        updatePeekHeight();

        ImageView icon = (ImageView)findViewById(ViewIds.sheet_icon);
        // getPortraitPeekHeight decodes this same resource, so it must be a bitmap drawable.
        icon.setImageResource(getIconRes());
    }

    @Override
    public void onMapReady(GoogleMap map_) {
        // Stored first because every later callback reaches the map through this field.
        this.setMap(map_);
        final GalnoNoApplication app = (GalnoNoApplication) getApplicationContext();
        LocationHelper location = ihMain.getLocation();
        // With fine location granted, enables the my-location layer and centres the camera at zoom
        // 15 on the last saved position; otherwise the permission check is handed to the location
        // helper.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map_.setMyLocationEnabled(true);
            map_.moveCamera(CameraUpdateFactory.newLatLngZoom(getLastLatLng(), 15));
        } else if (location!=null){
            location.checkLocationPermission(this, app.getApplicationContext());
        }
        // onMapLoaded depends on this registration: without it the markers are never loaded and
        // the sheet is never set up.
        map_.setOnMapLoadedCallback(this);
        map_.setOnMarkerClickListener(this);
        map_.setOnMyLocationButtonClickListener(this);
    }

    @Override
    public boolean onMyLocationButtonClick() {
        // Starts fresh location updates and collapses an expanded sheet so the map is uncovered;
        // returning false lets the map still run its default move to the user's location.
        ihMain.getLocation().startLocationUpdates();
        if(sheetBehavior.getState()== BottomSheetBehavior.STATE_EXPANDED) {
            collapseSheet();
        }

        return false;
    }

    public int getIconRes() {
        return sheetIconRes;
    }

    public void setMap(GoogleMap map) {
        this.map = map;
    }

    /**
     * Peek height is the icon bitmap height plus the icon view's top and bottom padding; for
     * example a 48 px bitmap with 8 px of padding on each side gives 64.
     */
    public int getPortraitPeekHeight() {
        View icon = findViewById(ViewIds.sheet_icon);

        Resources res = getResources();
        BitmapDrawable bm = (BitmapDrawable) res.getDrawable(getIconRes());

        return bm.getBitmap().getHeight()
                + icon.getPaddingTop()
                + icon.getPaddingBottom();
    }

    /**
     * Reuses the portrait value; a subclass can override this to give landscape its own peek
     * height.
     */
    public int getLandscapePeekHeight() {
        return getPortraitPeekHeight();
    }

    /**
     * Picks the peek height for the current orientation, gives it to the sheet behaviour and
     * returns it; any orientation other than portrait or landscape gives 0.
     */
    public int updatePeekHeight() {
        int peekHeight = 0;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            peekHeight = getPortraitPeekHeight();
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            peekHeight = getLandscapePeekHeight();
        }
        sheetBehavior.setPeekHeight(peekHeight);
        return peekHeight;
    }

    public void expandSheet() {
        // Measure bottom sheet
        measureBottomSheet();
        // Re-measured just before use so the padding matches the sheet's current full height.
        setPeekHeight(bottomSheetHeight);
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    public void collapseSheet() {
        // Collapsed padding equals the peek height, so only the header strip covers the map.
        setPeekHeight(updatePeekHeight());
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    public void hideSheet() {
        // Zero padding gives the whole screen to the map while the sheet is hidden.
        setPeekHeight(0);
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    public GoogleMap getMap() {
        return map;
    }

    public void measureBottomSheet() {
        // Measure bottom sheet
        View sheetLayout = findViewById(ViewIds.bottom_sheet);
        // Height from the last layout pass; a view not yet measured reports 0.
        bottomSheetHeight = sheetLayout.getMeasuredHeight();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activity_map);

        Toolbar toolbar = (Toolbar) findViewById(ViewIds.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mKioskAllowBack = true;  //Allow back even in kiosk mode

        GalnoNoApplication app = (GalnoNoApplication) getApplicationContext();
        ihMain = app.getIhMain();
        MapFragment mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(ViewIds.map);
        mapFragment.getMapAsync(this);

        // With no extras the text "0" is parsed; it is not a JSON object, so jsonData stays null.
        String data = "0";
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            data = bundle.getString("data");
            sheetIconRes = bundle.getInt("icon");
        }
        try {
            // Any failure, including absent or malformed text, is swallowed and leaves jsonData
            // null.
            jsonData = new JSONObject(data);
        } catch (Throwable ignore) {
        }

        // set up bottom sheet
        View bottomSheet = findViewById(ViewIds.bottom_sheet);
        sheetBehavior = BottomSheetBehavior.from(bottomSheet);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                String deb = "onStateChanged: " + bottomSheet.getY() + "::" + bottomSheet.getMeasuredHeight()+" :: "
                        + bottomSheet.getTop() +" :: "+metrics.heightPixels;

                switch (sheetBehavior.getState()) {
                    case BottomSheetBehavior.STATE_EXPANDED:
                        expandSheet();
                        break;
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        collapseSheet();
                        break;
                    case BottomSheetBehavior.STATE_HIDDEN:
                        hideSheet();
                        break;
                    case BottomSheetBehavior.STATE_SETTLING:
                        break;
                    case BottomSheetBehavior.STATE_DRAGGING:
                        break;
                    default:

                }

                // Recorded after every callback, including dragging and settling.
                lastSheetTop = bottomSheet.getTop();
            }
        });
        peekHeight = 0;
        LinearLayout headerLayout = ((LinearLayout) findViewById(ViewIds.sheet_top_layout));
        // Tapping the header toggles between expanded and collapsed; taps while the sheet is
        // hidden, dragging or settling do nothing.
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    collapseSheet();
                } else if(sheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED){
                    expandSheet();
                }
            }
        });

        // Bottom sheet buttons action
        buttonsLayout = (LinearLayout)findViewById(ViewIds.sheet_layout_buttons);
        firstButton = (Button)findViewById(ViewIds.sheet_button1);
        secondButton = (Button)findViewById(ViewIds.sheet_button2);
        setupSheetButtons(firstButton, secondButton, buttonsLayout);

        setTitle(StringIds.menu_about);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only request code 1984 is handled; other codes return without any effect.
        switch (requestCode) {
            case 1984:
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = prefs.edit();
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    editor.putBoolean("LOCATION_AVAILABLE", true);
                } else {
                    editor.putBoolean("LOCATION_AVAILABLE", false);
                }
                editor.commit();

                // The location layer is enabled if either fine or coarse location is now held,
                // even when the first result was a denial.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    return;
                }
                getMap().setMyLocationEnabled(true);
                getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(getLastLatLng(), 15));
                break;
        }
    }

    /**
     * Starts location updates, then builds a position from the strings stored under
     * LOCATION_LAST_LAT and LOCATION_LAST_LOG.
     */
    private LatLng getLastLatLng() {
        // Request location update
        ihMain.getLocation().startLocationUpdates();

        // read last known location
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ihMain.getCurrentActivity());
        String lastLatS = pref.getString("LOCATION_LAST_LAT", "");
        String lastLngS = pref.getString("LOCATION_LAST_LOG", "");
        // If either key is missing or empty, both fall back to 0, giving LatLng(0, 0); non-numeric
        // text would make parseDouble throw.
        if (lastLatS.equals("") || lastLngS.equals("")) {
            lastLatS = "0";
            lastLngS = "0";
        }
        return new LatLng(Double.parseDouble(lastLatS), Double.parseDouble(lastLngS));
    }
}
