/*
 * Shows a configured web page inside a dashboard tile, or a placeholder icon tile when the widget
 * is in demo mode or has no URL. onAttachedToWindow wires up the IHWebView, loads the main URL (or
 * the external one when remote) and starts a repeating reload timer from the refresh parameter;
 * dashboard focus changes restart or stop that cycle. The page client and the scroll callback
 * share mLoading and mLoadTime, so scroll positions are written into mParams only after a page has
 * settled and are restored after each finished load. Losing focus saves the dashboards so those
 * positions persist. HTTP authentication gets the stored credentials only for the hosts of the
 * configured URLs.
 */
package com.galnono.common.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnono.common.ResourceIds;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.IconItem;

import java.util.List;
import java.util.TimerTask;

public class WidgetGenWebDash extends IHDashGenericWidget implements IWidgetConfigurable {
    // Log TAG
    private static final String TAG = "IH_WidgetGenWebDash";

    // Layout
    public static int WIDGET_LAYOUTRESOURCE = ResourceIds.LayoutIds.widget_gen_web_dash;
    /**
     * Resource ids the dashboard framework reads for this widget type: the tile layout above and
     * the description string here.
     */
    public static int WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_gen_web_dash_desc;

    // Parameters idx
    public static final String PARAM_WWW = "www";
    /**
     * Keys into mParams: main URL, URL used when remote, refresh period in seconds, HTTP auth user
     * and password, the last remembered scroll offsets, and the "true"/"false" switch for
     * remembering scroll.
     */
    public static final String PARAM_WWW_EXT = "www-ext";
    public static final String PARAM_WWW_REFRESH = "www-refresh";
    public static final String PARAM_WWW_USR = "www-usr";
    public static final String PARAM_WWW_PWD = "www-pwd";
    public static final String PARAM_WWW_SCROLLX = "www-scrollx";
    public static final String PARAM_WWW_SCROLLY = "www-scrolly";
    public static final String PARAM_WWW_MEMSCROLL = "www-memscroll";

    // Components
    private ReloadWebView reloadableWebView;
    /**
     * Stays null in the placeholder path of onAttachedToWindow, so every use checks for null
     * first.
     */
    private IHWebView mWeb;

    // Internal members
    private boolean mLoading = false;
    /**
     * True from a load or timer reload until a non-redirected onPageFinished or cancelReload,
     * which keeps scroll tracking off meanwhile; mLoadTime holds the millisecond time of the last
     * finished load and is 0 before any.
     */
    private long mLoadTime = 0;

    public WidgetGenWebDash(Context context) {
        this(context, null);
    }

    public WidgetGenWebDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void updateWidget() {}

    /**
     * The external URL replaces the main one only when the app is remote and PARAM_WWW_EXT is
     * non-empty; in every other case PARAM_WWW is loaded. mLoading is set before loading so scroll
     * events from the old page are not recorded.
     */
    private void loadURL() {
        if (mWeb != null) {
            String url = mParams.get(PARAM_WWW);
            if (mIHm.isRemote() && mParams.get(PARAM_WWW_EXT) != null && !(mParams.get(PARAM_WWW_EXT).equalsIgnoreCase(""))) {
                url = mParams.get(PARAM_WWW_EXT);
            }
            mLoading = true;
            mWeb.loadUrl(url);
        }
    }

    @Override
    public void setupWidget() {
        super.setupWidget();
    }

    @Override
    public void configure() {
        // Display configure dialog
        DashboardActivity dash = (DashboardActivity) activity;
        // The widget's definition is looked up by id so the dialog edits the stored parameters and
        // not a copy held by the view.
        DashWidgetDef dashWidgetDef = dash.findWidgetDefById(id);
        WebPageDialog wpd = new WebPageDialog(dash, dashWidgetDef);
        wpd.show();
    }

    @Override
    public void enterEditMode(OnTouchListener c) {
        // Disable click/long click
        if (mWeb != null) {
            // Turning off clicks on the web view keeps its touch handling from taking touches
            // meant for the edit-mode listener.
            mWeb.setClickable(false);
            mWeb.setLongClickable(false);
        }

        // Perform default edit mode operations
        super.enterEditMode(c);
    }

