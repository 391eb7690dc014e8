package com.galnono.common.connectors.oauth2;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.galnono.common.ResourceIds.LayoutIds;
import com.galnono.common.ResourceIds.ViewIds;
import com.dalbevio.android.oauth2.GenericAuthenticationFragment;
import com.dalbevio.android.oauth2.WebApiHelper;

/**
 * Activity hosting a generic OAuth2 authentication fragment configured from the intent extras. 
 */
public class OAuthLoginActivity extends FragmentActivity {
	private static final String TAG = "OAuthLoginActivity";
	
	public String client_id;
	public String client_secret;
	public String auth_uri;
	public String token_uri;
	public String redirect_uri;
	public String scope;
	public Boolean secret_in_body;

  /**
   * Called when the activity is created. 
   *
   * @param savedInstanceState If the activity is being re-initialized after
   *     previously being shut down then this Bundle contains the data it most
   *     recently supplied in onSaveInstanceState(Bundle). Note: Otherwise it is null.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // A missing string extra leaves the field null, and null is passed through to the fragment
    // unchanged.
    super.onCreate(savedInstanceState);
    
    // Load parameters from intent
    this.client_id = this.getIntent().getStringExtra("client_id");
    this.client_secret = this.getIntent().getStringExtra("client_secret");
    this.auth_uri = this.getIntent().getStringExtra("authorize_uri");
    this.token_uri = this.getIntent().getStringExtra("token_uri");
    this.redirect_uri = this.getIntent().getStringExtra("redirect_uri");
    this.scope = this.getIntent().getStringExtra("scope");
    // When the extra is absent, the client secret is not sent in the request body.
    this.secret_in_body = this.getIntent().getBooleanExtra("secret_in_body", false);

    // This reuses the MyFox login layout, which must provide fragment_container.
    setContentView(LayoutIds.myfox_login);
    WebApiHelper.register(getApplicationContext());

    if (savedInstanceState != null) {
      GenericAuthenticationFragment restored = (GenericAuthenticationFragment) getSupportFragmentManager().findFragmentByTag("auth_fragment");
      if (restored != null) {
        restored.setOAuthParams(client_id, client_secret, auth_uri, token_uri, redirect_uri, scope, secret_in_body);
        return;
      }
    }

    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    
    GenericAuthenticationFragment authWebView = new GenericAuthenticationFragment();
    // The parameters must be set before the fragment is added, so it has them when it starts.
    authWebView.setOAuthParams(client_id, client_secret, auth_uri, token_uri, redirect_uri, scope, secret_in_body);
    
    ft.replace(ViewIds.fragment_container, authWebView, "auth_fragment");
    // Back removes the fragment before finishing the activity.
    ft.addToBackStack("auth_fragment");

    ft.commit();
  }
}
