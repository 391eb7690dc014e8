/*
 * Shows a configured web page inside a dashboard widget and keeps the page's settings as string
 * entries in the shared mParams map: the main URL, an external URL used when the hub is remote,
 * HTTP auth credentials, a refresh interval in seconds, and remembered scroll offsets. When the
 * widget is attached, it wires up the embedded web view, but it loads the page only if the widget
 * has no page index or sits on the page now shown. In demo mode, or with no URL, it inflates a
 * placeholder card instead. Focus changes reload the page and restart a periodic reload timer, or
 * stop it. The web view client and the timer set mLoading and mLoadTime, so scrolling caused by a
 * load is not recorded and saved scroll offsets are restored after each load.
 */
package com.galnono.common.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnono.common.R;
import com.galnono.common.IHUtils;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHMain;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.devices.DevWeb;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.IconItem;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WidgetWebDash extends IHDashDeviceWidget implements IWidgetConfigurable {
    private static final String TAG = "IH_WidgetWebDash";

    /**
     * Stays null in demo mode or when no URL is configured, which is why loadURL and reload check
     * it before use.
     */
    private IHWebView mWeb;
    /**
     * Holds the reload task that is running now; the old task is cancelled before a new one is
     * created, so only one timer reloads the page.
     */
    private ReloadWebView reloadableWebView;

    /**
     * Keys into the widget's string parameter map; numbers and flags are stored as text and parsed
     * when they are read.
     */
    public static final String PARAM_WWW = "www";
    public static final String PARAM_WWW_PWD = "www-pwd";
    public static final String PARAM_WWW_USR = "www-usr";
    public static final String PARAM_WWW_EXT = "www-ext";
    public static final String PARAM_WWW_REFRESH = "www-refresh";
    public static final String PARAM_WWW_SCROLLX = "www-scrollx";
    public static final String PARAM_WWW_SCROLLY = "www-scrolly";
    public static final String PARAM_WWW_MEMSCROLL = "www-memscroll";
    public static final String PARAM_WWW_ZOOM = "www-zoom";

    /**
     * True from the moment a load or timed reload starts until a page finishes without a redirect;
     * while it is true, scroll positions are not recorded.
     */
    private boolean mLoading = false;
    /**
     * Wall-clock milliseconds of the last finished load; scroll events in the following second are
     * ignored, because restoring the saved offsets fires them too.
     */
    private long mLoadTime = 0;

    public WidgetWebDash(Context context) {
        this(context, null);
    }

    public WidgetWebDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void configure() {
        // Seeds the widget definition with default web settings, overwriting any earlier values; a
        // non-empty device URL replaces the fixed default URL. The dashboards are then saved and
        // listeners notified, even when no definition is found.
        DashWidgetDef def = ((DashboardActivity)activity).findWidgetDefById(id);
        if (def != null) {
            // Add the web specific properties
            def.params.put(PARAM_WWW, "http://www.google.com");
            String dWWWURL = ((DevWeb)mDevice).getURL();
            if (dWWWURL != null && !dWWWURL.equals("")) def.params.put(PARAM_WWW, dWWWURL);
            def.params.put(PARAM_WWW_EXT, "");
            def.params.put(PARAM_WWW_USR, "");
            def.params.put(PARAM_WWW_PWD, "");
            def.params.put(PARAM_WWW_REFRESH, "");
            def.params.put(PARAM_WWW_MEMSCROLL, "true");
            def.params.put(PARAM_WWW_SCROLLX, "0");
            def.params.put(PARAM_WWW_SCROLLY, "0");
        }
        ((DashboardActivity)activity).saveDashboards(true);
        activity.notifyDataChanged();
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The live web view is used only outside demo mode and only when a non-blank main URL is
        // set; every other case falls through to the placeholder card.
        if (!isDemoMode() && mParams != null && mParams.get(PARAM_WWW) != null && !mParams.get(PARAM_WWW).trim().equals("")) {
            mWeb = (IHWebView) findViewById(R.ViewIds.webView);
            if (mWeb != null) {
                // Returning true consumes the long press, so it opens the widget menu instead of
                // reaching the page.
                mWeb.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        showPopupMenu();
                        return true;
                    }
                });

                mWeb.setOnScrollChangedCallback(new IHWebView.OnScrollChangedCallback() {
                    @Override
                    public void onScroll(int l, int t) {
                        // Example: a load finished at 10,000 ms; a scroll at 10,400 ms is ignored,
                        // and one at 11,200 ms is stored, but only if the memscroll flag parses as
                        // true.
                        long time = new Date().getTime();
                        if ((time - mLoadTime) > 1000 && !mLoading) {
                            if (mParams.get(PARAM_WWW_MEMSCROLL) != null && Boolean.valueOf(mParams.get(PARAM_WWW_MEMSCROLL))) {
                                mParams.put(PARAM_WWW_SCROLLX, String.valueOf(l));
                                mParams.put(PARAM_WWW_SCROLLY, String.valueOf(t));
                            }
                        }
                    }
                });

                // Always returns false, so touches still reach the web view for scrolling and
                // links.
                mWeb.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        int action = motionEvent.getAction();
                        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                        } else if (action == MotionEvent.ACTION_UP) {

                        }
                        return false;
                    }
                });

                // The client handles auth challenges, SSL errors, followed links and scroll
                // restore after each load.
                mWeb.setWebViewClient(new myClient());
                mWeb.setBackgroundColor(Color.TRANSPARENT);
                mWeb.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

                WebSettings webSettings = mWeb.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setDomStorageEnabled(true);

                DashboardActivity dActivity = (DashboardActivity) activity;
                // An index of -1 is treated like the current page, so the page loads at once;
                // widgets on other pages wait for onWidFocusGet.
                int pnum = getDashPageIndex();

                if (pnum == -1 || pnum == dActivity.getCurrentPageIndex()) {
                    loadURL();
                    // Stops any earlier timer before a new one may be created.
                    if (reloadableWebView != null)
                        reloadableWebView.cancelReload();

                    if (mParams != null && mParams.get(PARAM_WWW_REFRESH) != null && !mParams.get(PARAM_WWW_REFRESH).equals("")) {
                        // Reload required
                        try {
                            // The value is in seconds: "30" reloads 30 s after attach and every 30
                            // s after that, "0" or a negative value only logs a warning, and text
                            // that is not a number is logged as an error.
                            int refreshDelay = Integer.parseInt(mParams.get(PARAM_WWW_REFRESH));
                            if (refreshDelay > 0)
                                reloadableWebView = new ReloadWebView(activity, refreshDelay, mWeb);
                            else
                                IHUtils.logWarn(TAG, "Invalid refresh value " + String.valueOf(refreshDelay));
                        } catch (NumberFormatException ex) {
                            Log.e(TAG, "Unable to parse refresh delay: " + mParams.get(PARAM_WWW_REFRESH), ex);
                        }
                    }
                }
            }

        } else {
            // Hide the current content; remove all views only if it cannot be found
            View oldContent = findViewById(R.ViewIds.dashwidget_inner);
            // Existing inner content is only hidden, so it can stay in the tree; all children are
            // removed only when that content is missing.
            if (oldContent != null) {
                oldContent.setVisibility(View.GONE);
            } else {
                try {
                    removeAllViews();
                } catch (Exception ex) {
                    IHUtils.logWarnWithError(TAG, "Could not removeallviews", ex);
                }
            }

            // Skipped in the layout editor preview, which has no activity or theme to build the
            // card from.
            if (!isInEditMode()) {
                LayoutInflater vi = activity.getLayoutInflater();
                final View widgetLayout = vi.inflate(R.LayoutIds.icondemo_dash_widget, null);
                View bgLayout = widgetLayout.findViewById(R.ViewIds.dashwidget_bg);
                // The border resource depends on whether the dashboard is being edited; a value of
                // 0 or less clears the background.
                final int bgRes = mIHm.mCurTheme.getBorderRes(((DashboardActivity) activity).isEditing());
                if (bgRes > 0)
                    bgLayout.setBackgroundResource(bgRes);
                else
                    bgLayout.setBackgroundDrawable(null);

                View shadowLayout = widgetLayout.findViewById(R.ViewIds.card_shadow_layout);
                shadowLayout.setVisibility(mIHm.mCurTheme.isCardStyle() ? View.VISIBLE : View.GONE);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.setMargins(10, 10, 10, 10);
                widgetLayout.setLayoutParams(params);

                ImageView icon = (ImageView) widgetLayout.findViewById(R.ViewIds.imageView1);
                icon.setImageResource(IHMain.dashIcon(mIHm.mCurIcons.GEN_WEB.dash, 0));
                TextView errText = (TextView) widgetLayout.findViewById(R.ViewIds.errmsg);
                errText.setText("Web Page");

                addView(widgetLayout);
            }
        }
    }

    @Override
    public void setupWidget() {
        super.setupWidget();
    }

    /**
     * Turns on pinch zoom without the on-screen buttons and opens the page zoomed out to its
     * overview width before the URL is loaded.
     */
    private void loadURL() {
        if (mWeb != null) {
            mWeb.getSettings().setBuiltInZoomControls(true);
            mWeb.getSettings().setDisplayZoomControls(false);
            mWeb.setInitialScale(1);
            mWeb.getSettings().setLoadWithOverviewMode(true);
            mWeb.getSettings().setUseWideViewPort(true);

            if (mWeb != null) {
                String url = mParams.get(PARAM_WWW);
                // When the hub is reached remotely and an external URL is set, that URL replaces
                // the main one; an empty external URL keeps the main one.
                if (mIHm.isRemote() && mParams.get(PARAM_WWW_EXT) != null && !mParams.get(PARAM_WWW_EXT).equalsIgnoreCase(""))
                    url = mParams.get(PARAM_WWW_EXT);
                // Set before loadUrl, so scrolling that happens during the load is not stored.
                mLoading = true;
                mWeb.loadUrl(url);
            }
        } else {
            IHUtils.logErrorMessage(TAG, "mWeb is null in widget");
        }
    }

    public static int WIDGET_LAYOUTRESOURCE = R.LayoutIds.widget_web_dash;
    public static int WIDGET_DESCRIPTION = R.StringIds.widget_web_dash_desc;

    @Override
    public void updateWidget() {
        super.updateWidget();
        if (!isDemoMode() && mDevice != null) {
            // Copies the device URL into the params on every update, replacing any configured
            // value, but does not reload the page; the new URL is used on the next loadURL.
            String new_url = ((DevWeb)mDevice).getURL();
            mParams.put(PARAM_WWW, new_url);
        }
    }

    /**
     * Reloads whatever page is shown now, which may be a followed link rather than the configured
     * URL.
     */
    public void reload() {
        if (mWeb != null) {
            mWeb.reload();
        } else {
            IHUtils.logErrorMessage(TAG, "mWeb is null in widget");
        }
    }

    @Override
    public void onWidFocusGet() {
        // Unlike attach, this path does not check for a value above zero; the reload task turns 0
        // or a negative value into 5 s, so "0" reloads every 5 seconds.
        if (reloadableWebView != null)
            reloadableWebView.cancelReload();

        loadURL();
        if (mWeb != null) {
            if (mParams != null && mParams.get(PARAM_WWW_REFRESH) != null && !mParams.get(PARAM_WWW_REFRESH).equals("")) {
                // Reload required
                try {
                    reloadableWebView = new ReloadWebView(activity, Integer.parseInt(mParams.get(PARAM_WWW_REFRESH)), mWeb);
                } catch (NumberFormatException ex) {
                    Log.e(TAG, "Unable to parse refresh delay: " + mParams.get(PARAM_WWW_REFRESH), ex);
                }
            }
        }
    }

    @Override
    public void onWidFocusLost() {
        // Saves the dashboards so the scroll offsets already kept in mParams are persisted, then
        // stops the reload timer.
        if (mParams != null && mParams.get(PARAM_WWW_MEMSCROLL) != null && Boolean.valueOf(mParams.get(PARAM_WWW_MEMSCROLL))) {
            // Force save on scroller change, because it doesn't occur immediately
            ((DashboardActivity) activity).saveDashboards(true);
        }

        if (reloadableWebView != null)
            reloadableWebView.cancelReload();
    }

    @Override
    public List<DialogItem> getConfigurationMenuItems() {
        // Adds a Reload entry to the parent's menu; it calls reload on the page shown now.
        List<DialogItem> items = super.getConfigurationMenuItems();

        items.add(new IconItem() {
            @Override
            public int getIconResource() {
                return R.DrawableRes.ic_refresh_black_48dp;
            }

            @Override
            public String getName(Context context) {
                return context.getString(R.StringIds.menu_reload);
            }

            @Override
            public boolean onClick(IHDevActivity activity, View listItem) {
                reload();
                return true;
            }
        });
        return items;
    }

    /**
     * Compares hosts without regard to case; a null host, a null URL, or a URL with no host part
     * gives false.
     */
    private boolean isConfiguredHost(String host, String url) {
        return host != null && url != null && host.equalsIgnoreCase(Uri.parse(url).getHost());
    }

    @SuppressWarnings("deprecation")
    class myClient extends WebViewClient {
        /**
         * Set when the client itself loads a followed link and cleared on each page start, so the
         * finish of an interrupted page does not clear mLoading or restore the scroll.
         */
        private boolean isRedirected;

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // Credentials go only to the host of the main or the external URL; every other host's
            // challenge is cancelled.
            if (isConfiguredHost(host, mParams.get(PARAM_WWW)) || isConfiguredHost(host, mParams.get(PARAM_WWW_EXT)))
                handler.proceed(mParams.get(PARAM_WWW_USR), mParams.get(PARAM_WWW_PWD));
            else
                handler.cancel();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            int code = error.getPrimaryError();
            // Untrusted-certificate and host-mismatch errors cancel the load; any other SSL error
            // goes to the base WebViewClient handling.
            if (code == android.net.http.SslError.SSL_UNTRUSTED || code == android.net.http.SslError.SSL_IDMISMATCH) {
                handler.cancel();
            } else {
                super.onReceivedSslError(view, handler, error);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            isRedirected = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (!isRedirected) {
                mLoading = false;
                mLoadTime = new Date().getTime();
                // Offsets are restored only when memscroll is "true"; empty offsets are skipped.
                if (mParams.get(PARAM_WWW_MEMSCROLL) != null && Boolean.valueOf(mParams.get(PARAM_WWW_MEMSCROLL))) {
                    if (mParams.get(PARAM_WWW_SCROLLX) != null && !mParams.get(PARAM_WWW_SCROLLX).equalsIgnoreCase(""))
                        view.setScrollX(Integer.parseInt(mParams.get(PARAM_WWW_SCROLLX)));
                    if (mParams.get(PARAM_WWW_SCROLLY) != null && !mParams.get(PARAM_WWW_SCROLLY).equalsIgnoreCase(""))
                        view.setScrollY(Integer.parseInt(mParams.get(PARAM_WWW_SCROLLY)));
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int i, String s, String s1) {
            super.onReceivedError(view, i, s, s1);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link is loaded in this same view rather than handed off, and the flag holds
            // off finish handling until onPageStarted clears it.
            view.loadUrl(url);
            isRedirected = true;
            return true;
        }
    }

    /**
     * A timer task that owns its own Timer and starts it in the constructor, so creating an
     * instance starts the reloads. Each run posts a reload to the UI thread.
     */
    protected class ReloadWebView extends TimerTask {
        public ReloadWebView(Activity activity, int delay, WebView webView) {
            context = activity;
            wv = webView;
            timer = new Timer();
            // The delay is in seconds, and anything 0 or below becomes 5. Example: 30 gives a
            // first run after 30,000 ms, then one every 30,000 ms.
            if (delay <= 0) delay = 5;
            try {
                timer.schedule(this, delay * 1000, delay * 1000);
            } catch (Exception ex) {
                IHUtils.logWarnWithError(TAG, "Could not setup reload timer", ex);
            }
        }

        Activity context;
        WebView wv;
        Timer timer;

        public void cancelReload() {
            // Cancels both this task and its timer thread, and clears mLoading so scroll tracking
            // resumes even if a reload was still running.
            cancel();
            timer.cancel();
            mLoading = false;
            Log.d(TAG, "Reload canceled");
        }

        @Override
        public void run() {
            // Once the activity is gone or finishing, the task cancels itself instead of posting
            // more reloads.
            if (context != null && !context.isFinishing()) {
                context.runOnUiThread(new Runnable() {
                    public void run() {
                        if (wv != null) {
                            Log.d(TAG, "Reload started");
                            // Marked as loading so the scroll changes a reload causes are not
                            // stored until the page finishes.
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

    @Override
    public void enterEditMode(View.OnTouchListener touchListener) {
        // Turns off clicks and long presses on the page before the base class installs the
        // edit-mode touch handling.
        if (mWeb != null) {
            mWeb.setClickable(false);
            mWeb.setLongClickable(false);
        }
        super.enterEditMode(touchListener);
    }
}
