/*
 * Lets the user export the device configuration to a temporary JSON file and upload it under a
 * chosen name to the HAPI server's uploadconf endpoint, with percentage progress. onCreate opens
 * the screen only when the build and lock checks it makes pass. It then asks the server whether
 * uploading is allowed and closes the screen on a refusal or a failed check. For installers,
 * onResume fetches the customer list into a spinner whose listener maintains selectedCustomerId.
 * uploadConf passes the name and that id to UploadConfTask, which disables the inputs, exports and
 * posts in the background, then re-enables them and shows the outcome.
 */
package com.galnono.common.activities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.DeviceProfile;
import com.galnono.common.IHUtils;
import com.galnono.common.LockPrefs;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHHttpClient;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.common.ProgressMultipartEntity;
import com.galnono.common.common.serializable.ActionAllowedJson;
import com.galnono.common.common.serializable.CodeValidateJson;
import com.galnono.common.common.serializable.HAPICustomer;
import com.galnono.common.common.serializable.HAPICustomersList;
import com.galnono.common.config.LicenseManager;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

public class UploadConfActivityHAPI extends BaseActivity {
	
	private IHMain ihMain;
	
	private Button uploadButton;
	private EditText confNameEdit;
	private TextView progressText;
	/**
	 * Customer id read from IHUtils.getCustomerId when the customer list arrives; the spinner
	 * listener compares each selection against it to decide whether to ask for confirmation.
	 */
	private Integer customerId = null;
	/**
	 * Customer sent with the upload; null, or a negative value, means the upload carries no custId
	 * part.
	 */
	private Integer selectedCustomerId = null;
	
	/**
	 * Params are {name, customerId-or-null}. The background step returns a Boolean that
	 * onPostExecute turns into the result message, and the progress listener feeds
	 * onProgressUpdate.
	 */
	private class UploadConfTask extends AsyncTask {

		/**
		 * Total multipart size, measured once before the POST; the progress listener divides sent
		 * bytes by it.
		 */
		long contentLength;
		ProgressBar progressBar;
		/**
		 * Stays empty unless the upload throws, so an export failure shows the failure text
		 * followed by an empty reason.
		 */
		String errorMessage = "";

