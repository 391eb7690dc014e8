/*
 * Sells a premium upgrade through an in-app billing helper held in billingHelper. onCreate reads
 * the SKUs from the application's IHMain and builds the helper from the app public key. Unless
 * LicenseManager already reports a license, onCreate then runs startSetup, queryInventory and
 * onInventoryLoaded in that order; the last fills the button label and description and then
 * disposes the helper. Pressing the button disposes and rebuilds the helper, runs setup again and
 * launches the purchase flow under RC_REQUEST, and onActivityResult hands results back to the same
 * helper.
 */
package com.galnono.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.a.a.b_2;
import com.google.android.a.a.c_2;
import com.google.android.a.a.d_2;
import com.google.android.a.a.e;
import com.galnono.common.IHUtils;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.config.LicenseManager;

import java.util.ArrayList;
import java.util.List;

public class BuyPremium extends BaseActivity {
    /**
     * Created by initHelper and cleared by disposeHelper; it stays null when IHMain gives no
     * public key.
     */
    private b_2 billingHelper;

    private String testSku = "android.test.purchased";
    /**
     * Replaced in onCreate by m_ihMain.getPremiumSKU(); the inventory lookup and the purchase flow
     * both read this field inside callbacks, so they see the replaced value.
     */
    private String premiumSku = "android.test.purchased";

    private int setupState = 0;

    // Debug tag, for logging
    static final String TAG = "IH_BuyPremiumActivity";

    /**
     * Filled by each initHelper call; when it is null no helper is created.
     */
    String publicKey = null;

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    private Button buyButton = null;
    private TextView descView = null;
    private TextView titleView = null;

    /**
     * Set in onCreate from the GalnoNoApplication context before the first initHelper call, which
     * reads the public key from it.
     */
    private IHMain m_ihMain;

    /**
     * Calls a() on the current helper if there is one and only prints a b_2.a_2 thrown by that
     * call. The field is cleared in either case, so the next initHelper starts from a fresh
     * object.
     */
    private void disposeHelper() {
        if(billingHelper != null)
            try {
                billingHelper.a();
                IHUtils.logDebug(TAG, "mHelper.dispose()");
            } catch (b_2.a_2 e) {
                e.printStackTrace();
            }

        billingHelper = null;
    }

    /**
     * When the key is null only an error is logged, and billingHelper keeps whatever it held
     * before; both callers clear it first, so it stays null.
     */
    public void initHelper() {
        publicKey = m_ihMain.getAppPublicKey();
        if(publicKey == null) {
            // Failed to retrieve base64EncodedPublicKey
            IHUtils.logErrorMessage(TAG, "Error : base64EncodedPublicKey null");
        } else
            billingHelper = new b_2(this, publicKey);
    }

    /**
     * Runs from the queryInventory callback. It reads two values for premiumSku and shows them.
     * The button text is the billing_button string, a space, the first value and then the
     * billing_button_unit string, with no separator before the unit. The helper is disposed
     * afterwards, so a purchase must rebuild it.
     */
    public void onInventoryLoaded(d_2 inventory) {
        String purchased = inventory.a(premiumSku).b();
        IHUtils.logDebug(TAG, "onQueryInventoryFinished: purchased = " + purchased);
        buyButton.setText(getResources().getString(ResourceIds.StringIds.billing_button) + " " + purchased + getResources().getString(ResourceIds.StringIds.billing_button_unit));
        String desc = inventory.a(premiumSku).c();
        descView.setText(desc);

        disposeHelper();
    }

