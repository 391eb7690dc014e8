package com.galnono.common.connectors;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.galnono.common.R;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.common.IHMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The JavaScript connectors' engine: what the user is told when a script is missing. */
@RunWith(RobolectricTestRunner.class)
public class JsConnectorTest {

	@Test
	public void missingScriptIsReportedAsAConnectorError() {
		GalnoNoApplication app = (GalnoNoApplication) RuntimeEnvironment.getApplication();
		IHMain ihm = app.getIhMain();
		app.getSharedPreferences("WE_gone", Context.MODE_PRIVATE).edit().putString("pref_systemname", "Gone").commit();
		ihm.getIHConnectors().add(new IHConn_WeatherJS(ihm, "WE_gone") {
			@Override
			public String getJsFileName() {
				return "NoSuchConnector";
			}
		});

		ConnectorErrors errors = ihm.performConnectorsReload(true);
		assertEquals(1, errors.size());
		assertEquals("Weather", errors.get(0).connector);
		assertEquals("Gone", errors.get(0).connectorName);
		assertEquals(app.getString(R.string.error_js_connector_load), errors.get(0).errorMessage);
	}
}
