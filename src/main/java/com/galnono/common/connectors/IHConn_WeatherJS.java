/*
 * Declares the Weather connector as a thin subclass of A_IHConn_Javascript: it supplies the name
 * of the script it runs, plus the fixed name, short name, icon, description and wizard class used
 * to present it, while every other behaviour comes from the parent class.
 */
package com.galnono.common.connectors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.common.IHMain;
import com.galnono.common.conf.A_JSConnConfWizardActivity;
import com.galnono.common.IHUtils;
import com.galnono.common.R;

public class IHConn_WeatherJS extends A_IHConn_Javascript {
	private static final String TAG = "IHConn_WeatherJS";

	// Connector info
	public static final String CONN_NAME = "Weather";
	public static final String CONN_SHORTNAME = "WE";
	public static final int CONN_DESCRIPTION = R.string.pref_weather_description;
	public static final int CONN_ICON = R.drawable.weatherconnector;
	public static final Class<?> CONN_WIZARD = A_JSConnConfWizardActivity.class;

	public IHConn_WeatherJS(IHMain ihm) {
		this(ihm,null);
	}

	/**
	 * Constructor.
	 * @param ihm Main IH object
	 * @param uniqueID Unique ID string for connector instance
	 */
	public IHConn_WeatherJS(IHMain ihm, String uniqueID) {
		super(ihm,uniqueID);
	}

	@Override
	public String getJsFileName() {
		// Name of the script this connector runs; no file extension is added here.
		return "WeatherConnector";
	}

	@Override
	public String getName() {
		return CONN_NAME;
	}

	@Override
	public String getShortName() {
		return CONN_SHORTNAME;
	}

	@Override
	public Bitmap getIconBitmap() {
		try {
			// Decoding failures are logged and turned into a null return, so callers must handle a
			// missing icon.
			return BitmapFactory.decodeResource(mIHm.getContext().getResources(), CONN_ICON);
		} catch (Exception e) {
			IHUtils.logError(TAG, "Could not read connector icon", e);
			return null;
		}
	}

	@Override
	public String getDescription() {
		return mIHm.getContext().getString(CONN_DESCRIPTION);
	}
}