    @Override
    public List<DialogItem> getConfigurationMenuItems() {
        // The two entries are appended after the base items, so the URL item comes before the
        // reload item; each onClick returns true to mark the click as handled.
        List<DialogItem> config = super.getConfigurationMenuItems();

        // Add URL configuration
        config.add(new IconItem() {
            @Override
            public int getIconResource() {
                return ResourceIds.DrawableRes.ic_language_black_48dp;
            }

            @Override
            public String getName(Context ctx) {
                return ctx.getString(ResourceIds.StringIds.menu_wwwurl);
            }

            @Override
            public boolean onClick(IHDevActivity activity, View widget) {
                configure();
                return true;
            }
        });

        // Add reload
        config.add(new IconItem() {
            @Override
            public int getIconResource() {
                return ResourceIds.DrawableRes.ic_refresh_black_48dp;
            }

            @Override
            public String getName(Context ctx) {
                return ctx.getString(ResourceIds.StringIds.menu_reload);
            }

            @Override
            public boolean onClick(IHDevActivity activity, View widget) {
                reload();
                return true;
            }
        });

        return config;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onAttachedToWindow() {

        super.onAttachedToWindow();

        // A blank or whitespace-only URL is treated like a missing one, so the placeholder is
        // shown instead of an empty web view.
        if (isDemoMode() || mParams == null || mParams.get(PARAM_WWW) == null || mParams.get(PARAM_WWW).trim().equals("")) {
            // Handle demo mode or missing URL
            View demoLayout = findViewById(ResourceIds.ViewIds.dashwidget_inner);
            // When the normal inner layout is already inflated it is hidden and kept; otherwise
            // all children are removed so the placeholder is the only content.
            if (demoLayout != null) {
                // View is already there and inflated, hide it
                demoLayout.setVisibility(View.GONE);
            } else {
                // View is not there yet, need to remove all views
                try {
                    removeAllViews();
                } catch(Exception e) {
                    IHUtils.logWarnWithError(TAG, "Could not removeallviews", e);
                }
            }

            // isInEditMode is the View check for layout-editor rendering, so the placeholder is
            // only inflated on a device.
            if (!isInEditMode()) {
                // We will inflate our part and add it to the global view
                demoLayout = activity.getLayoutInflater().inflate(
                        ResourceIds.LayoutIds.icondemo_dash_widget, null);

                // Configure designed inflated layout
                View dashwidget_bg = demoLayout.findViewById(ResourceIds.ViewIds.dashwidget_bg);
                // The border follows the dashboard's editing state; a resource id of 0 or less
                // means the theme has no border, so the background is cleared.
                int layoutResId = mIHm.mCurTheme.getBorderRes(((DashboardActivity) activity).isEditing());

                if (layoutResId > 0) {
                    dashwidget_bg.setBackgroundResource(layoutResId);
                } else {
                    dashwidget_bg.setBackgroundDrawable(null);
                }
                demoLayout.findViewById(ResourceIds.ViewIds.card_shadow_layout).setVisibility(mIHm.mCurTheme.isCardStyle() ? View.VISIBLE : View.GONE);

                // Add layout margins
                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                // Margins are in pixels, 10 on each side, so the card keeps a gap from the tile
                // edges.
                cardParams.setMargins(10, 10, 10, 10);

                // Update card params
                demoLayout.setLayoutParams(cardParams);

                // Configure icon
                ImageView imMain = (ImageView) demoLayout.findViewById(ResourceIds.ViewIds.imageView1);
                int rsc = IHMain.dashIcon(mIHm.mCurIcons.GEN_WEB.dash, 0);
                imMain.setImageResource(rsc);

                // Configure textview
                TextView txtMain = (TextView) demoLayout.findViewById(ResourceIds.ViewIds.errmsg);
                txtMain.setText("Web Page");

                // Add view
                this.addView(demoLayout);
            }
        } else {
            // Configure the webview
            mWeb = (IHWebView) findViewById(ResourceIds.ViewIds.webView);
            if (mWeb != null) {
                mWeb.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        showPopupMenu();
                        return true;
                    }
                });

                // Handle scroll changes to track the position a remember it when leaving the dashboard
                mWeb.setOnScrollChangedCallback(new IHWebView.OnScrollChangedCallback() {
                    @Override
                    public void onScroll(int scrollx, int scrolly) {
                        // Do not store the scroll position while loading or within 1 sec after the load completed
                        java.util.Date date = new java.util.Date();
                        // The callback is skipped while a load is running and for 1000 ms after
                        // one finishes. For example, a load finishing at time T means offsets
                        // reported up to T+1000 are ignored, so the restore in onPageFinished
                        // cannot be overwritten by the page's own initial scroll events.
                        long time_since_load = date.getTime() - mLoadTime;
                        if (mParams.get(PARAM_WWW_MEMSCROLL) != null && Boolean.valueOf(mParams.get(PARAM_WWW_MEMSCROLL)) && time_since_load > 1000 && !mLoading) {
                            mParams.put(PARAM_WWW_SCROLLX, String.valueOf(scrollx));
                            mParams.put(PARAM_WWW_SCROLLY, String.valueOf(scrolly));
                        }
                    }
                });

                // Every navigation goes through myClient, which keeps links inside this view and
                // sets the loading and redirect flags used for scroll restore.
                mWeb.setWebViewClient(new myClient());

                WebSettings webSettings = mWeb.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setDomStorageEnabled(true);

                // Handle only if on current
                DashboardActivity dash = (DashboardActivity) this.activity;
                // An index of -1 means the widget is not tied to a page; otherwise only the widget
                // on the visible page loads now, and the others wait for onWidFocusGet.
                int mPageIndex = getDashPageIndex();
                if (mPageIndex == -1 || mPageIndex == dash.getCurrentPageIndex()) {
                    // Load the page
                    loadURL();

                    // An earlier timer is cancelled before a new one is made, so at most one
                    // reload cycle runs from this path.
                    if (reloadableWebView != null) {
                        reloadableWebView.cancelReload();
                    }
                    if (mParams != null && mParams.get(PARAM_WWW_REFRESH) != null && !mParams.get(PARAM_WWW_REFRESH).equals("")) {
                        try {
                            int refreshDelay = Integer.parseInt(mParams.get(PARAM_WWW_REFRESH));
                            // A refresh of 0 or less is logged and no timer is started; a
                            // non-numeric value is caught below and also leaves the page without a
                            // timer.
                            if (refreshDelay > 0) {
                                reloadableWebView = new ReloadWebView(activity, refreshDelay, mWeb);
                            } else
                                IHUtils.logWarn(TAG, "Invalid refresh value " + String.valueOf(refreshDelay));
                        } catch(NumberFormatException e) {
                            Log.e(TAG, "Unable to parse refresh delay: " + mParams.get(PARAM_WWW_REFRESH), e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs when the widget's page gains focus: stops any running timer, reloads the page and
     * starts a fresh timer from PARAM_WWW_REFRESH.
     */
    @Override
    public void onWidFocusGet() {
        // Handle focus get
        if (reloadableWebView != null) {
            reloadableWebView.cancelReload();
        }

        // Reload page
        loadURL();
        if (mParams != null && mParams.get(PARAM_WWW_REFRESH) != null && !mParams.get(PARAM_WWW_REFRESH).equals("")) {
            try {
                // Unlike onAttachedToWindow there is no check for positive values here, so 0 or a
                // negative value reaches ReloadWebView, which turns it into a 5-second period.
                int refreshDelay = Integer.parseInt(mParams.get(PARAM_WWW_REFRESH));
                reloadableWebView = new ReloadWebView(activity, refreshDelay, mWeb);
            } catch(NumberFormatException e) {
                Log.e(TAG, "Unable to parse refresh delay: " + mParams.get(PARAM_WWW_REFRESH), e);
            }
        }
    }

    private boolean isConfiguredHost(String host, String url) {
        // Host names are compared without regard to case. The result is false when either argument
        // is null or the URL has no host part, so an unset PARAM_WWW_EXT never matches.
        return host != null && url != null && host.equalsIgnoreCase(Uri.parse(url).getHost());
    }

    @Override
    public void onWidFocusLost() {
        // With scroll remembering on, the dashboards are saved so the offsets written into mParams
        // by the scroll callback persist beyond this session.
        if (mParams != null && mParams.get(PARAM_WWW_MEMSCROLL) != null && Boolean.valueOf(mParams.get(PARAM_WWW_MEMSCROLL))) {
            DashboardActivity dash = (DashboardActivity) this.activity;
            dash.saveDashboards(true);
        }

        if (reloadableWebView != null) {
            reloadableWebView.cancelReload();
        }
    }

    /**
     * Reloads whatever page the view currently shows, which may be a followed link rather than the
     * configured URL.
     */
    public void reload() {
        if (mWeb != null) {
            mWeb.reload();
        } else {
            IHUtils.logErrorMessage(TAG, "mWeb is null in widget");
        }
    }

    // Local class to handle the webview navigation
    class myClient extends WebViewClient {
        /**
         * Set when a link is followed through shouldOverrideUrlLoading and cleared at each
         * onPageStarted; a finish seen while it is set skips the restore step.
         */
        private boolean isRedirected;

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // The stored credentials are answered only for the hosts of the configured URLs.
            if (isConfiguredHost(host, mParams.get(PARAM_WWW)) || isConfiguredHost(host, mParams.get(PARAM_WWW_EXT))) {
                handler.proceed(mParams.get(PARAM_WWW_USR), mParams.get(PARAM_WWW_PWD));
            } else {
                handler.cancel();
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, android.net.http.SslError error) {
            // Leaves certificate errors to the default WebViewClient handling.
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            isRedirected = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Only a finished load that was not preceded by a followed link clears mLoading,
            // stamps mLoadTime and restores the remembered offsets.
            if (!isRedirected) {
                // Handle scroll restore
                mLoading = false;
                java.util.Date date = new java.util.Date();
                mLoadTime = date.getTime();
                if (mParams.get(PARAM_WWW_MEMSCROLL) != null && Boolean.valueOf(mParams.get(PARAM_WWW_MEMSCROLL))) {
                    if (mParams.get(PARAM_WWW_SCROLLX) != null && !(mParams.get(PARAM_WWW_SCROLLX).equalsIgnoreCase(""))) {
                        // Offsets are stored as decimal strings by the scroll callback, so "120"
                        // becomes a horizontal scroll of 120 pixels here.
                        view.setScrollX(Integer.parseInt(mParams.get(PARAM_WWW_SCROLLX)));
                    }
                    if (mParams.get(PARAM_WWW_SCROLLY) != null && !(mParams.get(PARAM_WWW_SCROLLY).equalsIgnoreCase(""))) {
                        view.setScrollY(Integer.parseInt(mParams.get(PARAM_WWW_SCROLLY)));
                    }
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL in this same view and returning true keeps every link inside the
            // tile instead of passing it to another app.
            view.loadUrl(url);
            isRedirected = true;
            return true;
        }
    }

    /**
     * Each instance owns its own Timer and schedules itself once at construction, so a new
     * instance is needed for each reload cycle.
     */
    protected class ReloadWebView extends TimerTask {
        Activity context;
        WebView wv;
        java.util.Timer timer;

        public ReloadWebView(Activity c, int delayInSec, WebView wv) {
            this.context = c;
            this.wv = wv;
            this.timer = new java.util.Timer();
            if (delayInSec <= 0)
                delayInSec = 5;

            try {
                // Delay and period are both in milliseconds: a refresh of 30 gives a first reload
                // after 30000 ms and then one every 30000 ms.
                this.timer.schedule(this, delayInSec * 1000, delayInSec * 1000);
            } catch(Exception e) {
                IHUtils.logWarnWithError(TAG, "Could not setup reload timer", e);
            }
        }

        public void cancelReload() {
            // Cancels both this task and its timer thread, and clears mLoading so scroll tracking
            // resumes even when a reload was interrupted.
            this.cancel();
            this.timer.cancel();
            mLoading = false;
            Log.d(TAG, "Reload canceled");
        }

        @Override
        public void run() {
            // run is called on the timer thread, so the reload is posted to the UI thread; once
            // the activity is finishing or absent the timer stops itself.
            if (context != null && !context.isFinishing()) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (wv != null) {
                            Log.d(TAG, "Reload started");
                            mLoading = true;
                            wv.reload();
                        }
                    }
                });
            } else {
                cancelReload();
            }
        }
    }
}
