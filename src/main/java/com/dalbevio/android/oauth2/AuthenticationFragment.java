/*
 * Hosts a WebView that runs an OAuth2 authorization page and returns the resulting token response
 * to its activity. onCreateView first expires the cookies of a fixed host so an earlier login is
 * not reused. onActivityCreated then configures the WebView and loads the encoded URL of the code
 * request. Each navigation is offered to the registered WebApiHelper; when it takes the redirect
 * it starts the token exchange, and the listener either sets RESULT_OK with a "response" extra or
 * finishes without a result. One dialog covers page loads and one covers the token request, and
 * both are closed when the fragment pauses.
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
import com.dalbevio.myfox.requests.GetMyFoxCodeRequest;

/**
 * Fragment to manage OAuth2 authentication.
 *
 */
public class AuthenticationFragment extends Fragment {

	private static final String TAG = "IH_AuthenticationFragment";
    /**
     * Dialog shown while the token request runs. showAuthenticationDialog creates it lazily and
     * hideAuthenticationDialog sets it back to null, so the next show builds a new one.
     */
    public ProgressDialog authenticationDialog;
    /**
     * Page-load dialog of the current WebViewClient, kept here so hideAuthenticationDialog can
     * close it as well.
     */
    private ProgressDialog loadingDialog;

	private WebChromeClient getWebChromeClient() {
		return new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// WebChromeClient reports 0 to 100 while Activity.setProgress takes 0 to 10000, so
				// 45 becomes 4500. Updates that arrive after the fragment is detached are skipped.
				if ( getActivity() != null )
					getActivity().setProgress( newProgress * 100 );
			}
		};
	}

    private void hideAuthenticationDialog() {
        // The page-load dialog is dismissed but the field keeps it, so a later page start can show
        // it again.
        if (loadingDialog != null) loadingDialog.dismiss();
        if (authenticationDialog == null) return;
        authenticationDialog.dismiss();
        authenticationDialog = null;
    }

	@SuppressLint("SetJavaScriptEnabled")
	private void initializeViews(Bundle savedInstanceState) {
		// Only a fresh creation configures and loads the page; when the fragment is restored from
		// saved state nothing is set up here.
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
			// Both clients are attached before loadUrl, so the very first page start already
			// drives the progress bar and the loading dialog.
			webView.setWebChromeClient(getWebChromeClient());
			webView.setWebViewClient(getWebViewClient());
			GetMyFoxCodeRequest request = new GetMyFoxCodeRequest(getActivity());
			webView.loadUrl(request.getEncodedUrl());
		}
	}

    private void showAuthenticationDialog(String message) {
        // A single dialog is reused across calls: it is created on first use, then dismissed,
        // retitled and shown again.
        if (authenticationDialog == null) authenticationDialog = new ProgressDialog(getActivity());
        authenticationDialog.dismiss();
        authenticationDialog.setTitle(message);
        authenticationDialog.show();
    }

	/**
	 * Drives the activity's window progress bar; calls made while detached are ignored.
	 */
	private void updateProgressBarVisibility(boolean isVisible) {
		if ( getActivity() != null )
			getActivity().setProgressBarVisibility( isVisible );
	}

    /**
     * Clear cookies from local storage.
     */
    @SuppressLint("NewApi")
    public void clearCookies(String url) {
        // Below Lollipop a CookieSyncManager has to exist before cookies are changed and synced;
        // newer versions persist with CookieManager.flush instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(getActivity());
        }
        CookieManager cookieManager = CookieManager.getInstance();
        // getCookie gives the cookie header for the URL, such as "a=1; b=2", or null when there is
        // none, in which case nothing is cleared or synced.
        String cookieString = cookieManager.getCookie(url);
        if (cookieString != null) {
            String[] cookies = cookieString.split(";");
            for (int i = 0; i < cookies.length; i++) {
                // Only the name is kept: " b=2" becomes "b" after the split and trim.
                String cookieName = cookies[i].split("=")[0].trim();
                // An empty value with an expiry in the past makes the cookie store drop the
                // cookie.
                cookieManager.setCookie(url, cookieName + "=; Expires=Wed, 31 Dec 2010 23:59:59 GMT");
            }
            // Sync or flush writes the removals to persistent storage.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.getInstance().sync();
            } else {
                CookieManager.getInstance().flush();
            }
        }
    }

	public WebViewClient getWebViewClient() {
        // There is one dialog per client. It is shown on every page start and hidden on
        // finish, so it can be shown again; it is dismissed when the screen closes.
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        loadingDialog = dialog;
        dialog.setTitle("Loading Website... Please Wait");
		return new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				updateProgressBarVisibility(false);
                dialog.hide();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
                // Showing a dialog can throw once the activity's window is gone; the failure is
                // only logged and page loading goes on.
                try {
                    updateProgressBarVisibility(true);
                    dialog.show();
                } catch (Exception e) {
                    IHUtils.logWarnWithError(TAG, "Could not create dialog", e);
                }
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // A new listener is built for each navigation and routes the token request's
                // start, result or failure to this fragment's dialogs and activity.
                OnApiRequestListener listener = new OnApiRequestListener() {
                    @Override
                    public void onException(Exception e) {
                        // A failed token request closes the screen with no result set.
                        IHUtils.logError(TAG, "Could not authenticate to myfox", e);
                        hideAuthenticationDialog();
                        if (getActivity() != null)
                            getActivity().finish();
                    }

                    @Override
                    public void onFinishRequest(String o) {
                        // The raw response string goes back to the caller as the "response" extra
                        // with RESULT_OK; if the fragment is already detached, nothing is
                        // returned.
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
                    // True means the helper recognised the redirect and started the token
                    // exchange, and returning true stops the WebView from loading that URL.
                    boolean isContinued = WebApiHelper.getInstance().handleMyfoxAuthenticationResponse(url, listener);
                    if (isContinued) {
                        return true;
                    }

                } catch (Exception e) {
                    // A redirect carrying an error parameter, or a code without this request's
                    // state, arrives here as an exception. The screen closes without setting a
                    // result.
                    IHUtils.logError(TAG, "Error authenticating : " + e.getMessage(), e);
                    hideAuthenticationDialog();
                    getActivity().finish();
                }
				// Other URLs, and redirects without a code, fall through to the default handling
				// and load in the WebView.
				return super.shouldOverrideUrlLoading(view, url);
			}
		};
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This runs after onCreateView, so getView already holds the inflated WebView that
		// initializeViews looks up.
		initializeViews(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Clear cookies to logout.
        clearCookies("https://dev.myfox.me");

		// The layout must contain a WebView with the description id used by initializeViews.
		return inflater.inflate(ResourceIds.LayoutIds.myfox_oauth2_browser, container, false);
	}

    @Override
    public void onPause() {
        super.onPause();
        IHUtils.logDebug(TAG, "onPause");
        // Leaving the screen cancels the flow: both dialogs close and the activity finishes, with
        // a result only if one was set before.
        hideAuthenticationDialog();
        getActivity().finish();
    }
	
}
