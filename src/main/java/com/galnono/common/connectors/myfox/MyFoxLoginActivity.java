package com.galnono.common.connectors.myfox;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.galnono.common.ResourceIds.LayoutIds;
import com.galnono.common.ResourceIds.ViewIds;
import com.dalbevio.android.oauth2.AuthenticationFragment;
import com.dalbevio.android.oauth2.WebApiHelper;

/**
 * Activity hosting the MyFox authentication fragment. 
 */
public class MyFoxLoginActivity extends FragmentActivity {
	private static final String TAG = "MyFoxLoginActivity";

  /**
   * Called when the activity is created. 
   *
   * @param savedInstanceState If the activity is being re-initialized after
   *     previously being shut down then this Bundle contains the data it most
   *     recently supplied in onSaveInstanceState(Bundle). Note: Otherwise it is null.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The layout must contain fragment_container, which the transaction below fills.
    setContentView(LayoutIds.myfox_login);
    // The helper is registered before the authentication fragment is created and committed.
    WebApiHelper.register(getApplicationContext());

    if (savedInstanceState != null) return;
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    ft.replace(ViewIds.fragment_container, new AuthenticationFragment(), "auth_fragment");
    // On the back stack, pressing back first removes the fragment before the activity itself
    // closes.
    ft.addToBackStack("auth_fragment");

    ft.commit();
  }
}
