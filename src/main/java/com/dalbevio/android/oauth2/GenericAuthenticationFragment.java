/*
 * Runs a configurable OAuth2 authorization-code flow in a WebView and hands the token response
 * back to its activity. setOAuthParams must supply the endpoints and client settings before the
 * view is created. onCreateView uses auth_url to clear cookies for its host, and onActivityCreated
 * builds the authorization URL from client_id, redirect_uri and scope. Each navigation goes to the
 * shared GenericWebApiHelper, which is reconfigured with the token settings; on a redirect with a
 * code it starts the exchange. The listener then sets RESULT_OK with a "response" extra, or
 * finishes without a result on failure.
 */
package com.dalbevio.android.oauth2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.dalbevio.android.oauth2.tasks.OnApiRequestListener;
import com.dalbevio.generic.requests.GenericGetCodeRequest;

/**
 * Fragment to manage OAuth2 authentication.
 *
 */
public class GenericAuthenticationFragment extends Fragment {

    private static final String TAG = "IH_GenericAuthenticationFragment";
    /**
     * Dialog shown while the token request runs. It is created lazily and set back to null when
     * hidden, so each show after a hide builds a new one.
     */
    public ProgressDialog authenticationDialog;
    /**
     * Page-load dialog of the most recent WebViewClient; onDestroy dismisses it.
     */
    private ProgressDialog loadingDialog;
    /**
     * client_secret, token_url and secret_in_body go only to the token exchange helper. auth_url
     * and scope serve the authorization URL, and auth_url also the cookie clearing. client_id and
     * redirect_uri are used by both steps.
     */
    public String client_id;
    public String client_secret;
    public String auth_url;
    public String token_url;
    public String redirect_uri;
    public String scope;
    /**
     * Boxed, and unboxed when passed to GenericWebApiHelper.getInstance, so it needs a value
     * before any redirect is handled.
     */
    public Boolean secret_in_body;

