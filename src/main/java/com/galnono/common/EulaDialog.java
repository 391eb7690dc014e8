/*
 * Shows the licence text in a modal dialog built around a WebView. loadEulaText reads a raw
 * resource line by line into HTML, and buildEulaDialog recolours it to the theme's text colour and
 * wraps it in a non-cancelable builder. Each public entry point then adds its own buttons.
 * checkEulaAccepted stores acceptance under the EULA_VERSION preference or finishes the activity
 * on decline, while showEulaReadOnly offers only a close button.
 */
package com.galnono.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galnono.common.activities.IHDevActivity;
import com.galnono.common.common.GalnoNoApplication;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

public class EulaDialog {
	
	private static final int sdkVersion = Build.VERSION.SDK_INT;
	
	
	// WebView client to specifiy behavior
	private static class EulaWebViewClient extends WebViewClient {
		private boolean loading;
		private String authUser = null;
		private String authPassword = null;
	
		public EulaWebViewClient() {
			super();
		}
	
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			loading = false;
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			// Passes credentials to the handler only when both fields are set.
			if( authUser != null && authPassword != null )
				handler.proceed(authUser, authPassword);
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Defers to the default WebViewClient handling, which cancels the load on a
			// certificate error.
			super.onReceivedSslError(view, handler, error);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false makes the WebView load a clicked link itself rather than passing it
			// to another app.
			return false;
		}		
	}


	/**
	 * Closes the specified stream.
	 * 
	 * @param closeable
	 *            The stream to close.
	 */
	private static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
			// Ignore
		}
	}

	/**
	 * Shows the licence for reading only and stores nothing. The builder is non-cancelable, so
	 * back or an outside touch does not close it and the close button is the way out. Always
	 * returns false.
	 */
	public static boolean showEulaReadOnly(final Activity activity) {
		android.support.v7.app.AlertDialog.Builder builder = EulaDialog.buildEulaDialog(activity);
		
		builder.setNegativeButton(ResourceIds.StringIds.menu_close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
		return false;
	}
	
	

    /**
     * When no prompt is needed, calls onEulaAgreed at once and returns true; otherwise shows the
     * dialog and returns false, leaving onEulaAgreed to the accept button. A prompt is needed only
     * when the resource id is positive, the stored EULA_VERSION differs from 1 (it reads 0 when
     * absent) and the activity is not exempt.
     */
    public static boolean checkEulaAccepted(final IHDevActivity activity) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // Check EULA version.
        if ( activity.mIHm.licencePopup_getEulaRawResource() > 0 && prefs.getInt("EULA_VERSION", 0) != 1 && !IHUtils.isEulaExempt(activity) ) {
            android.support.v7.app.AlertDialog.Builder builder = EulaDialog.buildEulaDialog(activity);
            
            builder.setPositiveButton(ResourceIds.StringIds.menu_accept, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // commit writes synchronously before onEulaAgreed runs, so a check made from
                    // there already reads 1.
                    prefs.edit().putInt("EULA_VERSION", 1).commit();
                    activity.onEulaAgreed();
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton(ResourceIds.StringIds.menu_decline, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Declining closes the activity without storing anything, so the prompt comes
                    // back on the next check.
                    activity.finish();
                }
            });
            
            // A failed show is logged, not rethrown; the method still returns false and
            // onEulaAgreed is not called.
            try {
            	builder.create().show();
            }
            catch( Exception e ){
				IHUtils.logWarnWithError("IH_Eula", "Could not create dialogbox", e );
            }
            return false;
        }
        else {
        	activity.onEulaAgreed();
        	return true;
        }
    }
	
	/**
	 * Builds but does not show the dialog, so each caller adds its own buttons before create.
	 */
	private static android.support.v7.app.AlertDialog.Builder buildEulaDialog(final Activity activity) {		
		WebView web = new WebView(activity);
		SoftwareLayerHelper.useSoftwareLayer(web);
		// Zero is a fully transparent colour, letting the dialog background show behind the page.
		web.setBackgroundColor(0);
		
		String eulaHtml = loadEulaText(activity);
		
		// Replace color
		TypedArray a = activity.obtainStyledAttributes(new int[] {
				android.R.attr.textColorPrimary });
		
		// Masking drops the alpha byte and %06X pads to six hex digits, e.g. 0xFF0A0B0C becomes
		// "#0A0B0C"; white is used when the attribute has no colour.
		String textColor = String.format("#%06X", (0xFFFFFF & a.getColor(0, android.graphics.Color.WHITE)));
		a.recycle();
		
		// replace is case-sensitive, so only the exact uppercase literal is swapped.
		eulaHtml = eulaHtml.replace("#FFFFFF", textColor);
		
		web.setWebViewClient(new EulaWebViewClient());
		
		WebSettings settings = web.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		
		web.loadDataWithBaseURL(null, eulaHtml, "text/html", "UTF-8", null);
		
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
		builder.setTitle(ResourceIds.StringIds.menu_eula);
		builder.setCancelable(false);
		
		builder.setView(web);
		
		return builder;
	}

	/**
	 * Appends <br> after each line so the raw file's line breaks survive as HTML; an IOException
	 * while reading yields an empty string.
	 */
	private static String loadEulaText(Activity activity) {
		BufferedReader in = null;
		try {
			String line;
			StringBuilder buffer = new StringBuilder();

			in = new BufferedReader(new InputStreamReader(activity.getResources().openRawResource(
					((GalnoNoApplication)activity.getApplicationContext()).getIhMain().licencePopup_getEulaRawResource())));
			while ((line = in.readLine()) != null)
				buffer.append(line).append("<br>");
			return buffer.toString();
		} catch (IOException e) {
			return "";
		} finally {
			// Runs on every path; closeQuietly accepts the null left when the reader was never
			// created.
			closeQuietly(in);
		}
	}

	// Wrapping Android 3.0 code
	@SuppressLint("NewApi")
	static class SoftwareLayerHelper {
		static void useSoftwareLayer(View v) {
			// Forces the view to draw through a software layer instead of a hardware one.
			v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}
}
