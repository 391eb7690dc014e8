package com.galnono.common.conf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.analytics.AnalyticsTracker;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.common.oauth1.OAuth1Activity;
import com.galnono.common.connectors.A_IHConn_Javascript;
import com.galnono.common.connectors.ConvertJsValueForJava;
import com.galnono.common.connectors.oauth2.OAuthLoginActivity;
import com.wrapp.floatlabelededittext.FloatLabeledEditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

/**
 * Builder used to generate views for JS Connector settings.
 */
public class A_JSConnWizardStepBuilder {
	
	private static final String TAG = "IH_A_JSConnWizardStepBuilder";
	private A_IHConn_Javascript myConn;
	
	/**
	 * Keys read from it: "type", "title", "fields", "subtitle", "description", "handler", "oauth2"
	 * and "oauth1".
	 */
	public HashMap stepDescriptor;
	public HashMap<String, Object> connParams;
	private String infoMessage = null;
	public ViewGroup parentContainer;
	private Context ctx;

	/**
	 * Builder used to generate views for JS Connector settings.
	 * @param context The context.
	 * @param container The container in which the views will be injected.
	 * @param pStepDescriptor The step configuration.
	 * @param pConnParams The connector parameters.
	 * @param pMyConn The connector.
	 */
	public A_JSConnWizardStepBuilder(Context context, ViewGroup container, HashMap pStepDescriptor, HashMap pConnParams, final A_IHConn_Javascript pMyConn) {
		 
		// Initialize
		stepDescriptor = pStepDescriptor;
		// The map is kept by reference, so every field listener writes straight into the caller's
		// map and no separate save step exists.
		connParams = pConnParams;
		parentContainer = container;
		ctx = context;
		myConn = pMyConn;
	}
 
	/**
	 * Generate views for the step.
	 */
	public void generateViews() {
		
		// Generate content for each view
    	if (stepDescriptor.get("type").equals("standard")) {
    		
    		// -- Title
    		addTitle(stepDescriptor.get("title").toString());
    		
    		// -- Fields
    		ArrayList fields = (ArrayList) stepDescriptor.get("fields");
            // A step without a "fields" list still gets its subtitle and description.
            if (fields != null) {
    			for(int i=0; i<fields.size(); i++) {
    				HashMap field = (HashMap) fields.get(i);

					// A field with no type is skipped, and an unrecognised type adds nothing, so
					// neither stops the rest of the step from being built.
					if (field.get("type")==null) {
						continue;
					}
    				
    				if (field.get("type").equals("infoMessage")) {
    					addInfoMessage(field);
    				}
    				else if (field.get("type").equals("text")) {
    					addFieldText(field);
    				}
    				else if (field.get("type").equals("password")) {
    					addFieldPassword(field);
    				}
    				else if (field.get("type").equals("switch")) {
    					addFieldSwitch(field);
    				}
    				else if (field.get("type").equals("list")) {
    					addFieldList(field);
    				}
    				else if (field.get("type").equals("delete")) {
    					addButtonDelete(field);
    				}
    				else if (field.get("type").equals("wizard")) {
    					addButtonWizard(field);
    				}
    			}
    		}
            
            // -- Subtitle
    		addMySubtitle((String) stepDescriptor.get("subtitle"));
    		
    		// -- Description
    		addMyDescription((String) stepDescriptor.get("description"));
    	}
    	else if (stepDescriptor.get("type").equals("progress")) {
    		// Progress view
    		displayProgress(stepDescriptor);
    	}
    	else if (stepDescriptor.get("type").equals("oauth2")) {
    		// Show title and OAuth Authorize button
    		addTitle(stepDescriptor.get("title").toString());
    		addButtonOAuth();
    	}
    	else if (stepDescriptor.get("type").equals("oauth1")) {
    		// Show title and OAuth Authorize button
    		addTitle(stepDescriptor.get("title").toString());
    		addButtonOAuth1();
    	}
	}
	
	/**
	 * Set the optional information message to be displayed.
	 * @param message The message to display. 
	 */
	public void setInfoMessage(String message) {
		// Only an "infoMessage" field built after this call shows the new text.
		infoMessage = message;
	}
	
