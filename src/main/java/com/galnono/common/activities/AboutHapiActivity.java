/*
 * Builds the about screen. onCreate loads the installer configuration from preferences into a
 * HAPIInitialConf, then fills the logos, the version, the debug id, the configuration name and the
 * installer contact fields. It also wires buttons to the change log, a support email, the
 * dependency list and the read-only EULA. The dependency dialog reads name, license, icon and URL
 * from four parallel resource arrays by the same position, so those arrays must keep the same
 * length and order. Back navigation stays available in kiosk mode because onCreate sets
 * mKioskAllowBack.
 */
package com.galnono.common.activities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.ChangeLog;
import com.galnono.common.DeviceProfile;
import com.galnono.common.EulaDialog;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.serializable.HAPIInitialConf;

public class AboutHapiActivity extends BaseActivity {

	/**
	 * Opens a dialog that lists the dependencies. Tapping a row opens that dependency's URL in a
	 * viewer, and the neutral button closes the dialog.
	 */
	private void showDependencies() {
		// The adapter's data is the dep_name array, which sets the row count. getView then
		// overwrites both text views and the icon from the parallel arrays at the same position.
		ArrayAdapter<String> dependencyAdapter = new ArrayAdapter<String>(this, ResourceIds.LayoutIds.dep_selectlist, android.R.id.text1, getResources().getStringArray(ResourceIds.ArrayIds.dep_name)) {

            @Override
            public View getView (int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                TextView textName = (TextView) view.findViewById(android.R.id.text1);
                TextView textLicense = (TextView) view.findViewById(android.R.id.text2);
                ImageView iconView = (ImageView) view.findViewById(android.R.id.icon);

                // A new TypedArray is obtained for each row and recycled below. Because the catch
                // swallows lookup errors, recycle still runs when a lookup fails.
                TypedArray obtainTypedArray = getResources().obtainTypedArray(ResourceIds.ArrayIds.dep_icon);

                // If dep_license or dep_icon is shorter than dep_name, the lookup throws here. The
                // exception is only printed, so the row stays partly filled: the name is already
                // set but the license and icon are not.
                try {
                    textName.setText(getResources().getStringArray(ResourceIds.ArrayIds.dep_name)[position]);
                    textLicense.setText(getResources().getStringArray(ResourceIds.ArrayIds.dep_license)[position]);
                    // getResourceId returns the -1 default when the entry at this position is not
                    // a resource.
                    iconView.setImageResource(obtainTypedArray.getResourceId(position, -1));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                obtainTypedArray.recycle();

				return view;
            }
        };

		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(ResourceIds.StringIds.button_dependencies)
		.setAdapter(dependencyAdapter, new android.content.DialogInterface.OnClickListener() {
			public void onClick(android.content.DialogInterface dialog, int which) {
				// which is the tapped row's position and indexes dep_url; for example, tapping the
				// third row opens dep_url[2].
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getStringArray(ResourceIds.ArrayIds.dep_url)[which])));
		}})								
		.setNeutralButton(ResourceIds.StringIds.menu_close, new android.content.DialogInterface.OnClickListener() {
			public void onClick(android.content.DialogInterface dialog, int id) {
				dialog.cancel();
		}});
		
		
		// Create the AlertDialog
		AlertDialog alert = builder.create();

		alert.show();
	}
	
	/**
	 * Sends a mail intent to the installer email from preferences. The subject is tagged with the
	 * given version; for version 1.2 it reads "[APP 1.2] - " followed by the localized subject.
	 */
	private void contactSupport(String APPVERSION) {
		// Get infos to send
		HAPIInitialConf mc = new HAPIInitialConf();
		mc.initFromPrefs(this);
		
		Intent i = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type aims the chooser at apps that handle email messages.
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL  , new String[]{mc.email});
		i.putExtra(Intent.EXTRA_SUBJECT, "[APP "+APPVERSION+"] - " + getResources().getString(ResourceIds.StringIds.msg_contact_subject));
		try {
		    // If starting the chooser throws ActivityNotFoundException, a short toast reports that
		    // no mail client is available instead of failing.
		    startActivity(Intent.createChooser(i, getResources().getString(ResourceIds.StringIds.msg_contact_title)));
		} catch (android.content.ActivityNotFoundException ex) {
		    Toast.makeText(this, getResources().getString(ResourceIds.StringIds.error_no_mail_client), Toast.LENGTH_SHORT).show();
		}		
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Set before any other setup so that BaseActivity.onBackPressed lets back leave this
        // screen even in kiosk mode.
        mKioskAllowBack = true;

		setContentView(ResourceIds.LayoutIds.activity_about_hapi);

		Toolbar actionToolbar = (Toolbar) findViewById (ResourceIds.ViewIds.my_toolbar);
		// getSupportActionBar returns the toolbar only after setSupportActionBar, so the calls
		// that follow depend on this order.
		setSupportActionBar(actionToolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The toolbar's up arrow goes through onBackPressed, so BaseActivity's kiosk rules apply
		// to it as well.
		actionToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		setTitle(ResourceIds.StringIds.menu_about);

		final HAPIInitialConf mc = new HAPIInitialConf();
		// Loads the installer name, address, phone, email, URL and icons from preferences. The
		// icons are used just below and the text fields at the end of onCreate.
		mc.initFromPrefs(this);
		
		ImageView chart = (ImageView) findViewById (ResourceIds.ViewIds.imageLogo);
		chart.setImageBitmap(BitmapFactory.decodeStream(mc.getAboutIcon(this)));

		// The title icon bitmap is wrapped in a BitmapDrawable because the action bar icon takes a
		// drawable.
		Bitmap bm = BitmapFactory.decodeStream(mc.getTitleIcon(this));
		BitmapDrawable bd = new BitmapDrawable(getResources(), bm);
		getSupportActionBar().setIcon(bd);
		
		// Final because the change-log and contact click listeners read it after onCreate returns.
		final ChangeLog cl = new ChangeLog(this);
		TextView appVerText = (TextView) findViewById(ResourceIds.ViewIds.app_version_text);
		appVerText.setText(cl.getAppVersion());
		
		Button bChgLog = (Button) findViewById(ResourceIds.ViewIds.button_viewChangeLog);
		bChgLog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cl.showFullChangeLog().show();
			}
		});

        // Display debugId
        TextView debugIdView = (TextView) findViewById(ResourceIds.ViewIds.debugid);
        // The debug id and configuration name views are optional in the layout, and the null
        // checks skip them when absent. "unknown" is shown when no debugid preference has been
        // stored.
        if (debugIdView != null) {
            String debugId = PreferenceManager.getDefaultSharedPreferences(AboutHapiActivity.this).getString("debugid", "unknown");
            debugIdView.setText(debugId);
        }

        // Display configName
        TextView confNameView = (TextView) findViewById(ResourceIds.ViewIds.confname);
        if (confNameView != null) {
            String confName;
            // With no installed configuration found, the localized unknown string is shown
            // instead.
            DeviceProfile insDp = IHUtils.getInstalledConf(this);
            if (insDp != null) confName = insDp.toString();
            else                confName = getString(ResourceIds.StringIds.unknown);
            confNameView.setText(confName);
        }

        // Button Contactus
		Button bContact = (Button) findViewById(ResourceIds.ViewIds.button_contactus);
		bContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The version is read again on each click rather than passed in from onCreate.
				contactSupport(cl.getAppVersion());
			}
		});
		
		// Button Dependencies
		Button bDep = (Button) findViewById(ResourceIds.ViewIds.button_dependencies);
		bDep.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDependencies();
			}
		});
		
		// Button License
		Button lDep = (Button) findViewById(ResourceIds.ViewIds.button_license);
		lDep.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EulaDialog.showEulaReadOnly(AboutHapiActivity.this);
			}
		});
		
		((TextView) findViewById(ResourceIds.ViewIds.txt_about_installername)).setText(mc.name);
		((TextView) findViewById(ResourceIds.ViewIds.txt_about_installeraddr)).setText(mc.address);
		((TextView) findViewById(ResourceIds.ViewIds.txt_about_installerphone)).setText(mc.phone);
		((TextView) findViewById(ResourceIds.ViewIds.txt_about_installeremail)).setText(mc.email);
		((TextView) findViewById(ResourceIds.ViewIds.txt_about_installerweb)).setText(mc.url);
	}
	
    /**
     * Only calls BaseActivity, which on every resume tracks the activity, re-reads kiosk mode and
     * refreshes the icons and logo.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

}