	private WebChromeClient getWebChromeClient() {
		return new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// WebChromeClient reports 0 to 100 while Activity.setProgress takes 0 to 10000, so
				// 45 becomes 4500.
				if ( getActivity() != null )
					getActivity().setProgress( newProgress * 100 );
			}
		};
	}

    private void hideAuthenticationDialog() {
        // Unlike the page-load dialog, this one is discarded, so the next showAuthenticationDialog
        // creates a fresh one.
        if (authenticationDialog == null) return;
        authenticationDialog.dismiss();
        authenticationDialog = null;
    }

	@SuppressLint("SetJavaScriptEnabled")
	private void initializeViews(Bundle savedInstanceState) {
		// Only a fresh creation configures and loads the page; after a restore from saved state
		// nothing is set up here.
		if ( (savedInstanceState == null) && (getActivity() != null) ) {
			WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.FAR;
			WebView webView = (WebView) getView().findViewById(ResourceIds.ViewIds.description);
			webView.setScrollBarStyle( View.SCROLLBARS_OUTSIDE_OVERLAY );
	        webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setDefaultTextEncodingName("utf-8");
	        webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setDefaultZoom(zoomDensity);
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.requestFocus(View.FOCUS_DOWN);
			webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
	        webView.getSettings().setUseWideViewPort(false);
			webView.setWebChromeClient(getWebChromeClient());
			webView.setWebViewClient(getWebViewClient());
			// Reads the fields stored by setOAuthParams, so that call must come before
			// onActivityCreated.
			GenericGetCodeRequest request = new GenericGetCodeRequest(this.auth_url, this.client_id, this.redirect_uri, this.scope, getActivity());
			IHUtils.logDebug(TAG, "OAuth2 auth URL : " + request.getEncodedUrl());
			webView.loadUrl(request.getEncodedUrl());
		}
	}

    private void showAuthenticationDialog(String message) {
        // One dialog is reused: it is created on first use, then dismissed, retitled and shown
        // again.
        if (authenticationDialog == null) authenticationDialog = new ProgressDialog(getActivity());
        authenticationDialog.dismiss();
        authenticationDialog.setTitle(message);
        authenticationDialog.show();
    }

	private void updateProgressBarVisibility(boolean isVisible) {
		if ( getActivity() != null )
			getActivity().setProgressBarVisibility(isVisible);
	}

    /**
     * Clear cookies from local storage.
     */
    @SuppressLint("NewApi")
    public void clearCookies(String url) {
        // Below Lollipop a CookieSyncManager has to exist before cookies are changed and synced;
        // newer versions use CookieManager.flush.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(getActivity());
        }
        CookieManager cookieManager = CookieManager.getInstance();
        // A null cookie string means no cookies for this URL, so nothing is cleared or synced.
        String cookieString = cookieManager.getCookie(url);
        if (cookieString != null) {
            String[] cookies = cookieString.split(";");
            for (int i = 0; i < cookies.length; i++) {
                // Only the name is kept: " b=2" becomes "b".
                String cookieName = cookies[i].split("=")[0].trim();
                // An empty value with an expiry in the past makes the store drop the cookie.
                cookieManager.setCookie(url, cookieName + "=; Expires=Wed, 31 Dec 2010 23:59:59 GMT");
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.getInstance().sync();
            } else {
                CookieManager.getInstance().flush();
            }
        }
    }

	public WebViewClient getWebViewClient() {
        // Each call makes a new dialog and replaces the one held in loadingDialog.
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle("Loading Website... Please Wait");
        loadingDialog = dialog;
		return new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				updateProgressBarVisibility(false);
                // hide keeps the dialog for the next page start; it is only dismissed in
                // onDestroy.
                dialog.hide();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
                // Showing a dialog can throw once the activity's window is gone; the failure is
                // only logged and loading continues.
                try {
                    updateProgressBarVisibility(true);
                    dialog.show();
                } catch (Exception e) {
                    IHUtils.logWarnWithError(TAG, "Could not create dialog", e);
                }
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // A new listener per navigation routes the token request's start, result or
                // failure to this fragment's dialog and activity.
                OnApiRequestListener listener = new OnApiRequestListener() {
                    @Override
                    public void onException(Exception e) {
                        // A failed token request closes the screen with no result set.
                        IHUtils.logError(TAG, "Could not authenticate to oauth service", e);
                        hideAuthenticationDialog();
                        if (getActivity() != null)
                            getActivity().finish();
                    }

                    @Override
                    public void onFinishRequest(String o) {
                        // The raw response string is returned as the "response" extra with
                        // RESULT_OK; a detached fragment returns nothing.
                        Intent data = new Intent();
                        data.putExtra("response", o);
                        if (getActivity() != null) {
                            getActivity().setResult(Activity.RESULT_OK, data);
                            hideAuthenticationDialog();
                            getActivity().finish();
                        }
                    }

                    @Override
                    public void onStartRequest() {
                        showAuthenticationDialog("Loading...");
                    }
                };

                try {
                    // The helper is a shared instance; this call rewrites its settings from this
                    // fragment's fields before the URL is checked.
                    GenericWebApiHelper helper = GenericWebApiHelper.getInstance(redirect_uri, token_url,
                            client_id, client_secret, secret_in_body, getActivity());
                    // True means the redirect was taken and the exchange started, so returning
                    // true keeps the WebView from loading it.
                    boolean isContinued = helper.handleAuthenticationResponse(url, listener);
                    if (isContinued) {
                        return true;
                    }

                } catch (Exception e) {
                    // An error parameter on the redirect, or any failure while building or
                    // starting the exchange, ends the screen without a result.
                    IHUtils.logError(TAG, "Error authenticating : " + e.getMessage(), e);
                    hideAuthenticationDialog();
                    if (getActivity() != null)
                        getActivity().finish();
                }
				// URLs that are not the redirect, and redirects without a code, load normally in
				// the WebView.
				return super.shouldOverrideUrlLoading(view, url);
			}
		};
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initializeViews(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Clear cookies to logout.
        if (auth_url != null) {
            try {
                int endIndex = auth_url.indexOf("/", 8);
                String baseUrl = auth_url.substring(0, endIndex);
                clearCookies(baseUrl);
            } catch (Exception e2) {
                IHUtils.logWarnWithError(TAG, "My exception = ", e2);
            }
        }

		// The layout must contain a WebView with the description id that initializeViews looks up.
		return inflater.inflate(ResourceIds.LayoutIds.generic_oauth2_browser, container, false);
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The page-load dialog is closed with the fragment, and the field is cleared so nothing
        // holds it afterwards.
        if (loadingDialog != null) loadingDialog.dismiss();
        loadingDialog = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        IHUtils.logDebug(TAG, "onPause");
        // Leaving the screen cancels the flow: the token dialog closes and the activity finishes,
        // with a result only if one was already set.
        hideAuthenticationDialog();
        getActivity().finish();
    }

    /**
     * Only stores the values. It has to run before the view is created, and a later call affects
     * only steps that read the fields afterwards, such as the next handled redirect.
     */
    public void setOAuthParams(String client_id, String client_secret, String auth_url, String token_url, String redirect_uri, String scope, Boolean secret_in_body) {
        this.client_id = client_id;
        this.client_secret = client_secret;
        this.auth_url = auth_url;
        this.token_url = token_url;
        this.redirect_uri = redirect_uri;
        this.scope = scope;
        this.secret_in_body = secret_in_body;
    }
}