	/**
	 * Get the optional information message better be displayed.
	 * @return message The message we should display.
	 */
	public String getInfoMessage() {
		return infoMessage;
	}

	/**
	 * Convert a dimension in dp to pixels.
	 * @param dp The dimension in dp.
	 * @return Returns dimension in pixels.
	 */
	private int dpToPixels(int dp) {
		// Example: at a display density of 2.0, 14 dp returns round(28.0) = 28 px; at 1.5 it returns
		// 21 px.
		double dpDensity = dp;
		Resources r = ctx.getResources();
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dpDensity,  r.getDisplayMetrics()));
	}
	
	/**
	 * Execute javascript delete system
	 * @param connId The connector ID.
	 */
	private void executeDeleteSystem(String connId) {
		SharedPreferences globalSharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
	    String connectorsList = globalSharedPref.getString("pref_connectors", "");
	    // Example: with "a,b,c" stored and connId "b", the saved list becomes "a,c". Every entry
	    // equal to connId is dropped.
	    String[] connectors = connectorsList.split(",");
	    String newcon = "";
	    for (String connector : connectors) {
	    	// Keep only not deleted connectors
	    	if (!connector.equals(connId)) {   		
	    		// A comma is added only between kept ids, so the list never starts with a
	    		// separator.
	    		if (!newcon.equals("")) {
					newcon += ",";
				}				
				newcon += connector;
			}
		}
	    
	    // Save new connectors list
	    SharedPreferences.Editor globalPrefEditor = globalSharedPref.edit();
    	globalPrefEditor.putString("pref_connectors", newcon);
    	// commit() writes synchronously, so the shortened list is stored before the reload below
    	// is requested.
    	globalPrefEditor.commit();
		
		// Delete all preferences
		SharedPreferences specificPref = ctx.getSharedPreferences(connId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editorPref = specificPref.edit();
		editorPref.clear();
		editorPref.commit();
		AnalyticsTracker.getInstance().trackConnectorDeletion(IHUtils.extractConnectorCode(connId));
		
		// Perform reload
		IHMain.setPrefsDirty(true, ctx);
		// The application object must be an GalnoNoApplication, or this cast throws
		// ClassCastException.
		GalnoNoApplication app = (GalnoNoApplication) ctx.getApplicationContext();
		app.getIhMain().performIHMainReload();
		
		// Go back to list
	    if (ctx instanceof Activity) {
	    	((Activity) ctx).onBackPressed();
	    }
	}

	/**
	 * Execute javascript function.
	 * @param jsFunction The function to be executed.
	 * @param params The parameters for the function.
	 * @return Function return.
	 */
	private HashMap executeFunctionJs(String jsFunction, HashMap params) {
		
		// Execute function
		Object fnReturn = myConn.callStaticFunction(jsFunction, params);
	    
	    // Process return
	    return (HashMap) ConvertJsValueForJava.convertValueForJava(fnReturn);
	}
	
	/**
	 * Display a button to launch OAuth process.
	 */
	public void addButtonOAuth() {
		
		// Title container
		LinearLayout title = new LinearLayout(ctx);
		title.setOrientation(LinearLayout.HORIZONTAL);
		title.setGravity(Gravity.CENTER);
    	title.setPadding(0, dpToPixels(10), 0, dpToPixels(10));
		parentContainer.addView(title);
		
		// Label
		TextView textName = new TextView(ctx);
		textName.setText(ctx.getString(ResourceIds.StringIds.oauth_instructions)); 
		textName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		textName.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		textName.setGravity(Gravity.CENTER);
		textName.setPadding(0, 0, dpToPixels(10), 0);
		title.addView(textName);
		
		// Button container
		LinearLayout lnryBtn = new LinearLayout(ctx);
		lnryBtn.setOrientation(LinearLayout.HORIZONTAL);
		lnryBtn.setGravity(Gravity.CENTER);
		lnryBtn.setPadding(0, dpToPixels(10), 0, dpToPixels(10));
		parentContainer.addView(lnryBtn);
		
		// Button
		Button btnOAuth = new Button(ctx);
		btnOAuth.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		btnOAuth.setText(ctx.getString(ResourceIds.StringIds.authorize)); 
		btnOAuth.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		btnOAuth.setGravity(Gravity.CENTER);
		btnOAuth.setClickable(true);
        btnOAuth.setBackgroundResource(ResourceIds.DrawableRes.flat_selector);
        btnOAuth.setTextColor(Color.WHITE);
        btnOAuth.setTypeface(null, Typeface.BOLD);
        btnOAuth.setPadding(dpToPixels(30), 0, dpToPixels(30), 0);
		lnryBtn.addView(btnOAuth);
		
		// Listener
		btnOAuth.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// Nothing happens unless the context is an Activity, since startActivityForResult
				// needs one. The result comes back to that activity under request code 8469.
				if (ctx instanceof Activity) {
					
					// Set up inent
					Intent authActivity = new Intent(ctx, OAuthLoginActivity.class);
					// Get params
					HashMap params = (HashMap) stepDescriptor.get("oauth2");
					// client_id, client_secret, authorize_uri, token_uri and redirect_uri must be
					// present in the "oauth2" map, or the click throws NullPointerException; only
					// scope is optional.
					authActivity.putExtra("client_id", 		params.get("client_id").toString());
					authActivity.putExtra("client_secret", 	params.get("client_secret").toString());
					authActivity.putExtra("authorize_uri", 	params.get("authorize_uri").toString());
					authActivity.putExtra("token_uri", 		params.get("token_uri").toString());
					authActivity.putExtra("redirect_uri", 	params.get("redirect_uri").toString());
					if (params.get("scope")!=null) {
						authActivity.putExtra("scope", 		params.get("scope").toString());
					}
					// When present, secret_in_body must be a Boolean, or this cast throws
					// ClassCastException.
					authActivity.putExtra("secret_in_body", (Boolean) params.get("secret_in_body"));
					
					// Launch activity
	            	((Activity) ctx).startActivityForResult(authActivity, 8469);

				}
			}
		});
	}
	
	/**
	 * Display a button to launch OAuth1 process.
	 */
	public void addButtonOAuth1() {
		
		// Title container
		LinearLayout title = new LinearLayout(ctx);
		title.setOrientation(LinearLayout.HORIZONTAL);
		title.setGravity(Gravity.CENTER);
    	title.setPadding(0, dpToPixels(10), 0, dpToPixels(10));
		parentContainer.addView(title);
		
		// Label
		TextView textName = new TextView(ctx);
		textName.setText(ctx.getString(ResourceIds.StringIds.oauth_instructions)); 
		textName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		textName.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		textName.setGravity(Gravity.CENTER);
		textName.setPadding(0, 0, dpToPixels(10), 0);
		title.addView(textName);
		
		// Button container
		LinearLayout lnryBtn = new LinearLayout(ctx);
		lnryBtn.setOrientation(LinearLayout.HORIZONTAL);
		lnryBtn.setGravity(Gravity.CENTER);
		lnryBtn.setPadding(0, dpToPixels(10), 0, dpToPixels(10));
		parentContainer.addView(lnryBtn);
		
		// Button
		Button btnOAuth = new Button(ctx);
		btnOAuth.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		btnOAuth.setText(ctx.getString(ResourceIds.StringIds.authorize)); 
		btnOAuth.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		btnOAuth.setGravity(Gravity.CENTER);
		btnOAuth.setClickable(true);
        btnOAuth.setBackgroundResource(ResourceIds.DrawableRes.flat_selector);
        btnOAuth.setTextColor(Color.WHITE);
        btnOAuth.setTypeface(null, Typeface.BOLD);
        btnOAuth.setPadding(dpToPixels(30), 0, dpToPixels(30), 0);
		lnryBtn.addView(btnOAuth);
		
		// Listener
		btnOAuth.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// Nothing happens unless the context is an Activity. The result comes back to that
				// activity under request code 8472.
				if (ctx instanceof Activity) {
					
					// Set up inent
					Intent authActivity = new Intent(ctx, OAuth1Activity.class);
					// Get params
					HashMap params = (HashMap) stepDescriptor.get("oauth1");
					// All six keys must be present in the "oauth1" map, or the click throws
					// NullPointerException.
					authActivity.putExtra("client_id", 		params.get("client_id").toString());
					authActivity.putExtra("client_secret", 	params.get("client_secret").toString());
					authActivity.putExtra("authorize_uri", 	params.get("authorize_uri").toString());
					authActivity.putExtra("gettoken_uri", 	params.get("gettoken_uri").toString());
					authActivity.putExtra("accesstoken_uri", params.get("accesstoken_uri").toString());
					authActivity.putExtra("redirect_uri", 	params.get("redirect_uri").toString());
					
					// Launch activity
	            	((Activity) ctx).startActivityForResult(authActivity, 8472);

				}
			}
		});
	}
	
	/**
	 * Display a button to start the configuration wizard again.
	 * @param field The field params.
	 */
	public void addButtonWizard(HashMap field) {
		
		// Title container
		LinearLayout title = new LinearLayout(ctx);
		title.setOrientation(LinearLayout.HORIZONTAL);
		title.setGravity(Gravity.CENTER);
    	title.setPadding(0, dpToPixels(10), 0, dpToPixels(10));
		parentContainer.addView(title);
		
		// Label
		TextView textName = new TextView(ctx);
		textName.setText(ctx.getString(ResourceIds.StringIds.pref_wizard_title)); 
		textName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		textName.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		textName.setGravity(Gravity.CENTER);
		textName.setPadding(0, 0, dpToPixels(10), 0);
		title.addView(textName);
		
		// Button
		Button btnDelete = new Button(ctx);	    
		btnDelete.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		btnDelete.setText(ctx.getString(ResourceIds.StringIds.menu_configuration)); 
		btnDelete.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		btnDelete.setGravity(Gravity.CENTER);
		btnDelete.setClickable(true);
		title.addView(btnDelete);
		
		// Listener
		btnDelete.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
		    	
				// Any failure while starting the wizard is logged, not rethrown, so the click
				// cannot crash the screen.
				try {
					
					// Get class
			    	Class wizardClass = myConn.getWizardClass();
			    	// For a connector without a wizard class the button does nothing.
			    	if (wizardClass==null) {
			    		return;
			    	}
			    	
			    	// Start wizard
			    	Intent mainIntent = new Intent(ctx, wizardClass); 
			    	// The wizard is told which connector to edit through the "connid" and
			    	// "shortname" extras.
			    	mainIntent.putExtra("connid", myConn.getUniqueId());
			    	mainIntent.putExtra("shortname", myConn.getShortName());
		    		ctx.startActivity(mainIntent);
		    		
				} catch(Exception ex) {
					IHUtils.logError(TAG, "Error starting wizard again for " + myConn.getShortName(), ex);
				}		    
		    }
		});
    }
	
	/**
	 * Display a button to delete connector.
	 * @param field The field params.
	 */
	public void addButtonDelete(HashMap field) {
		
		// Title container
		LinearLayout title = new LinearLayout(ctx);
		title.setOrientation(LinearLayout.HORIZONTAL);
		title.setGravity(Gravity.CENTER);
    	title.setPadding(0, dpToPixels(10), 0, dpToPixels(10));
		parentContainer.addView(title);
		
		// Label
		TextView textName = new TextView(ctx);
		// A missing "name" is shown as the text "null : ".
		textName.setText(field.get("name") + " : "); 
		textName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		textName.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		textName.setGravity(Gravity.LEFT);
		textName.setPadding(0, 0, dpToPixels(10), 0);
		title.addView(textName);
		
		// Button
		Button btnDelete = new Button(ctx);
		btnDelete.setText(ResourceIds.StringIds.menu_delete);		    
		btnDelete.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		btnDelete.setText(ctx.getString(ResourceIds.StringIds.menu_delete)); 
		btnDelete.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		btnDelete.setGravity(Gravity.CENTER);
		btnDelete.setClickable(true);
		title.addView(btnDelete);
		
		// Listener
		btnDelete.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
			    
		    	android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(ctx);
		        builder.setTitle(ResourceIds.StringIds.prefs_delsystem_title);
		        builder.setIcon(ResourceIds.DrawableRes.ic_delete_black_48dp);
		        builder.setMessage(ResourceIds.StringIds.msg_confirmredeletesystem)
		        		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			                	@Override
			                	public void onClick(DialogInterface dialog, int which) {
			                		// Deletion runs only after the user confirms; the "no" button
			                		// just closes the dialog.
			                		executeDeleteSystem(myConn.getUniqueId());
			                	}
				           })
		       	       	.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				                @Override
				                public void onClick(DialogInterface dialog, int which) {
				                }
				            });
		       
		        // Show dialog
		        android.support.v7.app.AlertDialog dialog = builder.create();
		        dialog.show();
		    }
		});
    }

	/**
	 * Display a spinner to select between options.
	 * @param field The field params.
	 */
	private void addFieldList(final HashMap field) {
		
		// Title container
		LinearLayout title = new LinearLayout(ctx);
		title.setOrientation(LinearLayout.HORIZONTAL);
		title.setGravity(Gravity.CENTER);
    	title.setPadding(0, dpToPixels(10), 0, dpToPixels(10));
		parentContainer.addView(title);
		
		// Label
		TextView textName = new TextView(ctx);
		textName.setText(field.get("name") + " : ");
		textName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		textName.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		textName.setGravity(Gravity.CENTER);
		title.addView(textName);
		
		// Without a "getValues" function only the label is shown and this field never gets a
		// value.
		if (field.get("getValues") == null) {
			return;
		}
		
		// Spinner content
		HashMap values = executeFunctionJs((String) field.get("getValues"), connParams);
		ArrayList items = (ArrayList) values.get("values"); // List<HashMap<String, Object>>
		if (items == null) {
    		items = new ArrayList<HashMap<String, Object>>();
    	}
    	
    	// Previous value
    	String prevValue = (String) connParams.get(field.get("id"));
    	int initial = -1;
		
		// Names and ids of the options
		String[] contents = new String[items.size()];
		final String[] codes = new String[items.size()];
		for(int i=0; i<items.size(); i++) {
			HashMap item =(HashMap) items.get(i); 
			if (item.get("name")!=null) {
				contents[i] = item.get("name").toString();
			}
	    	// Every item needs an "id"; codes[i] follows position i so the listener can map a
	    	// spinner position back to its id.
	    	codes[i] = item.get("id").toString();
	    	// Previous value
			if (codes[i].equals(prevValue)) {
				initial = i;
			}
		}
		
		// Spinner
		Spinner spr = new Spinner(ctx);
		ArrayAdapter<String> adp = new ArrayAdapter<>(ctx, android.R.layout.simple_spinner_item,
				new ArrayList<>(Arrays.asList(contents)));
		adp.setDropDownViewResource(ResourceIds.LayoutIds.simple_spinner_dropdown_item_bigger);
		spr.setGravity(Gravity.CENTER);
		spr.setClickable(true);
    	spr.setAdapter(adp);
    	if (prevValue!=null) {
    		spr.setSelection(initial);
    	}
    	else {
    		// Select first, by default
    		spr.setSelection(0);
    		// The first option's id is written at once, so the field has a value even if the user
    		// never opens the spinner; with no options nothing is written.
    		if (codes.length > 0) {
    			connParams.put(field.get("id").toString(), codes[0]);
    		}
    	}
    	// Listener
    	spr.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    		@Override
    		public void onItemSelected(AdapterView<?> pParent, View pView, int pPosition, long pId) {
    			// Stores the option's id, not its display name.
    			connParams.put(field.get("id").toString(), codes[pPosition]);
    		}
    		@Override public void onNothingSelected(AdapterView<?> parent) {
    		}
    	});
    	title.addView(spr);
	}
	
	/**
	 * Display a view for a password field.
	 * @param field The field params.
	 */
	private void addFieldPassword(final HashMap field) {
    	
		// Inflate container
    	LayoutInflater lf = (LayoutInflater) ctx.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    	// Inflated with a null root, so layout_* attributes on the XML root are not applied.
    	final LinearLayout lnryView = (LinearLayout) lf.inflate(ResourceIds.LayoutIds.wizard_field_edittext, null);
    	parentContainer.addView(lnryView);
    	
    	// Edit fieldd
    	EditText content = (EditText) lnryView.findViewById(ResourceIds.ViewIds.edittext);
    	// Label for the edit fieldd
    	FloatLabeledEditText label = (FloatLabeledEditText) lnryView.findViewById(ResourceIds.ViewIds.floatlabel);
    	
    	// Default value
    	if (connParams.get(field.get("id"))!=null) {
    		// The text is prefilled before the listener is attached, so prefilling never triggers
    		// a write back.
    		content.setText(connParams.get(field.get("id")).toString());
    	}
    	// Both "placeholder" and "name" are required; a missing one throws NullPointerException.
    	content.setHint(field.get("placeholder").toString());
    	// The password variation needs the text class beside it to take effect.
    	content.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    	label.setHint(field.get("name").toString());
    	
    	// Listener
    	content.addTextChangedListener(new TextWatcher() {
    		@Override
    		public void afterTextChanged(Editable pEditable) {
    			// Every edit is written straight into connParams; clearing the field stores an
    			// empty value rather than removing the key.
    			connParams.put(field.get("id").toString(), pEditable.toString());
    		}
    		@Override public void beforeTextChanged(CharSequence pCharSequence, int pI, int pI2, int pI3) { }
    		@Override public void onTextChanged(CharSequence pCharSequence, int pI, int pI2, int pI3) {}
    	});
    }
	
	/**
	 * Display a switch to enable on / off.
	 * @param field The field params.
	 */
	private void addFieldSwitch(final HashMap field) {
		
		// Title container
		LinearLayout title = new LinearLayout(ctx);
		title.setOrientation(LinearLayout.HORIZONTAL);
		title.setGravity(Gravity.CENTER);
    	title.setPadding(0, dpToPixels(10), 0, dpToPixels(10));
		parentContainer.addView(title);
		
		// Label
		TextView textName = new TextView(ctx);
		textName.setText(field.get("name") + " : "); 
		textName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		textName.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		textName.setGravity(Gravity.LEFT);
		title.addView(textName);
		
		// Switch
		final Switch check = new Switch(ctx);
		
		// Default value
		Object value = connParams.get(field.get("id"));
    	// Checked unless explicitly set to false
    	if (value==null || !value.equals(Boolean.FALSE)) {
    		// Any stored value other than Boolean.FALSE counts as on, including the String
    		// "false".
    		check.setChecked(true);
    	} else {
    		check.setChecked(false);
    	}
		
		// Listener
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			// Attached only after the initial state is set, so a switch that defaults to on leaves
			// its key absent from connParams until the user toggles it.
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				check.setChecked(isChecked);
				// Stores Boolean objects, which is what the Boolean.FALSE test above expects when
				// the value is read back.
				connParams.put((String) field.get("id"), isChecked?Boolean.TRUE:Boolean.FALSE);
			}
		});
		
		// View
		check.setGravity(Gravity.CENTER_HORIZONTAL);
		title.addView(check);
	}
	
	/**
	 * Display a view for an editable text field.
	 * @param field The field params.
	 */
	private void addFieldText(final HashMap field) {
    	
		// Inflate container
    	LayoutInflater lf = (LayoutInflater) ctx.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    	// Inflated with a null root, so layout_* attributes on the XML root are not applied.
    	final LinearLayout lnryView = (LinearLayout) lf.inflate(ResourceIds.LayoutIds.wizard_field_edittext, null);
    	parentContainer.addView(lnryView);
    	
    	// Edit field
    	EditText content = (EditText) lnryView.findViewById(ResourceIds.ViewIds.edittext);
    	// Label for the edit field
    	FloatLabeledEditText label = (FloatLabeledEditText) lnryView.findViewById(ResourceIds.ViewIds.floatlabel);
    	
    	// Default value
    	if (connParams.get(field.get("id"))!=null) {
    		// The text is prefilled before the listener is attached, so prefilling never triggers
    		// a write back.
    		content.setText(connParams.get(field.get("id")).toString());
    	}
    	// Both "placeholder" and "name" are required; a missing one throws NullPointerException.
    	content.setHint(field.get("placeholder").toString());
    	label.setHint(field.get("name").toString());
    	
    	// Listener
    	content.addTextChangedListener(new TextWatcher() {
    		@Override
    		public void afterTextChanged(Editable pEditable) {
    			// Every edit is written straight into connParams; clearing the field stores an
    			// empty value rather than removing the key.
    			connParams.put(field.get("id").toString(), pEditable.toString());
    		}
    		@Override public void beforeTextChanged(CharSequence pCharSequence, int pI, int pI2, int pI3) { }
    		@Override public void onTextChanged(CharSequence pCharSequence, int pI, int pI2, int pI3) { }
    	});
    }
	
	/**
	 * Display the information message.
	 * @param field The field params.
	 */
	private void addInfoMessage(HashMap field) {
    	
		// Information message
		TextView content = new TextView(ctx);
    	// Shows infoMessage as it is when the view is built; later calls to setInfoMessage do not
    	// update it, and a null message gives an empty, padded line.
    	content.setText(infoMessage); 
    	content.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
    	content.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD));
    	content.setGravity(Gravity.CENTER);
    	content.setPadding(0, dpToPixels(15), 0, dpToPixels(15));
    		    	
    	// Add to view
    	parentContainer.addView(content);
    }
	
	/**
	 * Display the description of the step of the wizard.
	 * @param content The message to be displayed.
	 */
	private void addMyDescription(String content) {
		if (content != null) {
			TextView textDescription = new TextView(ctx); 
			textDescription.setText(content); 
			textDescription.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			textDescription.setTypeface(Typeface.create("sans-serif-light", Typeface.ITALIC));
			textDescription.setGravity(Gravity.CENTER);
			textDescription.setPadding(0, dpToPixels(15), 0, dpToPixels(15));
			parentContainer.addView(textDescription);
	    }
    }
	
	/**
	 * Display the subtitle of the step of the wizard.
	 * @param content The message to be displayed.
	 */
	private void addMySubtitle(String content) {
		if (content != null) {
			TextView textTitle = new TextView(ctx);
			textTitle.setText(content); 
			textTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			textTitle.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
			textTitle.setGravity(Gravity.CENTER);
			textTitle.setPadding(0, dpToPixels(15), 0, dpToPixels(15));
			parentContainer.addView(textTitle);
		}
	}
	
	/**
	 * Display the title of the step of the wizard.
	 * @param content The message to be displayed.
	 */
	private void addTitle(String content) {
		if (content != null) {
			TextView textTitle = new TextView(ctx); 
			textTitle.setText(content); 
			textTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 50);
			textTitle.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
			textTitle.setGravity(Gravity.CENTER);
			textTitle.setPadding(0, dpToPixels(15), 0, dpToPixels(15));
			parentContainer.addView(textTitle);
		}
	}
    
    /**
     * Display a progress view and run the step handler.
     */
    private void displayProgress(final HashMap stepMap) {
    	
    	// Get content for the dialog
    	RelativeLayout layout = (RelativeLayout) ((LayoutInflater) ctx.getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
				.inflate(ResourceIds.LayoutIds.wizard_progress, null);
		// The layout may lack a title view; the text is set only when it is found.
		final TextView label = (TextView) layout.findViewById(ResourceIds.ViewIds.title);
    	
     	// Get text
     	String txt = (String) stepMap.get("title");
     	
     	// Change label
     	if (label != null && layout != null) {
     		label.setText(txt);
     	}
     	
     	// Disable navigation buttons
		if (ctx instanceof A_JSConnConfWizardActivity) {
			((A_JSConnConfWizardActivity) ctx).enableNextPrevButtons(false);
		}
     	
     	// Show layout
     	parentContainer.addView(layout);
     	
     	// Launch task
     	IHAsyncTask<Void, Void, HashMap> task = new IHAsyncTask<Void, Void, HashMap>(){

    		// The Rhino context is bound to the current thread, so the enter and exit calls must
    		// run on the same thread as the handler call between them.
    		@Override
    		protected HashMap doInBackground(Void... pArg0) {
    			
    			// Enter the JS context for this thread
    			org.mozilla.javascript.Context.enter();
    			
    			// Run function
    			HashMap payload = executeFunctionJs((String) stepMap.get("handler"), connParams);
    			
    			// Exit the JS context
        		org.mozilla.javascript.Context.exit();
        		
        		return payload;
    		}
    		
    		@Override
            protected void onPostExecute(HashMap payload) {
    			
    			// Check if this is a progress finalizer (means the process has succeeded)
    			if (payload == null || payload.get("status") == null) {
    				// Error
    			    IHUtils.logWarn(TAG, "Warning : wrong return from function call " + (String) stepMap.get("handler"));
    			    // On this path the navigation buttons disabled above are re-enabled.
    			    if (ctx instanceof A_JSConnConfWizardActivity) {
    			    	((A_JSConnConfWizardActivity) ctx).enableNextPrevButtons(true);
    			    }
    			    return;
    			}
    			
    			// We need to know how this ended : payload or error
    			A_JSConnConfWizardActivity act = (A_JSConnConfWizardActivity) ctx;
    			
    			// Any status other than "success" is handled as an error.
    			if (payload.get("status").equals("success")) {
    				// Get the resulting payload
    				infoMessage = (String) payload.get("message");
    				// Inject values
    				if (payload.get("payload") != null) {
    					// Payload keys overwrite connParams entries with the same name.
    					injectHashValues((HashMap) payload.get("payload")); 
    				}
        			// Next wizard step (as we need to do it AFTER injection of keys)
    				if (ctx instanceof A_JSConnConfWizardActivity) {
    					// If advancing throws, the exception is swallowed and the buttons are not
    					// re-enabled.
    					try {
    						A_JSConnConfWizardActivity wizardActivity = (A_JSConnConfWizardActivity) ctx;
    						wizardActivity.next.performClick();
    						wizardActivity.enableNextPrevButtons(true);
    					} catch(Exception ex) {
    						// Ignored
    					}
    				}
    				
    			}
    			else {
    				
    				// Something happened, display error
    				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(ctx);
    		        builder.setTitle(ResourceIds.StringIds.error);
    		        builder.setMessage((String) payload.get("message"));
    		        builder.setIcon(ResourceIds.DrawableRes.wid_alert_on);
    		        builder.setNeutralButton(ResourceIds.StringIds.menu_close, 
    		        		new DialogInterface.OnClickListener() {
    		                    @Override
    		                    public void onClick(DialogInterface dialog, int which) {
    		                    	dialog.dismiss();
    		                    	if (ctx instanceof A_JSConnConfWizardActivity) {
    		                    		A_JSConnConfWizardActivity wizardActivity = (A_JSConnConfWizardActivity) ctx;
    		                    		// Closing the error goes back to the view shown before the
    		                    		// progress step.
    		                    		wizardActivity.flipper.showPrevious();
    		                    	}
    		                    }
    		            });      
    		        // If showing the dialog throws, the buttons stay disabled.
    		        try {
    		        	// Show dialog
    		        	android.support.v7.app.AlertDialog dialog = builder.create();
    		        	dialog.show();
    		        	// Enable navigation buttons
    		    		act.enableNextPrevButtons(true);
    		        } catch(Exception ex) {
    		        	// Ignored
    		        }
    			}
    		}
        };
        // Returns at once; the outcome is handled later in onPostExecute.
        task.launch();
    }
    
	/**
	 * Insert a HashMap of parameters in the main connector's params.
	 * @param pParams A list of parameters to be added.
	 */
	@SuppressWarnings("unchecked")
	public void injectHashValues(HashMap<String, ?> pParams) {
		// Values are inserted as the same objects, existing keys are overwritten, and an empty map
		// changes nothing.
		Set<String> kSet = pParams.keySet();
        for (String key : kSet) {
        	// Get value
        	Object objVal = pParams.get(key);
        	// Inject
        	connParams.put(key, objVal);
        }
	}

}
