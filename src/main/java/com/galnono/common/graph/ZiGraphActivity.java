/*
 * Shows a sensor history chart by loading a small HTML page into a WebView that embeds an SVG from
 * the server named by the device's connector. onCreate resolves the device from the "devuid"
 * extra, sets up the toolbar and WebView, and records startTime. onResume calls displayGraph until
 * the WebViewClient reports a finished page, so coming back after a load does not reload.
 * displayGraph picks a size from the screen's shorter side and a type string from the device
 * class, then builds the URL and the page.
 */
package com.galnono.common.graph;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.galnono.common.activities.BaseActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.connectors.IHConn_ZiBase;
import com.galnono.common.devices.DevElectricity;
import com.galnono.common.devices.DevRain;
import com.galnono.common.devices.DevTempHygro;
import com.galnono.common.devices.DevUV;
import com.galnono.common.devices.DevWind;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.AppLog;
import com.galnono.common.R;

import java.util.Date;

@SuppressLint("SetJavaScriptEnabled")
public class ZiGraphActivity extends BaseActivity {

    /**
     * Creation time in seconds (milliseconds divided by 1000), sent as the t parameter. It stays
     * the same for every displayGraph call in one activity instance.
     */
    long startTime;

    private IHDevice device = null;
    private WebView webView = null;

    /**
     * Set only by onPageFinished and never cleared, so it gates every later onResume.
     */
    private boolean pageLoaded = false;

    public void displayGraph() {
        // device stays null when the extra is missing or the lookup threw in onCreate.
        if (device == null) {
            AppLog.logErrorMessage("IH_ZiGraphActivity", "displaygraph device is null");
            return;
        }

        // Assumes the connector is an IHConn_ZiBase, since any other connector class throws
        // ClassCastException here.
        IHConn_ZiBase conn = (IHConn_ZiBase)(device.getConnector());

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int width = 0, height = 0;
        String sizeType = "";
        // Example: a 1080x1920 screen has a shorter side of 1080, which is over 1000, so it gets
        // 510x680 "medium". A 720x1280 screen, or one exactly 1000 wide, gets 300x400 "small".
        if(java.lang.Math.min(size.y, size.x) > 1000) {
            width = 510;
            height = 680;
            sizeType = "medium";
        }
        else {
            width = 300;
            height = 400;
            sizeType = "small";
        }

        // Any device class not listed keeps "temperature", the same value the DevTempHygro branch
        // sets.
        String typeParamValue = "temperature";
        if(device instanceof DevTempHygro) {
            typeParamValue = "temperature";
        }
        else if (device instanceof DevRain) {
            typeParamValue = "rain";
        }
        else if (device instanceof DevWind) {
            typeParamValue = "wind";
        }
        else if (device instanceof DevElectricity) {
            typeParamValue = "power";
        }
        else if (device instanceof DevUV) {
            typeParamValue = "light";
        }

        // Uses the device's raw id, while the launching intent carried its unique id.
        String imgURL = "http://" + conn.ziServer + "/m/histogram/sensor_svg.php?lang=fr" + "&device=" + conn.ziDevice +
                "&id=" + device.getRawId() + "&size=" + sizeType + "&type=" + typeParamValue + "&t=" + startTime;

        String data = "<html><head></head><body><center>";

        data += "<embed src=\"" + imgURL + "\" type=\"image/svg+xml\" width=\"" + width + "\" height=\"" + height + "\"/>";
        data += "</center></body></html>";

        webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        webView.loadData(data, "text/html", "UTF-8");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mKioskAllowBack = true;

        IHMain ihMain = ((GalnoNoApplication) this.getApplicationContext())
                .getIhMain();

        Bundle extras = getIntent().getExtras();
        String uid = extras.getString("devuid");

        if(uid != null) {
            try {
                // Any lookup failure leaves device null, so the title is left unset and
                // displayGraph only logs.
                device = ihMain.findDeviceFromUniqueID(uid);
            } catch(Exception ex) {

            }
        }


        // Must come before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        if(device != null)
            setTitle(device.getName());

        setContentView(R.layout.activity_graphzibase);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        webView = (WebView)findViewById(R.id.svgView);
        webView.setBackgroundColor(Color.BLACK);

        webView.getSettings().setJavaScriptEnabled(true);

        // The indeterminate progress shows from page start to page finish, and the finish also
        // marks the page as loaded.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                setProgressBarIndeterminateVisibility(false);
                pageLoaded = true;
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                setProgressBarIndeterminateVisibility(true);
            }
        });

        Date now = new Date();
        startTime = now.getTime() / 1000;

        AppLog.logInfo("IH_ZiGraphActivity", "onCreate()");
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Clears any progress indicator left from before. onPageStarted turns it back on if
        // displayGraph starts a load.
        setProgressBarIndeterminateVisibility(false);

        if(!pageLoaded) {
            displayGraph();
        }
    }

}
