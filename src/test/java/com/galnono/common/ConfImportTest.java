/*
 * Builds a password-protected zip holding an export of the DEFAULT preferences, then changes a
 * preference so the import has something to restore, and opens the zip in ImportConfActivity as a
 * viewed file. The test drives the password dialog that the activity shows: a wrong password must
 * raise an error toast, and the right one leads to a second dialog whose confirmation restores the
 * exported value. The licence is set inside openProtectedZip and cleared after each test.
 */
package com.galnono.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;

import com.galnono.common.activities.ImportConfActivity;
import com.galnono.common.config.LicenseManager;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

/** Importing a configuration exported into a zip with a password (licensed: the import is a Pro feature). */
@RunWith(RobolectricTestRunner.class)
public class ConfImportTest {

	/**
	 * The licence is held by a singleton that outlives a test, so it is reset here or the next
	 * test would start licensed.
	 */
	@After
	public void tearDown() {
		LicenseManager.getInstance().setSubscription(false, null, false);
	}

	private final Application app = RuntimeEnvironment.getApplication();

	private android.app.AlertDialog openProtectedZip() throws Exception {
		// APP_THEME is LIGHTCARD at export and NOBORDER afterwards, so the final LIGHTCARD
		// assertion proves that the value came from the zip.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("APP_THEME", "LIGHTCARD").commit();
		File json = new File(app.getCacheDir(), "galnono_export.json");
		FileWriter writer = new FileWriter(json);
		writer.write(IHUtils.exportPrefsToJson(app, Arrays.asList("DEFAULT")));
		writer.close();
		File zip = new File(app.getFilesDir(), "conf.zip");
		ZipParameters params = new ZipParameters();
		params.setEncryptFiles(true);
		params.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
		params.setPassword("secret");
		new ZipFile(zip).addFile(json, params);
		// The unencrypted json is deleted, so the only copy of the export left is the encrypted
		// one inside the zip.
		json.delete();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("APP_THEME", "NOBORDER").commit();

		LicenseManager.getInstance().setSubscription(true, "test", true);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(zip), "application/zip");
		Robolectric.buildActivity(ImportConfActivity.class, intent).setup();
		return (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static void enter(android.app.AlertDialog dialog, String password) {
		// The password dialog's custom view is the EditText itself, which this cast relies on.
		EditText input = (EditText) shadowOf(dialog).getView();
		input.setText(password);
		Button ok = dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
		ok.performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void aWrongPasswordIsRefusedAndTheRightOneImports() throws Exception {
		android.app.AlertDialog passwordDialog = openProtectedZip();
		assertNotNull(passwordDialog);

		enter(passwordDialog, "wrong");
		assertEquals(app.getString(R.string.msg_password_error), ShadowToast.getTextOfLatestToast());

		enter(passwordDialog, "secret");
		android.app.AlertDialog choice = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(choice != passwordDialog);
		choice.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.confimport_success), ShadowToast.getTextOfLatestToast());
		assertEquals("LIGHTCARD", PreferenceManager.getDefaultSharedPreferences(app).getString("APP_THEME", null));
	}
}
