/*
 * Drives the sign-in screen: it checks the email and password fields, posts them to the server
 * from a background task, and on success stores the returned tokens and email in the shared IHMain
 * object before opening the screen chosen in preferences. The server reply also carries license,
 * subscription, code-ID and stripe data, which are written through LicenseManager and IHUtils or
 * cleared when absent. A token already held by IHMain skips the form entirely during onCreate. A
 * non-activated account yields the email as a String result instead, and that opens a dialog
 * offering to resend the activation mail. Tapping the logo 30 times flips the BETA_SERVER
 * preference and restarts the screen.
 */
package com.galnono.common.login;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.gson.Gson;
import com.galnono.common.DetailedHAActivity;
import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.activities.DashboardActivity;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.config.LicenseManager;
import com.galnono.common.config2.HeimaApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Subclasses can swap the layout through getLayoutId, but that layout must still hold every bound
 * id plus text_environment and main_logo, because onCreate uses them without null checks.
 */
public class LoginActivity extends AppCompatActivity {

    private static final String LOGTAG = "LoginActivity";
        
    /**
     * Application-wide state taken from GalnoNoApplication in onCreate; its token is checked at
     * startup, and it receives the token, ISS token and email after a successful login.
     */
    private IHMain ihMain;
    
    /**
     * These five fields are filled by ButterKnife.bind in onCreate through
     * LoginActivity_ViewBinding and are null before that and after unbind.
     */
    @BindView(R.id.input_email) protected  EditText _emailText;
    @BindView(R.id.input_password) protected EditText _passwordText;
    @BindView(R.id.btn_login) protected Button _loginButton;
    @BindView(R.id.link_signup) protected TextView _signupLink;
    @BindView(R.id.link_reset) protected TextView _resetLink;
    /**
     * Created anew by each attemptLogin and dismissed in the result handler of authenticate, which
     * does not create it itself, so authenticate depends on attemptLogin having run first.
     */
    protected ProgressDialog progressDialog;
			
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before binding, otherwise the required views cannot be
        // found and binding throws.
        setContentView(getLayoutId());
        ButterKnife.bind(this);
        // Looked up by hand because it has no binding annotation; updateBetaLabel at the end of
        // onCreate needs it.
        environmentText = (TextView)findViewById(R.id.text_environment);
        
