package com.galnono.common.conf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.common.PopupDialog;
import com.galnono.common.config2.ConfigObject;

import java.util.LinkedList;

/**
 * Asks for the password of one chosen server configuration and imports it. OK reads the typed
 * password, hashes it with SHA-1, keeps the first 32 hex characters as the key, decrypts the
 * config's data, imports the resulting JSON into preferences and restarts the app on success. A
 * null decryption counts as a wrong password and calls refuseInput.
 */
public class ImportConfigOnServerDialog extends PopupDialog {
	private static final String TAG = "ImportConfigOnServer";

	private LinkedList<ConfigObject> configlst = null;
	ConfigObject config = null;
	public String configName = null;
	public String password = null;

	public ImportConfigOnServerDialog(Activity activity, ConfigObject config) {
		super(activity);
		this.config = config;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.setIcon(R.drawable.ic_lock_outline_black_48dp);
		this.setCancelable(true);
		
		this.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface arg0, int arg1) 
			{
				try
				{
					GalnoNoApplication ihApp = (GalnoNoApplication) getContext().getApplicationContext();
					// Make sure the ihMain object is created
					ihApp.getIhMain();
					
					EditText pwd = (EditText) findViewById(R.id.password);
					String psw = pwd.getText().toString();
					
					
					if (psw != null && !psw.equals(""))
					{
						// Data that lacks the $CRYPT$ prefix or $SHA1$ suffix skips the whole
						// block and nothing is imported.
						String dataEncrypted = config.data;
						
						// Only data in the encrypted $CRYPT$...$SHA1$ format is imported
						if ((dataEncrypted.startsWith("$CRYPT$") && (dataEncrypted.endsWith("$SHA1$"))))
						{
							// Every $SHA1$ marker is removed; the $CRYPT$ prefix stays in the
							// string passed to decryptString.
							String str = dataEncrypted.replaceAll("\\$SHA1\\$", "");
							String hash = IHUtils.sha1Hex(psw);
							// A SHA-1 hex digest has 40 characters, so characters 0 to 31 are kept
							// as the key and the last 8 are dropped.
							hash = hash.substring(0,32);
							String dataDecrypted = IHUtils.decryptString(str, hash);
							if(dataDecrypted != null){
								boolean okImport = IHUtils.importPrefsFromJson(getContext(), dataDecrypted, true);
								// The app restarts only when the import reports success; a failed
								// import leaves the dialog with no message.
								if (okImport)
									IHUtils.restartApp(getContext());
							}
							else {
								Toast.makeText(getContext(), R.string.msg_password_error,Toast.LENGTH_LONG).show();
								refuseInput();
								return;
							}
						}
					}
					else
					{
						Toast.makeText(getContext(), R.string.msg_password_error,Toast.LENGTH_LONG).show();
					}
				}
				catch (Exception e)
				{
					// Any exception in the steps above ends here with a toast.
					Toast.makeText(getContext(), R.string.msg_exportconfig_error,Toast.LENGTH_LONG).show();
					return;
				}
				
			}
		});
		
		this.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}		});
		
		
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_importconfigonserver, null);
		int padding = (int) IHUtils.dpToPixels(10f, getContext());
		// Set before super.onCreate so the config_name view exists when looked up afterwards.
		this.setView(view, padding, 0, padding, 0);
		
		super.onCreate(savedInstanceState);
		
		TextView serverConfigName = (TextView) findViewById(R.id.config_name);
		serverConfigName.setText(config.name);
	}
}
