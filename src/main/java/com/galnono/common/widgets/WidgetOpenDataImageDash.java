/*
 * Dashboard tile that shows an image downloaded over HTTP from an open-data device's path, sending
 * an Authorization header when the device provides one. On attach, any path or header missing from
 * mParams is filled from the device and stored, and a background download starts. updateWidget
 * reads the path and header from the device again and starts a new download. DownloadImageTask
 * fetches and decodes the bitmap on a worker thread and sets it on the image view on the UI
 * thread. In demo mode a sample tile is inflated instead, and nothing is downloaded.
 */
package com.galnono.common.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnono.common.R;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevOpenDataImage;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

public class WidgetOpenDataImageDash extends IHDashDeviceWidget {

	private static final String TAG = "IH_WidgetOpenDataImageDash";

	/**
	 * Keys in mParams for the image URL and the Authorization header value.
	 */
	public static final String PARAM_PATH = "path";
	public static final String PARAM_ENCODED = "encoded";

	public static int WIDGET_LAYOUTRESOURCE = R.layout.widget_opendata_image_dash;
	public static int WIDGET_DESCRIPTION = R.string.widget_opendata_image_dash_desc;

	private ImageView imageView;
	
	public WidgetOpenDataImageDash(Context ctx) {
		this(ctx, null);
	}
	
	public WidgetOpenDataImageDash(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}
	

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// The sample tile is skipped in the layout editor preview, where isInEditMode is true.
		if (isDemoMode()) {
			//-- Demo icon set --//
			if (!isInEditMode()) {
				View iconlayout = activity.getLayoutInflater().inflate(R.layout.icondemo_dash_widget, null);
				((ImageView)iconlayout.findViewById(R.id.imageView1)).setImageResource(IHMain.dashIcon(mIHm.mCurIcons.DEV_OPEN_DATA.dash, 1));
				TextView errmsgV = (TextView) iconlayout.findViewById(R.id.errmsg);
				errmsgV.setText("Open Data");
				addView(iconlayout);
			}
		} else {
			imageView = (ImageView) findViewById(R.id.imageView);
			if (imageView != null) {
				// Returning true consumes the long press, so no ordinary click follows it.
				imageView.setOnLongClickListener(new OnLongClickListener() {
	                @Override
	                public boolean onLongClick(View v) {
	        			showPopupMenu();
	                	return true;
	                }

	            });
				
				//Initialise Params
				String urldisplay = mParams.get(PARAM_PATH);
				// A path already saved in mParams wins; only a missing one is taken from the
				// device and stored back for later attaches.
				if (urldisplay == null && mDevice != null) {
					urldisplay = ((DevOpenDataImage)mDevice).getPath();
					mParams.put(PARAM_PATH, urldisplay);
				}
				
				String enc = mParams.get(PARAM_ENCODED);
				if (enc == null && mDevice != null) {
					HashMap<String,String> headers = ((DevOpenDataImage)mDevice).getHeaders();
					if (headers != null) {
						// The header value is stored under PARAM_ENCODED even when the map has no
						// Authorization entry, so the stored value can be null.
						enc = headers.get("Authorization");
						mParams.put(PARAM_ENCODED, enc);
					}
				}
				
				// Only paths starting with http are fetched; https also matches. A null or other
				// path leaves the image empty.
				if (urldisplay != null && urldisplay.startsWith("http")) {
					new DownloadImageTask(imageView, urldisplay, enc).execute(urldisplay);
				} 
			}
		}
		
	}
	
	@Override
	public void updateWidget() {

		super.updateWidget();

		if (!isDemoMode() && mDevice != null) {

			if (imageView != null) {
				DevOpenDataImage deviceImage = (DevOpenDataImage)mDevice;
				String urldisplay = deviceImage.getPath();
				HashMap<String,String> headers = deviceImage.getHeaders();
				String enc = null;			
				if (headers != null) {
					enc = headers.get("Authorization"); 	
					mParams.put(PARAM_PATH, urldisplay);
				}
				if (urldisplay != null && urldisplay.startsWith("http")) {
					// No URL is passed to execute, because the task reads the URL from its
					// constructor field.
					new DownloadImageTask(imageView, urldisplay, enc).execute();
				} 
			}
		}
	}
		

	
	
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

		String urldisplay = "";
		ImageView bmImage;
		String encoded = null;
		
		public DownloadImageTask(ImageView bmImage, String urldisplay, String enc) {
			this.bmImage = bmImage;
			this.urldisplay = urldisplay;
			this.encoded = enc;
		}
		
		@Override
		protected Bitmap doInBackground(String... urls) {

			Bitmap mIcon11 = null;
			try {
				// The urls passed to execute are ignored; the URL comes from the field set in the
				// constructor.
				URL url = new URL(urldisplay);
				URLConnection urlc = url.openConnection();
				if (encoded != null) {
					// The stored header value is sent unchanged as the Authorization header.
					urlc.setRequestProperty("Authorization", encoded);
				}
				InputStream in = urlc.getInputStream();
				try {
					mIcon11 = BitmapFactory.decodeStream(in);
				} finally {
					// The stream is closed in finally, even if decoding throws.
					in.close();
				}
			} catch (Exception e) {
				// Any failure, from a malformed URL to a network error, is logged and leaves the
				// result null; String.valueOf prints "null" when the exception has no message.
				Log.e("Error", String.valueOf(e.getMessage()));
				e.printStackTrace();
			}
			return mIcon11;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Runs on the UI thread; a null result clears the image view.
			bmImage.setImageBitmap(result);
		}
	}

}