		@Override
		protected Object doInBackground(Object[] params) {
			return runUpload((String[])params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onUploadFinished((Boolean)result);
		}

		/**
		 * Disables the button and name field so a second upload cannot start while this one runs,
		 * and resets the bar to a 0..100 scale that matches the percentages published later.
		 */
		@Override
		protected void onPreExecute() {
			uploadButton.setEnabled(false);
			confNameEdit.setEnabled(false);
			progressText.setText(ResourceIds.StringIds.txt_upload_exporting);
			progressBar = (ProgressBar)findViewById(ResourceIds.ViewIds.uploadProgress);
			progressBar.setProgress(0);
			progressBar.setMax(100);
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			onUploadProgress((Integer[])values);
		}

		protected Boolean runUpload(String... conf_name) {
			
			// The export goes to a fixed file name in the app's private files directory, so each
			// upload overwrites the previous temporary file.
			File out_filename = new File(getFilesDir(), "ihpro_export.json.temp");
			String name = conf_name[0];
			String customerId = conf_name[1];
			
			// If the export fails, nothing is sent and the task reports failure.
			if(!IHUtils.exportPrefsToFile(UploadConfActivityHAPI.this, out_filename)) {
				return false;
			}
			
			IHHttpClient httpclient = new IHHttpClient(120000);
			
			try {
				// The listener is called with the bytes sent so far while the entity is written,
				// on the background thread, so it forwards them through publishProgress to reach
				// the UI thread.
				ProgressMultipartEntity entity = new ProgressMultipartEntity(new ProgressMultipartEntity.ProgressListener() {
			        @Override
			        public void onProgress(long bytes) {
			            // Example: 512000 bytes sent of a contentLength of 1024000 gives 0.5 × 100
			            // = 50, published as 50 percent.
			            publishProgress(new Integer[]{(int) ((bytes / (float) contentLength) * 100)});
			        }
			    });

				Charset chars = Charset.forName("UTF-8");
				entity.addPart("config", new FileBody(out_filename));
				entity.addPart("name", new StringBody(name, chars));
				// The customer part is optional; uploadConf passes null when no valid customer is
				// selected.
				if(customerId != null) {
					entity.addPart("custId", new StringBody(customerId, chars));
				}
				entity.addPart("devId", new StringBody(LicenseManager.getInstance().getDeviceHapiId(), chars));
				
				// This must be read after every part is added, or the percentages would be
				// computed against a smaller total.
				contentLength = entity.getContentLength();

				String res = httpclient.executePostForResponse("https://" + ihMain.getHAPIHostname() + "/api/device/uploadconf", entity);

				IHUtils.logDebug("IH_UploadConfActivityHAPI", "Upload result = " + res);
				// The server's reply is parsed as a CodeValidateJson; a parse failure throws into
				// the catch below, which still deletes the temporary file.
				CodeValidateJson json_result = IHUtils.createMapper().readValue(res, CodeValidateJson.class);

				// Clean up resulting json file
				if(!out_filename.delete()) {
					IHUtils.logWarn("IH_UploadConfActivityHAPI", "Could not delete json file " + out_filename.getName());
				}
				
				// Success requires both a parsed reply and its success flag; any other reply
				// counts as failure.
				return ((json_result != null) && (json_result.success));
				
			} catch (Exception e) {
				IHUtils.logError("IH_UploadConfActivityHAPI", "Could not upload conf", e);
				errorMessage = e.getMessage();
				// Clean up resulting json file
				if(!out_filename.delete()) {
					IHUtils.logWarn("IH_UploadConfActivityHAPI", "Could not delete json file " + out_filename.getName());
				}
			}

			return false;
		}

		/**
		 * The text switches from the exporting message to the uploading percentage only once
		 * progress is above 0, while the bar always follows the value.
		 */
		protected void onUploadProgress(Integer... progress) {
			if(progress[0] > 0) {
				progressText.setText(getString(ResourceIds.StringIds.txt_upload_uploading, String.valueOf(progress[0])));
			}
			progressBar.setProgress(progress[0]);
		}

		protected void onUploadFinished(Boolean result) {
			uploadButton.setEnabled(true);
			confNameEdit.setEnabled(true);
			if(result) {
				progressText.setText(ResourceIds.StringIds.txt_upload_upload_ok);
			} else {
				// The failure text is followed by the exception message, or by nothing when the
				// export step failed.
				progressText.setText(getString(ResourceIds.StringIds.txt_upload_upload_ko) + " : " + errorMessage);
			}
		}
	}

