/*
 * Sends an HTTP GET or POST to a configured URL when the dashboard button is tapped. URL, remote
 * URL, credentials and method sit in mParams, and configure() opens LaunchURLDialog on this
 * widget's stored definition to edit them. setupWidget installs a click that picks the URL and,
 * after confirmation, starts a URLExecutor task. doInBackground encodes and sends the request and
 * returns a result code of 0, 1 or 2; onPostExecute turns that code into a toast. mAttached keeps
 * the demo-mode button disabling to once per attach.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHHttpClient;
import com.galnono.common.common.IHMain;
import com.galnono.common.dashboards.DashWidgetDef;
import com.galnono.common.menu.DialogItem;
import com.galnono.common.menu.IconItem;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Widget: Send an HTTP request to a URL.
 */
public class WidgetGenLaunchUrlDash extends IHDashGenericWidget implements ICustomizableActionText,
                                                                           ICustomizableIcon,
                                                                           IWidgetConfigurable {
    private static final String TAG = "IH_WidgetGenLaunchUrlDash";

    /**
     * mParams keys: main URL, URL used when remote, user and password for the request, and method,
     * where "POST" in any case picks POST and anything else, null included, picks GET.
     */
    private static final String PARAM_WWW = "www";
    private static final String PARAM_WWW_EXT = "www-ext";
    private static final String PARAM_WWW_USR = "www-usr";
    private static final String PARAM_WWW_PWD = "www-pwd";
    private static final String PARAM_WWW_METHOD = "www-method";

    public static int WIDGET_LAYOUTRESOURCE = R.layout.widget_gen_launchurl_dash;
    public static int WIDGET_DESCRIPTION = R.string.widget_gen_launchurl_dash_desc;

    /**
     * True from onAttachedToWindow until onDetachedFromWindow, so attach-time setup is not
     * repeated while already attached.
     */
    private boolean mAttached = false;

    /**
     * Constructor.
     * @param context Context
     */
    public WidgetGenLaunchUrlDash(Context context) {
        this(context, null);
    }

    public WidgetGenLaunchUrlDash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void changeActionText(String pText) {
        TextView valView = (TextView)findViewById(R.id.button);
        if ((valView != null) && (pText != null)) {
            valView.setText(pText);
        }
    }

    @Override
    public void changeActionTextDefault() {
        changeActionText(activity.getString(R.string.button_launchscene));
    }

    @Override
    public void changeIconDefault() {
        changeIcons(mIHm.mCurIcons.GEN_EXECURL.dash);
    }

    @Override
    public void changeIcons(int pIcon) {
        if (iconUnChanged(pIcon)) {
            return;
        }
        final ImageView valView = (ImageView)findViewById(R.id.icon);
        if (valView != null) {
            mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(pIcon, 0)).noFade().into(valView);
        }
    }

    @Override
    public void changeIcons(Uri pIcon, int pIconRes) {
        if (iconUnChanged(pIcon, pIconRes)) {
            return;
        }
        final ImageView valView = (ImageView)findViewById(R.id.icon);
        if ((valView != null) && (pIconRes == 0)) {
            mIHm.getDashIconsPicassoDownloader().load(pIcon).noFade().into(valView);
        }
    }

    @Override
    public void configure() {
        // The hosting activity has to be a DashboardActivity; the definition is looked up by this
        // widget's id so the dialog edits this widget's own params.
        final DashboardActivity cActivity = (DashboardActivity)activity;
        final DashWidgetDef widgetDef = cActivity.findWidgetDefById(id);
        new LaunchURLDialog(cActivity, widgetDef).show();
    }

    @Override
    public List<DialogItem> getConfigurationMenuItems() {
        final List<DialogItem> lst = super.getConfigurationMenuItems();
        // Adds a menu entry that opens the same URL dialog as configure(); returning true marks
        // the click as handled.
        lst.add(new IconItem() {
            @Override
            public int getIconResource() {
                return R.drawable.ic_http_black_48dp;
            }

            @Override
            public String getName(Context context) {
                return context.getString(R.string.menu_wwwlaunchurl);
            }

            @Override
            public boolean onClick(IHDevActivity currentActivity, View widgetView) {
                // Popup configuration
                configure();
                return true;
            }
        });
        return lst;
    }

    @Override
    public boolean isActionWidget() {
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!mAttached) {
            mAttached = true;

            // In demo mode the button can't be clicked or pressed.
            if (isDemoMode()) {
                final TextView vButton = (TextView)findViewById(R.id.button);
                vButton.setClickable(false);
                vButton.setEnabled(false);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mAttached) {
            mAttached = false;
        }
    }

    @Override
    public void setupWidget() {
        super.setupWidget();
        final TextView valView = (TextView)findViewById(R.id.button);
        // Outside demo mode, and only when the button view exists, a click sends the request.
        if (!this.isDemoMode() && (valView != null)) {
            setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // Tracking runs on every click, before the confirmation, so a cancelled prompt
                    // is tracked too.
                    trackWidgetAction();
                    askConfirmationIfNeeded(new IDashAction() {
                        @Override
                        public void performAction() {
                            String url = mParams.get(PARAM_WWW);
                            // If our "URL ext." option is set and we're currently in remote,
                            // then use the dedicated URL instead
                            if (mIHm.isRemote() &&
                                (mParams.get(PARAM_WWW_EXT) != null) && !mParams.get(PARAM_WWW_EXT).equalsIgnoreCase("")) {
                                url = mParams.get(PARAM_WWW_EXT);
                            }
                            // Arguments go in the order doInBackground reads them from pObj: URL,
                            // user, password, method.
                            new URLExecutor().launch(url,
                                                     mParams.get(PARAM_WWW_USR),
                                                     mParams.get(PARAM_WWW_PWD),
                                                     mParams.get(PARAM_WWW_METHOD));
                            // This toast shows as soon as the task is started, before the request
                            // ends; the outcome toast comes later from onPostExecute.
                            Toast.makeText(getContext(),
                                           getContext().getString(R.string.toast_execurl_done),
                                           Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void cancelAction() {
                        }
                    });
                }
            });
        }
    }

    @Override
    public void updateWidget() { }

    /**
     * Result codes: 0 when a 200 came back or a ClientProtocolException wrapping a
     * ProtocolException was caught, 1 when the request failed or gave another status, 2 when the
     * URL could not be parsed or rebuilt.
     */
    public class URLExecutor extends IHAsyncTask<Object, Void, Integer> {
        @Override
        protected Integer doInBackground(Object ... pObj) {
            String pURL = (String)pObj[0];
            String pUsr = (String)pObj[1];
            String pPwd = (String)pObj[2];
            String pMethod = (String)pObj[3];

            boolean pSuccess = true;
            int pResult = 0;
            IHHttpClient cHttp = new IHHttpClient(6000, false);
            // Credentials are set only when user and password are both non-null and non-empty; if
            // either is empty the request goes without them.
            if ((pUsr != null) && (pPwd != null) && !pUsr.equals("") && !pPwd.equals("")) {
                cHttp.setCredentials(pUsr, pPwd);
            }
            try {
                URL url = new URL(pURL);
                // Make sure that we properly encode the weird characters
                final URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(),
                        url.getRef());
                pURL = uri.toURL().toString();
                // A '%' in the path or query means the URL may already be encoded. The URI
                // constructor above always quotes '%', so "a%20b" would become "a%2520b"; the
                // existing escapes are restored here without decoding the rest of the URL.
                if (url.getFile().contains("%")) {
                    // Actually the URL is possibly already encoded
                    pURL = pURL.replaceAll("%25([0-9A-Fa-f]{2})", "%$1");
                }

                final HttpRequestBase httpRep;
                // The method is matched ignoring case; the log line below prints whatever pMethod
                // holds, null included.
                if ((pMethod != null) && pMethod.equalsIgnoreCase("POST")) {
                    httpRep = new HttpPost(pURL);
                } else {
                    httpRep = new HttpGet(pURL);
                }
                IHUtils.logInfo(TAG, "Sending request in " + pMethod + ": " + pURL);
                final HttpResponse resp = cHttp.execute(httpRep);
                final int statusCode = resp.getStatusLine().getStatusCode();
                // Any status but 200, including 204 or a redirect code, gives result 1.
                if (statusCode != 200) {
                    pSuccess = false;
                }
            } catch (MalformedURLException err) {
                IHUtils.logError(TAG, "Error encoding URL", err);
                pResult = 2;
            } catch (URISyntaxException err) {
                IHUtils.logError(TAG, "Error encoding URL", err);
                pResult = 2;
            } catch (Exception err) {
                // A ClientProtocolException caused by a ProtocolException counts as success; any
                // other error, including a timeout or a refused connection, gives 1.
                if (err instanceof ClientProtocolException && err.getCause() instanceof ProtocolException) {
                    // Exception here can probably be ignored.
                    IHUtils.logWarnWithError(TAG, "Ignoring ClientProtocolException error", err);
                    pSuccess = true;
                } else {
                    IHUtils.logError(TAG, "Error sending request", err);
                    pSuccess = false;
                }
            } finally {
                // The client is closed on every path; a failure to close is only logged and does
                // not change the result.
                try {
                    cHttp.close();
                } catch (Exception err) {
                    IHUtils.logError(TAG, "issue while closing resources", err);
                }
            }
            if (!pSuccess) {
                pResult = 1;
            }
            return pResult;
        }

        /**
         * Maps 1 to the failure toast and 2 to the bad-URL toast; any other code, 0 included,
         * shows the success toast.
         */
        protected void onPostExecute(Integer pResult) {
            IHUtils.logDebug(TAG, "Request done");
            int resMsg = R.string.toast_execurl_ok;
            if (pResult == 1) {
                resMsg = R.string.toast_execurl_ko;
            } else if (pResult == 2) {
                resMsg = R.string.toast_execurl_urlko;
            }
            Toast.makeText(getContext(), resMsg, Toast.LENGTH_SHORT).show();
        }
    }
}
