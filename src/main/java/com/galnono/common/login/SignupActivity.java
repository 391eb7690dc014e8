/*
 * Runs the account-creation screen: it validates the login, email, password with confirmation and
 * the accepted terms, then posts the data to the server in a background task. The task returns
 * null on success or a localized error message, and a message is shown in a dialog. On success a
 * non-cancelable dialog can request an activation mail; either way the user ends up on
 * LoginActivity with the entered email and password filled in. Views are found by id in onCreate,
 * so every id used must exist in the layout.
 */
package com.galnono.common.login;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.type.TypeReference;
import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.config2.HeimaApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SignupActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String LOGTAG = "SignupActivity";
        
    private IHMain ihMain;
	protected EditText loginInput;
	protected EditText emailInput;
	protected EditText passwordInput;
	protected EditText passwordConfirmInput;
	protected EditText licenseInput;
	protected CheckBox gcCheckBox;
    protected Button signupButton;
    protected TextView loginLink;
    protected TextView gcTextView;
    /**
     * Created in attemptSignup and dismissed in the result handler of the register task.
     */
    protected ProgressDialog progressDialog;
    
    /**
     * Modal error dialog whose single OK button only closes it; used for errors reported by the
     * server.
     */
    private void showErrorDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error);
        builder.setIcon(R.drawable.ic_block_black_48dp);
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }   
    
    /**
     * Extras are added only when both values are non-null, and LoginActivity then fills its fields
     * with them; finishing takes signup off the back stack.
     */
    private void openLoginScreen(String email, String password) {
    	Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
    	if (email != null && password != null) {
    		intent.putExtra("email", email);
    		intent.putExtra("password", password);
    	}
    	startActivity(intent);
    	finish();
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GalnoNoApplication app = (GalnoNoApplication) getApplicationContext();
        ihMain = app.getIhMain();
        
        // The layout is set before every findViewById below; otherwise those calls return null.
        setContentView(getLayoutId());
        
        loginInput = (EditText) findViewById(R.id.input_login);
        emailInput = (EditText) findViewById(R.id.input_email);
        passwordInput = (EditText) findViewById(R.id.input_password);
        passwordConfirmInput = (EditText) findViewById(R.id.input_password_2);
        licenseInput = (EditText) findViewById(R.id.input_license);
        gcCheckBox = (CheckBox) findViewById(R.id.checkbox_GC);
        signupButton = (Button) findViewById(R.id.btn_signup);
        loginLink = (TextView) findViewById(R.id.link_login);
        
        
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSignup();
            }
        });

        loginLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finish the registration screen and return to the Login activity
            	openLoginScreen(null, null);
            }
        });
        
        // Init general condition link
        gcTextView = (TextView)findViewById(R.id.text_GC);
        // The terms string holds HTML, and LinkMovementMethod makes its links tappable.
        gcTextView.setText(Html.fromHtml(getResources().getString(R.string.signup_CG)));
        gcTextView.setMovementMethod(LinkMovementMethod.getInstance()); 
        
    }
    
    protected int getLayoutId() {
        return R.layout.activity_signup;
    }
	
	/**
	 * Shows the outcome of the mail request, then always returns to login with the entered
	 * credentials.
	 */
	public void onVerificationEmailResult(Boolean result) {
		if (result) {
			Toast.makeText(getBaseContext(),
					getResources().getString(R.string.signup_uncativated_email_sent_ok),	Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(getBaseContext(),
					getResources().getString(R.string.signup_uncativated_email_sent_error), Toast.LENGTH_LONG).show();
		}
		openLoginScreen(emailInput.getText().toString(), passwordInput.getText().toString());
	}

	/**
	 * Error texts are read on the UI thread so the background task can return them directly as
	 * results. licence is sent as code_id when non-null; from attemptSignup it is never null, so
	 * an empty field sends an empty code_id.
	 */
	public void register(String login, String email, String password, String licence) {
        
		getResources().getString(R.string.signup_login_already_exists);
        final String emailExists = getResources().getString(R.string.signup_email_already_exists);
        final String codeIDInvalid = getResources().getString(R.string.signup_codeID_invalid);
        final String unknownError = getResources().getString(R.string.signup_unknown_error);
        final String codeID = licence;
        String locale = IHUtils.getLocaleCode(getApplicationContext());
        final String login2 = login;
        final String email2 = email;
        final String password2 = password;
        final String locale2 = locale;
         
        new IHAsyncTask<String, Void, String>() {

            // Return protocol: null means the account was registered, and any String is the
            // message to show.
            protected String registerInBackground(String... context) {
                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("email", email2));
                    params.add(new BasicNameValuePair("password", password2));
                    params.add(new BasicNameValuePair("login", login2));
                    params.add(new BasicNameValuePair("locale", locale2));
                    params.add(new BasicNameValuePair("mobile", "true"));
                    if (codeID != null) {
                   	 params.add(new BasicNameValuePair("code_id", codeID));
                    }
                    HeimaApiClient.HeimaResponse resp = HeimaApiClient.register(getApplicationContext(), params);
                    // A null reply means no response at all and is reported as an unknown error.
                    if (resp == null) {
                        // Error
                        IHUtils.logErrorMessage(LOGTAG, "Error signup");
                        return unknownError;
                    } else if (resp.statusCode != 200) {
                    	// Only 403 and 404 bodies are examined: a message starting with
                    	// error.invalidCodeID maps to the code-ID error, and every other non-200
                    	// status maps to unknownError. A body that is not JSON throws and also
                    	// ends as unknownError in the catch.
                    	if (resp.statusCode == 403 || resp.statusCode == 404) { // codeID related error (or wrong URL)
                    		IHUtils.logErrorMessage(LOGTAG, "Erreur " + resp.statusCode);
        					String respData = resp.body;
        					Map<String, Object> myData = IHUtils.createMapper().readValue(respData, new TypeReference<HashMap<String,Object>>() {});
        					if (myData.get("message") != null && ((String) myData.get("message")).startsWith("error.invalidCodeID")) {
        						IHUtils.logErrorMessage(LOGTAG, "Error signup");
        						return codeIDInvalid;
        					}
                    	}
						// Error
						IHUtils.logErrorMessage(LOGTAG, "Error signup");
						return unknownError;
					}
                    
                    // success
                    String jsonData = resp.body;
                    Map<String, Object> myData = IHUtils.createMapper().readValue(jsonData, new TypeReference<HashMap<String,Object>>() {});
                    String token = null;
                    // A 200 reply counts as success only when it carries a token; the token itself
                    // is not kept here.
                    if (myData.get("token") != null) {
                        token = myData.get("token").toString();
                    } 
                    IHUtils.logDebug(LOGTAG, "Token received: " + (token != null));
                    
                    // Returns success
                    if (token != null) {
                    	return null;
                    } else {
                    	IHUtils.logErrorMessage(LOGTAG, "Could not find token in resp " + jsonData);
                    	// A 200 reply without a token but with a message is reported as an email
                    	// that already exists.
                    	if (myData.get("message").toString() != null) {
                    		return emailExists;
                    	} else {
                    		return unknownError;
                    	}
                    }
                } catch (Exception e) {
                    // Any exception, from the network or from JSON parsing, becomes the unknown
                    // error message.
                    IHUtils.logError(LOGTAG, "Error logging in...", e);
                    return unknownError;
                }

            }

            // Runs on the UI thread and dismisses the spinner from attemptSignup before either
            // branch.
            protected void onRegisterResult(String result) {
                progressDialog.dismiss();
                if (result == null) {
                    showUnverifiedDialog();
                } else {
                    showErrorDialog(result);
                    // After the error dialog opens, onSignupFailed re-enables the signup button.
                    onSignupFailed();
                }
            }

            @Override
            protected String doInBackground(String... context) {
                return registerInBackground(context);
            }

            @Override
            protected void onPostExecute(String result) {
                onRegisterResult(result);
                
            }
        }.launch();
        
    }
	
	/**
	 * Entry point for the button: validation failure only toasts, while otherwise the button is
	 * disabled against double submits, the spinner is shown and register is called.
	 */
	public void attemptSignup() {
        IHUtils.logDebug(LOGTAG, "Signup");

        if (!validateFields()) {
        	onSignupFailed();
            return;
        }

        signupButton.setEnabled(false);

        progressDialog = new ProgressDialog(SignupActivity.this, R.style.AppTheme_LoginTheme_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getResources().getString(R.string.signup_loading));
        progressDialog.show();
        
        // The fields are read again after validation; the confirmation was needed only for the
        // check.
        String login = loginInput.getText().toString();
        String email = emailInput.getText().toString();
        String password = passwordInput.getText().toString();
        passwordConfirmInput.getText().toString();
        String license = licenseInput.getText().toString();
        
        register(login, email, password, license);
    }
	
	/**
	 * The email shown and sent comes from the form, not from the server reply.
	 */
	public void showUnverifiedDialog() {
		String email = emailInput.getText().toString();
		UnactivatedAccountDialog.UnactivatedAccountDialogBuilder dialogBuilder = new UnactivatedAccountDialog.UnactivatedAccountDialogBuilder(this);
		final String email2 = email;
		dialogBuilder
				.setTitle(getResources().getString(R.string.signup_uncativated_title))
				.setMessage(getResources().getString(R.string.signup_uncativated_desc)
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
						            		HeimaApiClient.HeimaResponse resp = HeimaApiClient.sendActivationMail(getApplicationContext(), email2);
						            		// Only a non-null reply with status 200 counts as a
						            		// sent mail.
						            		if (resp != null && resp.statusCode == 200) {
						            			IHUtils.logErrorMessage(LOGTAG, "Error logging in");
						            			return true;
						            		}
						            		return false;
						            }
						            
						            protected void onMailResult(Boolean result) {
						            	// Closes the dialog after the request, then toasts and
						            	// redirects to login.
						            	dialog.dismiss();
						               onVerificationEmailResult(result);
						            }
						            
						            @Override
						            protected Boolean doInBackground(String... context) {
						                    return sendMailInBackground(context);
						            }
				
						            @Override
						            protected void onPostExecute(Boolean result) {
						            	onMailResult(result);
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
								// Close also goes to login with the entered credentials filled in,
								// without sending a mail.
								openLoginScreen(emailInput.getText().toString(), passwordInput.getText().toString());
							}
						});
		dialogBuilder.create().show();
	}

	
	/**
	 * Shared failure path for local validation and server errors; re-enables the button that
	 * attemptSignup disabled.
	 */
	public void onSignupFailed() {
        Toast.makeText(getBaseContext(), getResources().getString(R.string.signup_failed), Toast.LENGTH_LONG).show();

        signupButton.setEnabled(true);
    }
	
	/**
	 * All checks run, so every field shows its error at once. Limits are a login of 4 to 20
	 * characters and a password of 8 to 64 equal to its confirmation; a 3-character login gets
	 * signup_login_least. An unchecked terms box only shows a toast, with no field error.
	 */
	public boolean validateFields() {
        boolean valid = true;

        String login = loginInput.getText().toString();
        String email = emailInput.getText().toString();
        String password = passwordInput.getText().toString();
        String passwordConfirm = passwordConfirmInput.getText().toString();

        if (login.isEmpty()) {
        	loginInput.setError(getResources().getString(R.string.login_login_empty));
            valid = false;
        } else if (login.length() < 4) {
        	loginInput.setError(getResources().getString(R.string.signup_login_least));
            valid = false;
        } else if (login.length() > 20) {
        	loginInput.setError(getResources().getString(R.string.signup_login_most));
            valid = false;
        } else {
        	loginInput.setError(null);
        }
        
        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailInput.setError(getResources().getString(R.string.login_email_not_valide));
            valid = false;
        } else {
        	emailInput.setError(null);
        }

        if (password.isEmpty()) {
            passwordInput.setError(getResources().getString(R.string.login_password_empty));
            valid = false;
        } else if (password.length() < 8) {
        	passwordInput.setError(getResources().getString(R.string.signup_password_least));
            valid = false;
        } else if (password.length() > 64) {
        	passwordInput.setError(getResources().getString(R.string.signup_password_most));
            valid = false;
        } else if (!password.equals(passwordConfirm)) {
        	passwordInput.setError(getResources().getString(R.string.signup_not_match_password));
            valid = false;
        } else {
        	passwordInput.setError(null);
        }
        
        if (!gcCheckBox.isChecked()) {
        	Toast.makeText(getBaseContext(), getResources().getString(R.string.GC_unvalidated), Toast.LENGTH_LONG).show();
        	valid = false;
        }

        return valid;
    }
	
	@Override
	public void onBackPressed() {
		// Back moves the task to the background instead of closing the signup screen.
		moveTaskToBack(true);
	}

}