	// Launch upload when button clicked
	private void uploadConf() {
		// Try to upload file
		// Check name
		if(confNameEdit.getText().toString().equals("")) {
			// Only an exactly empty name is refused here; a name of spaces passes.
			Toast.makeText(this, "Please set a name", Toast.LENGTH_SHORT).show();
			return;
		}
		
		UploadConfTask task = new UploadConfTask();
		// A customer id is sent only for installers with a spinner selection of 0 or more;
		// everyone else uploads without one.
		if(LicenseManager.getInstance().isHapiInstaller() && selectedCustomerId != null && selectedCustomerId >= 0) {
			task.execute(new String[]{confNameEdit.getText().toString(), String.valueOf(selectedCustomerId)});
		} else {
			task.execute(new String[]{confNameEdit.getText().toString(), null});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    mKioskAllowBack = true;
	    setContentView(ResourceIds.LayoutIds.activity_uploadconf_hapi);

		ihMain = ((GalnoNoApplication)getApplicationContext()).getIhMain();
		setTitle(ResourceIds.StringIds.txt_confuploadtitle);

	    // The screen stays open only for builds where isEvertygoBuild is true, and only when the
	    // configuration is unlocked or the device is an installer; every other case shows a toast
	    // and closes.
	    if(IHUtils.isEvertygoBuild(this)) {
	    	if(!LockPrefs.isConfigLocked(this) || LicenseManager.getInstance().isHapiInstaller()) {
	    		// Check if upload is allowed
	    		final IHAsyncTask checkTask = new IHAsyncTask() {
	    			
	    			@SuppressLint("WrongThread")
					protected ActionAllowedJson checkUploadAllowed(Void... params) {
	    				List<NameValuePair>params_api = new ArrayList<NameValuePair>();
	    				ActionAllowedJson result = null;
		    			params_api.add(new BasicNameValuePair("devId", LicenseManager.getInstance().getDeviceHapiId()));
	    				try {
	    					// The device id is posted to the isuploadallowed endpoint; an empty or
	    					// null reply leaves the result null, which the result handler treats
	    					// as a failed check.
	    					String ret = IHHttpClient.executeRawPostForResult("https://" + ihMain.getHAPIHostname() + "/api/installer/isuploadallowed", params_api);
	    					if(ret != null && !ret.equals("")) {
	    						// Parse received response
	        					IHUtils.logErrorMessage("IH_UploadConfActivityHAPI", "Got this return : " + ret);
								result = IHUtils.createMapper().readValue(ret, ActionAllowedJson.class);
	    					} else {
	    	    				IHUtils.logErrorMessage("IH_UploadConfActivityHAPI", "Error knowing if action allowed : bad response");
	    					}
	    				} catch (Exception e) {
	    					e.printStackTrace();
		    				IHUtils.logError("IH_UploadConfActivityHAPI", "Error knowing if action allowed", e);
	    				}
	    				return result;
	    			}
	    			
	    			protected void onUploadAllowedResult(ActionAllowedJson result) {
	    				// A reply that parsed with success but allowed false closes the screen
	    				// with a refusal toast; a null or unsuccessful reply closes it with an
	    				// authentication-failure toast; otherwise the screen stays.
	    				if((result != null) && (result.success)) {
	    					if(!result.allowed) {
	    						Toast.makeText(UploadConfActivityHAPI.this, ResourceIds.StringIds.toast_uploadconf_notallowed, Toast.LENGTH_SHORT).show();
	    						finish();
	    						return;
	    					}
	    				} else {
	    					Toast.makeText(UploadConfActivityHAPI.this, ResourceIds.StringIds.toast_authcheck_ko, Toast.LENGTH_SHORT).show();
	    					finish();
	    					return;
	    				}
	    			}
	    			
	    			@Override
	    			@SuppressLint("WrongThread")
	    			protected Object doInBackground(Object[] params) {
	    				return checkUploadAllowed((Void[])params);
	    			}
	    			
	    			@Override
	    			protected void onPostExecute(Object str) {
	    				onUploadAllowedResult((ActionAllowedJson)str);
	    			}
	    		};
	    		// The check runs asynchronously, and the views below are wired immediately rather
	    		// than after its result.
	    		checkTask.execute(new Void[0]);
	    		
			    uploadButton = (Button) findViewById(ResourceIds.ViewIds.uploadButton);
		    	uploadButton.setOnClickListener(new View.OnClickListener() {
		    		@Override
		    		public void onClick(View v) {
		    			uploadConf();
		    		}
		    	});
		    	confNameEdit = (EditText)findViewById(ResourceIds.ViewIds.editConfName);
		    	
		    	DeviceProfile ih = IHUtils.getInstalledConf(this);
		    	if(ih != null) {
		    		// Suggests the installed configuration's name with " - NEW" appended, for
		    		// example "Kitchen" becomes "Kitchen - NEW".
		    		confNameEdit.setText(ih.getName() + " - NEW");
		    	}
		    	
		    	progressText = (TextView)findViewById(ResourceIds.ViewIds.uploadProgressText);
	    	} else {
		    	Toast.makeText(this, "Conf upload not allowed", Toast.LENGTH_SHORT).show();
		    	finish();
		    	return;
	    	}
	    } else {
	    	Toast.makeText(this, "Conf upload not allowed", Toast.LENGTH_SHORT).show();
	    	finish();
	    	return;
	    }
	}

	@Override
	public void onResume() {
		super.onResume();

		// Set visibility of customer sel block
		View customerSelLayout = findViewById(ResourceIds.ViewIds.customerSelBlock);
		// The customer block is shown and reloaded on every resume for installers only; for others
		// it is hidden, and selectedCustomerId stays null.
		if(LicenseManager.getInstance().isHapiInstaller()) {
			customerSelLayout.setVisibility(View.VISIBLE);
			// Load customers list
			final IHAsyncTask getCustomersTask = new IHAsyncTask() {
				
				protected HAPICustomersList fetchCustomers(Void... params) {
	    			List<NameValuePair>params_api = new ArrayList<NameValuePair>();
	    			HAPICustomersList result = null;
	    			params_api.add(new BasicNameValuePair("devId", LicenseManager.getInstance().getDeviceHapiId()));
    				try {
    					// The device id is posted to the getcustomers endpoint; an empty or failed
    					// reply leaves the result null, so the spinner is left untouched.
    					String ret = IHHttpClient.executeRawPostForResult("https://" + ihMain.getHAPIHostname() + "/api/installer/getcustomers", params_api);
    					if(ret != null && !ret.equals("")) {
    						// Parse received list
        					IHUtils.logDebug("IH_UploadConfActivityHAPI", "Got this list : " + ret);
							result = IHUtils.createMapper().readValue(ret, HAPICustomersList.class);
    					} else {
    	    				IHUtils.logErrorMessage("IH_UploadConfActivityHAPI", "Error getting customers list : bas response");
    					}
    					
    				} catch (Exception e) {
    					e.printStackTrace();
	    				IHUtils.logError("IH_UploadConfActivityHAPI", "Error getting customers list", e);
    				}
    				return result;
				}
				
				protected void onCustomersLoaded(HAPICustomersList result) {
					if(result != null && result.payload != null) {
						// Fill spinner
						Spinner spinner = (Spinner)findViewById(ResourceIds.ViewIds.spinnerCustomer);
						ArrayAdapter<HAPICustomer> dataAdapter = new ArrayAdapter<HAPICustomer>(UploadConfActivityHAPI.this, android.R.layout.simple_dropdown_item_1line, result.payload);
						spinner.setAdapter(dataAdapter);
							
						// Set current customer selected if we have one
						customerId = IHUtils.getCustomerId(UploadConfActivityHAPI.this);
						if(customerId >= 0) {
							for(HAPICustomer customer : result.payload) {
								if(customer.id != null && customerId.equals(customer.id)) {
									spinner.setSelection(dataAdapter.getPosition(customer));
									break;
								}
							}
						}
						
						// Activate listener of spinner
						final int selectedPosition = spinner.getSelectedItemPosition();
						AdapterView.OnItemSelectedListener itemListener = new AdapterView.OnItemSelectedListener() {
							// Set for the initial callback and for the revert after a declined change
							private boolean restoring = true;
							
							// The first callback after the listener is attached is consumed as a
							// restore. Later selections update selectedCustomerId, and any that
							// differ from the saved customer trigger a confirmation dialog.
							@Override
							public void onItemSelected(AdapterView<?> parent, View view,
									int position, long id) {
								HAPICustomer customer = (HAPICustomer)parent.getSelectedItem();
								if(customer != null) {
									if(restoring) {
										// Initial entry : keep it only if it is the saved customer
										restoring = false;
										// Example: saved customer 12 and initial entry id 12 keeps
										// 12; an initial entry with id 7 yields null, so no
										// customer is sent until the user picks one.
										selectedCustomerId = customerId.equals(customer.id) ? customer.id : null;
										return;
									}
									selectedCustomerId = customer.id;
									if(!customerId.equals(customer.id)) {
										// A new customer has been selected
										// Ask user if he's sure
										DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
										    @Override
										    public void onClick(DialogInterface dialog, int which) {
										        switch (which){
										        // Accepting keeps the new customer already stored in
										        // selectedCustomerId.
										        case DialogInterface.BUTTON_POSITIVE:
										            //Yes button clicked
										            break;

										        case DialogInterface.BUTTON_NEGATIVE:
										        	// Declining returns the spinner to the remembered
										        	// position. restoring is set only if the position
										        	// actually changes, because setting the same
										        	// position produces no callback; that callback then
										        	// restores the saved id or leaves null.
										        	restoring = spinner.getSelectedItemPosition() != selectedPosition;
										        	selectedCustomerId = null;
										        	spinner.setSelection(selectedPosition);
										            break;
										        }
										        dialog.dismiss();
										    }
										};

										android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(UploadConfActivityHAPI.this);
										builder.setMessage(ResourceIds.StringIds.txt_upload_customer_change_msg).setTitle(ResourceIds.StringIds.txt_upload_customer_change_title)
											.setIcon(ResourceIds.DrawableRes.ic_error_outline_black_48dp).setPositiveButton(android.R.string.yes, dialogClickListener)
											.setNegativeButton(android.R.string.no, dialogClickListener).show();
									}
								}
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {
								// With no entry selected, the upload goes without a customer.
								selectedCustomerId = null;
							}
						};
						
						spinner.setOnItemSelectedListener(itemListener);
					}
				}
				
				@Override
				protected Object doInBackground(Object[] params) {
					return fetchCustomers((Void[])params);
				}
				
				@Override
				protected void onPostExecute(Object str) {
					onCustomersLoaded((HAPICustomersList)str);
				}
			};
			getCustomersTask.execute(new Void[0]);
		} else {
			customerSelLayout.setVisibility(View.GONE);
		}
	}
}
