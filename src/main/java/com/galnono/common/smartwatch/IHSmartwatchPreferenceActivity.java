/*
 * Settings screen for the smartwatch extension, built from an XML preference resource. Tapping the
 * README preference opens a read-me dialog through the managed-dialog calls, and onCreateDialog
 * builds it from string resources for DIALOG_READ_ME.
 */
package com.galnono.common.smartwatch;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.galnono.common.R;

public class IHSmartwatchPreferenceActivity extends PreferenceActivity {

	private static final int DIALOG_READ_ME = 1;

	private Dialog createReadMeDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(R.StringIds.sw2_read_me_txt)
				.setTitle(R.StringIds.sw2_read_me)
				.setIcon(R.DrawableRes.ic_info_outline_black_48dp)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK just cancels the dialog, and no other action follows.
						dialog.cancel();
					}
				});
		return dialog.create();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.XmlRes.smartwatch2_preference);

		// The resource must define a preference keyed README; otherwise findPreference returns
		// null and setting the listener throws.
		final Preference pref = findPreference("README");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showDialog(DIALOG_READ_ME);
				return true;
			}
		});

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_READ_ME:
				return createReadMeDialog();
			default:
				// Any other id gets no dialog.
				Log.w("IH_SW2ExtensionService", "Not a valid dialog id: " + id);
				return null;
		}
	}

}
