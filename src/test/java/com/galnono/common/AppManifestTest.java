/*
 * Checks that Robolectric boots the app's own application class from its manifest, with the
 * expected package name and a label that resolves from the string resources.
 */
package com.galnono.common;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's manifest and resource apk, as aapt makes them, load in Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class AppManifestTest {

	@Test
	public void manifestAndResourcesLoad() {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals("com.galnono.common", app.getPackageName());
		assertEquals("com.galnono.common.common.GalnoNoApplication", app.getClass().getName());
		ApplicationInfo info = app.getApplicationInfo();
		assertEquals(app.getString(R.string.app_name), info.loadLabel(app.getPackageManager()).toString());
		// ResourceIds must carry the same id as the generated R class, or code using it would
		// fetch a different string.
		assertEquals(R.string.app_name, ResourceIds.StringIds.app_name);
	}
}