        _loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        _signupLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start the Signup activity
                Intent intent = new Intent(getApplicationContext(), SignupActivity.class);
                // Request code 0 is what onActivityResult matches: when signup returns RESULT_OK,
                // this screen finishes too.
                startActivityForResult(intent, 0);
            }
        });

        _resetLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open the password reset page in the default browser
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://account.smarthub.example/app/profile/forgot?mobile=true")));
            }
        });
        
        // Beta version switch
        ImageView logoLabel = (ImageView) findViewById(R.id.main_logo);
        // Hidden environment switch: every logo tap is counted, and the thirtieth inverts the beta
        // flag.
        logoLabel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The counter is an instance field starting at 0, so it starts over whenever the
				// activity is recreated, including by the restart below.
				tapCount++;
				if (tapCount >= 30) {
					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor editor = sharedPref.edit();
					// Stores the negation of the current value, with a missing key counting as
					// false; absent becomes true, true becomes false, false becomes true.
					editor.putBoolean("BETA_SERVER", !(sharedPref.contains("BETA_SERVER") && sharedPref.getBoolean("BETA_SERVER", false)));
					// commit writes synchronously, so the restarted activity already reads the new
					// value in updateBetaLabel.
					editor.commit();
					tapCount = 0;
					// Finishing and starting the same intent rebuilds the screen, which refreshes
					// the environment label.
					finish();
					startActivity(getIntent());
				}
			}
        	
        });
        
        // Get main object 
        GalnoNoApplication app = (GalnoNoApplication) getApplicationContext();
        // The cast throws ClassCastException unless the application object is a
        // GalnoNoApplication.
        ihMain = app.getIhMain();

        // Check if params are passed
        String email = getIntent().getStringExtra("email");
        // These extras come from SignupActivity.openLoginScreen, which adds both only when both
        // are non-null; each one is applied on its own here.
        String password = getIntent().getStringExtra("password");
        if (email != null) {
        	_emailText.setText(email);
        }
        if (password != null) {
        	_passwordText.setText(password);
        }
        
        // Launch the app from last known credentials
        if (ihMain.getHeimaToken() != null) {
            IHUtils.syncUserInfoWithServer(getApplicationContext());
            openMainScreen();
        }
        
        updateBetaLabel();
    }
    
    /**
     * Logo tap count for the beta switch, reset to 0 after each toggle.
     */
    private int tapCount = 0;
    private TextView environmentText;
    
    /**
     * Reads BETA_SERVER with a default of false, so a missing key hides the label with GONE, which
     * also frees its space in the layout.
     */
    private void updateBetaLabel() {
    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	boolean betaServ = sharedPref.getBoolean("BETA_SERVER", false);
    	if (betaServ) {
    		environmentText.setText("!! Beta Server !!");
    		environmentText.setVisibility(View.VISIBLE);
    	
    	} else {
    		environmentText.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Called when the login reply has no proVersion field, so a pro flag stored for an earlier
     * login does not carry over.
     */
    private void clearProVersionSetting() {

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

		SharedPreferences.Editor editor = sharedPref.edit();

		if (sharedPref.contains("PRO_VERSION_SERVER")) {
			editor.remove("PRO_VERSION_SERVER");
		}
		editor.commit();
  }
    
    /**
     * Called when the login reply has no verifiedIOSSubscriber field, so a stored iOS subscription
     * flag from an earlier login is dropped.
     */
    private void clearIosSubscriptionSetting() {

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

		SharedPreferences.Editor editor = sharedPref.edit();

		if (sharedPref.contains("PRO_VERSION_SUB_OTHER_PLATFORM")) {
			editor.remove("PRO_VERSION_SUB_OTHER_PLATFORM");
		}
		editor.commit();
    }

	/**
	 * Hook that subclasses may override; onCreate calls it before binding views.
	 */
	protected int getLayoutId() {
        return R.layout.activity_login;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 0, the signup launch, is handled; every other result is ignored.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				finish();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back moves the whole task to the background instead of finishing this activity, so the
		// screen stays alive.
		moveTaskToBack(true);
	}
	
	/**
	 * Forwards the server's pro flag to the LicenseManager singleton, with no license number.
	 */
	private void applyProStatus(boolean isProStatus, String licenseNumber) {
		LicenseManager.getInstance().setServerPro(isProStatus, licenseNumber, false);
	}
	
	/**
	 * Records the iOS subscription state and its expiry text exactly as received from the server,
	 * without parsing the date.
	 */
	private void applySubscriptionStatus(boolean isSubscribed, String date) {
		LicenseManager.getInstance().setOtherPlatformSub(isSubscribed, date);
	}
	
	/**
	 * The task's result follows a protocol: Boolean true opens the main screen, false shows the
	 * generic error, and a String (the email) means the account is not activated. The lint
	 * suppression covers the anonymous task, which holds a reference to this activity.
	 */
	@SuppressLint("StaticFieldLeak")
	public void authenticate(String email, String password) {
        // Final copies let the anonymous task capture the arguments.
        final String email2 = email;
        final String password2 = password;
        LicenseManager.getInstance().isLicensed();
         
        new IHAsyncTask<String, Void, Object>() {

            // Runs off the UI thread; its return value reaches onPostExecute, and any exception
            // becomes false.
            protected Object loginInBackground(String... context) {
                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("email", email2));
                    params.add(new BasicNameValuePair("password", password2));
                    params.add(new BasicNameValuePair("mobile", "true"));
                    params.add(new BasicNameValuePair("appAndroidUser", "true"));
                    HeimaApiClient.HeimaResponse resp = HeimaApiClient.login(getApplicationContext(), params);
                    // Anything other than a non-null reply with status 200 is a failure; in that
                    // case the body is not read.
                    if (resp != null && resp.statusCode == 200) {
                        // Success
                        String jsonData = resp.body;
                        // Parses the JSON body into a generic map whose nested objects are maps as
                        // well, which the casts below rely on.
                        Map<String, Object> myData = IHUtils.createMapper().readValue(jsonData, new TypeReference<HashMap<String,Object>>(){});
                        String token = null;
                        String issToken = null;
                        if (myData.get("token") != null) {
                            token = myData.get("token").toString();
                        }
                        if (myData.get("user") != null) {
                            // The ISS token lives at user.local.iss_token; if local or iss_token
                            // is missing this throws NullPointerException, which the catch turns
                            // into a failed login.
                            issToken = ((Map<String, Object>)((Map<String, Object>)myData.get("user")).get("local")).get("iss_token").toString();
                        }
                        IHUtils.logDebug(LOGTAG, "Token received: " + (token != null));
                        // Re-reads user.local; when user itself is missing, the cast chain throws
                        // here, so such a reply also ends as false through the catch.
                        if (((Map<String, Object>)((Map<String, Object>)myData.get("user")).get("local")) != null) {
                        	Map<String, Object> userData = (Map<String, Object>)((Map<String, Object>)myData.get("user")).get("local");
                        	                        	
                        	// Check pro status
                        	if (userData.get("proVersion") != null) {
                        		// Boolean.valueOf yields true only for the text "true" in any
                        		// case; "1" or "yes" give false.
                        		boolean proStatus = Boolean.valueOf(userData.get("proVersion").toString());
                        		applyProStatus(proStatus, null);
                        	} else {
                        		clearProVersionSetting();
                        	}
                        	// Unlike proVersion, a missing isAndroidSubscriber leaves the stored
                        	// subscription untouched.
                        	if (userData.get("isAndroidSubscriber") != null) {
                        		boolean isSubscribed = Boolean.valueOf(userData.get("isAndroidSubscriber").toString());
                        		LicenseManager.getInstance().setSubscription(isSubscribed, null, false);
                        	}
                        	// iOS subscription status
                        	if (userData.get("verifiedIOSSubscriber") !=null) {
                        		// If the map lacks status or expires_date, nothing is applied and
                        		// the earlier iOS setting stays; only a missing
                        		// verifiedIOSSubscriber clears it.
                        		Map<String, Object> verifiictionMap = (Map<String,Object>) userData.get("verifiedIOSSubscriber");
                        		if (verifiictionMap.get("status") != null && verifiictionMap.get("expires_date") != null) {
                              		boolean isSubscribed = Boolean.valueOf(verifiictionMap.get("status").toString());
                              		String expiresDate = verifiictionMap.get("expires_date").toString();
                              		applySubscriptionStatus(isSubscribed, expiresDate);
                            	}
                        	} else {
                        		clearIosSubscriptionSetting();
                        	}
                        		
                        	
                        	// CodeID detection
                        	if (userData.get("codeID") != null && userData.get("codeIDPartner") != null) {
                        		Gson g = new Gson();
                                String codeIdStr = g.toJson((Map<String, Object>)userData.get("codeID"));
                                String partnerCodeIdStr = g.toJson((Map<String, Object>)userData.get("codeIDPartner"));
                                IHUtils.storeCodeIds(getApplicationContext(), IHUtils.encryptValue(codeIdStr), IHUtils.encryptValue(partnerCodeIdStr));
                        	} else {
                        		IHUtils.clearCodeIds(getApplicationContext());
                        	}
                        	                		
                        	// Stripe detection (falls back to the plain JSON if encryption gives nothing)
                        	if (userData.get("stripe") != null) {
                        		Gson g = new Gson();
                                String stripeStr = g.toJson((Map<String, Object>)userData.get("stripe"));
                                String encryptedStripeStr = IHUtils.encryptValue(stripeStr);
                                // Keeps the encrypted text unless encryption returned null or an
                                // empty string; in that case the plain JSON is stored.
                                LicenseManager.getInstance().setStripeData(encryptedStripeStr != null && !encryptedStripeStr.equals("") ? encryptedStripeStr : stripeStr);
                        	} else {
                         		// A missing stripe entry stores an empty JSON object.
                         		LicenseManager.getInstance().setStripeData("{}");
                        	}  
                        	
                        	// Activation
                        	if (userData.get("activated") != null) {
                        		if (!Boolean.valueOf(userData.get("activated").toString())) {
                        			// Not activated, send a confirmation mail
                        			return email2;
                        		}
                        		// Only activated accounts get their last update date stamped.
                        		LicenseManager.getInstance().setLastUpdateDate();
                        	} else {
                        		return false;
                        	}
                        }
                        
                        // Both tokens are required; together with the email they go into IHMain,
                        // whose token the startup check in onCreate reads next time.
                        if (token != null && issToken != null) {                    	
	                        ihMain.setHeimaToken(token);
	                        ihMain.setHeimaISSToken(issToken);
	                        ihMain.setEmail(email2);
	                        return true;
                        } else {
                        	IHUtils.logErrorMessage(LOGTAG, "Could not find tokens in resp " + jsonData);
                        	return false;
                        }
                        
                    } else {
                        // Error
                        IHUtils.logErrorMessage(LOGTAG, "Error logging in");
                        return false;
                    }
                } catch (Exception e) {
                    // Network, parsing and cast errors all become false, so the user sees only the
                    // generic login error.
                    IHUtils.logErrorMessage(LOGTAG, "Error logging in... " + e);
                    return false;
                }

            }

            @Override
            protected Object doInBackground(String... context) {
                // Pure delegation; loginInBackground ignores the String arguments.
                return loginInBackground(context);
            }

            @Override
            protected void onPostExecute(Object loginResult) {
                // Dismissed before branching, so every outcome, the unverified dialog included,
                // removes the spinner.
                progressDialog.dismiss();
                if (loginResult instanceof Boolean) {
                	if (((Boolean)loginResult)) {
                        // Open main screen
                        openMainScreen();
                    } else {
                        // showLoginError re-enables the button. On success the activity finishes
                        // instead, and on the String branch the button stays disabled until the
                        // dialog recreates the screen.
                        showLoginError(null);
                    }
                } else if (loginResult instanceof String) {
                    showUnverifiedDialog((String) loginResult);
                }
                
            }
        }.launch();
	}
	
	/**
	 * Entry point for the button: it validates, disables the button against double submits, shows
	 * the spinner and calls authenticate. When validation fails, no request is sent and the button
	 * stays enabled.
	 */
	public void attemptLogin() {
        Log.d(LOGTAG, "Login");

        if (!validateFields()) {
        	showLoginError(getResources().getString(R.string.login_invalid_fields));
            return;
        }

        _loginButton.setEnabled(false);

        progressDialog = new ProgressDialog(LoginActivity.this, R.style.AppTheme_LoginTheme_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getResources().getString(R.string.login_auth));
        progressDialog.show();

        String email = _emailText.getText().toString();
        String password = _passwordText.getText().toString();
        authenticate(email, password);
    }
	
	/**
	 * Dialog for a non-activated account. Send requests an activation mail in the background and
	 * then reports the result, while Close recreates this screen. It cannot be cancelled, so one
	 * of the two buttons must be used.
	 */
	public void showUnverifiedDialog(String email) {
		UnactivatedAccountDialog.UnactivatedAccountDialogBuilder dialogBuilder = new UnactivatedAccountDialog.UnactivatedAccountDialogBuilder(this);
		final String email2 = email;
		dialogBuilder
				.setTitle(getResources().getString(R.string.signup_uncativated_warning_title))
				.setMessage(getResources().getString(R.string.signup_uncativated_warning_desc)
						+ " " + email + "\n"
						+ Html.fromHtml(getResources().getString(R.string.signup_uncativated_email_not_send)))
				.setCancelable(false)
				.setPositiveButton(getApplicationContext().getResources().getString(
								R.string.signup_uncativated_email_send_button),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									int id) {
								// Action for 'Send email' Button
					            new IHAsyncTask<String, Void, Boolean>() {
						            protected Boolean sendMailInBackground(String... context) {
						            		// Only a non-null reply with status 200 counts as a
						            		// sent mail.
						            		HeimaApiClient.HeimaResponse resp = HeimaApiClient.sendActivationMail(getApplicationContext(), email2);
						            		if (resp != null && resp.statusCode == 200) {
						            			return true;
						            		}
						            		return false;
						            }
						            
						            protected void notifyResult(Boolean result) {
						            	// Dismissed only once the request has finished, so the
						            	// dialog stays up during the network call.
						            	dialog.dismiss();
						            	onSignupEmailResult(result);
						            }
						            
						            @Override
						            protected Boolean doInBackground(String... context) {
						                    return sendMailInBackground(context);
						            }
				
						            @Override
						            protected void onPostExecute(Boolean result) {
						            	notifyResult(result);
						            }
					            }.launch();
							}
						}).setNegativeButton(
						getApplicationContext().getResources().getString(
								R.string.menu_close),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								// Recreating resets the form and makes the login button usable
								// again, since it has been disabled since the attempt.
								recreateScreen();
							}
						});
		dialogBuilder.create().show();
	}
	
	/**
	 * APP_LAUNCHVIEW picks the first screen: "DASH" opens the dashboard, and any other value,
	 * including the default "LIST", opens DetailedHAActivity. Finishing takes the login screen off
	 * the back stack.
	 */
	public void openMainScreen() {
        Intent intent = null;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String launchView = sharedPref.getString("APP_LAUNCHVIEW", "LIST");
        if (launchView.equals("DASH")) {
        	intent = new Intent(this, DashboardActivity.class);
        } else {
        	intent = new Intent(this, DetailedHAActivity.class);
        }
        startActivity(intent);
        finish();
    }
	
	/**
	 * Toasts the outcome, then recreates the screen in both cases so the user can try to log in
	 * again.
	 */
	public void onSignupEmailResult(Boolean result) {
		if (result) {
			Toast.makeText(getBaseContext(),
					getResources().getString(R.string.signup_uncativated_email_sent_ok),	Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(getBaseContext(),
					getResources().getString(R.string.signup_uncativated_email_sent_error), Toast.LENGTH_LONG).show();
		}
		recreateScreen();
	}
	
	/**
	 * With null, only the generic failure text is shown; otherwise the detail follows after " : ".
	 * It also re-enables the button that attemptLogin disabled.
	 */
	public void showLoginError(String loginErrorMsg) {
		String msg = getResources().getString(R.string.login_failed);
		if (loginErrorMsg != null) {
			msg += " : " + loginErrorMsg;
		}
		Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
		_loginButton.setEnabled(true);
	}
	
	public void recreateScreen() {
		LoginActivity.this.recreate();
	}
	
	/**
	 * Checks every field instead of stopping at the first failure, so all errors show at once;
	 * each valid field has its error cleared.
	 */
	public boolean validateFields() {
        boolean valid = true;

        String email = _emailText.getText().toString();
        String password = _passwordText.getText().toString();

        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            _emailText.setError(getResources().getString(R.string.login_email_not_valide));
            valid = false;
        } else {
            _emailText.setError(null);
        }

        // At login the password only has to be non-empty; the length rules apply only at signup.
        if (password.isEmpty()) {
            _passwordText.setError(getResources().getString(R.string.login_password_empty));
            valid = false;
        } else {
            _passwordText.setError(null);
        }

        return valid;
    }
}