    /**
     * Only when result.b() is true does setup continue to queryInventory; otherwise the result is
     * logged and the views keep their layout text. A helper must already exist.
     */
    public void startSetup() {
        billingHelper.a(new b_2.c_2() {

            public void a(c_2 result) {
                try {

                    if (!result.b())
                        IHUtils.logDebug(TAG, "onIabSetupFinished: Problem setting up In-app Billing: " + result);
                    else {
                        IHUtils.logDebug(TAG, "OK");
                        queryInventory();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Passes true, an empty first list and a second list holding only premiumSku. An error result,
     * where r.c() is true, is only logged; any other result goes on to onInventoryLoaded.
     */
    public void queryInventory() {
        ArrayList<String> skuList = new ArrayList<String> ();
        List<String> subList = new ArrayList<String>();
        subList.add(premiumSku);

        try {
            billingHelper.a(true, skuList, subList, new b_2.d_2() {
                public void a(c_2 r, d_2 i) {

                    if (r.c())
                        IHUtils.logDebug(TAG, "onQueryInventoryFinished: error to get list : " + r);
                    else {
                        onInventoryLoaded(i);
                    }

                }
            });

        } catch (b_2.a_2 e) {
            e.printStackTrace();
        }
    }


    /**
     * Disposes any helper left from the inventory step and builds a new one, so the purchase runs
     * its own setup instead of reusing the earlier helper.
     */
    public void startPurchase() {
        disposeHelper();
        initHelper();
        billingHelper.a(new b_2.c_2() {

            public void a(c_2 result) {
                try {

                    if (!result.b())
                        IHUtils.logDebug(TAG, "onIabSetupFinished: Problem setting up In-app Billing: " + result);
                    else
                        try {

                            // Started from m_ihMain.getCurrentActivity() rather than from this
                            // activity, under RC_REQUEST and with an empty final string argument.
                            billingHelper.a(m_ihMain.getCurrentActivity(), premiumSku, BuyPremium.RC_REQUEST,
                                    new b_2.b_3() {
                                        public void a(c_2 result, e purchase)
                                        {

                                            // On failure the helper is disposed before the error
                                            // toast, and the screen is closed through
                                            // onBackPressed.
                                            if (result.c()) {
                                                // failure...
                                                disposeHelper();
                                                Toast.makeText(BuyPremium.this, getResources().getString(ResourceIds.StringIds.billing_error), Toast.LENGTH_SHORT).show();

                                                BuyPremium.this.onBackPressed();

                                            }
                                            else if ( purchase.b().equals(premiumSku) ) {
                                                // This branch runs only when purchase.b() equals
                                                // premiumSku; any other value leaves the screen open
                                                // with no message, and the helper stays alive.
                                                Toast.makeText(BuyPremium.this, getResources().getString(ResourceIds.StringIds.billing_success), Toast.LENGTH_SHORT).show();

                                                BuyPremium.this.onBackPressed();

                                            }
                                        }
                                    }, "");
                        } catch (b_2.a_2 e) {
                            e.printStackTrace();
                        }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }


    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {

        // Pass on the activity result to the helper for handling
        if (!billingHelper.a(requestCode, resultCode, data)) {
            // not handled, so let the superclass handle it
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IHUtils.logDebug(TAG, "Create BillingActivity");

        setContentView(ResourceIds.LayoutIds.activity_buy_premium);
        Toolbar myToolbar = (Toolbar) findViewById(ResourceIds.ViewIds.my_toolbar);
        setSupportActionBar(myToolbar);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BuyPremium.this.onBackPressed();
            }
        });
        mKioskAllowBack = true;
        m_ihMain = ((GalnoNoApplication)getApplicationContext()).getIhMain();
        setTitle("Premium");

        // It is built before the SKU fields are overwritten below; this order works because the
        // helper reads premiumSku only later, inside callbacks.
        initHelper();

        testSku = m_ihMain.getTestSKU();
        premiumSku = m_ihMain.getPremiumSKU();

        descView = (TextView)findViewById(ResourceIds.ViewIds.desc);
        titleView = (TextView)findViewById(ResourceIds.ViewIds.title);
        buyButton = (Button)findViewById(ResourceIds.ViewIds.button_buy);
        if(buyButton != null)
            buyButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startPurchase();
                }
            });

        PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A licensed user gets the already-subscribed text with the button and title hidden, and
        // billing setup is never started.
        boolean p = LicenseManager.getInstance().isLicensed();
        if (p) {
            descView.setText(getResources().getString(ResourceIds.StringIds.billing_desc_already_sub));
            buyButton.setVisibility(View.GONE);
            titleView.setVisibility(View.GONE);
        } else {
            // Start Google Play
            startSetup();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposal runs whether or not the inventory or failure path has already disposed the
        // helper; disposeHelper accepts a null field.
        disposeHelper();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
