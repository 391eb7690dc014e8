/*
 * Manages one interstitial ad: it loads the ad at start, shows it at most once per interval and
 * reloads after each close. showIfReady is the caller's trigger and also runs from the load
 * listener. A failed load sets retryPending, and the next showIfReady carries out the retry once
 * the delay has passed. Licensed users never reach the show or retry steps.
 */
package com.galnono.common;

import android.content.Context;
import android.util.Log;

import com.galnono.common.config.LicenseManager;

import java.util.Date;

public class InterstitialAdManager {

    private com.google.android.gms.ads.InterstitialAd interstitial;
    private int intervalMillis;
    private Date lastAdTime;
    private Context context;
    /**
     * Stays true until the first show; the constructor's parameter of the same name goes to
     * initAd, not to this field.
     */
    private boolean autoShowOnLoad = true;
    private boolean retryPending = false;
    
    public InterstitialAdManager( Context context, int intervalMillis, boolean autoShowOnLoad )
    {
    	this.context = context;
    	this.intervalMillis = intervalMillis;

        initAd( autoShowOnLoad );
    }
    
    /**
     * Null means nothing has been shown yet, which counts as elapsed; otherwise compares
     * milliseconds since the last mark.
     */
    private boolean isIntervalElapsed()
    {
    	if( lastAdTime == null )
    		return true;
    	
    	Date now = new Date();
    	int diff = (int)(now.getTime() - lastAdTime.getTime());
    	return ( diff >= intervalMillis );
    }
    
    private void loadAd()
    {
    	com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
    	interstitial.loadAd(adRequest);
    }
    
    public void showIfReady()
    {
    	if( LicenseManager.getInstance().isLicensed() ) return;
    	
    	boolean loaded = interstitial.isLoaded();
    	boolean elapsed = isIntervalElapsed();
    	if( loaded && elapsed )
    	{
    		interstitial.show();
    		// After the first show, later loads no longer show on their own and wait for a
    		// caller's showIfReady.
    		autoShowOnLoad = false;
    		lastAdTime = new Date();
    	}
    	else if( retryPending && elapsed )
    	{
    		retryPending = false;
    		loadAd();
    	}
    }
    
    public void initAd( final boolean autoShow )
    {
    	com.google.android.gms.ads.MobileAds.initialize(context, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
    	
        interstitial = new com.google.android.gms.ads.InterstitialAd(context);
        interstitial.setAdUnitId(context.getResources().getString(ResourceIds.StringIds.ad_unit_id));

        interstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
        	@Override
        	public void onAdLoaded()
        	{
        		retryPending = false;
        		if( autoShow && autoShowOnLoad)
        			showIfReady();
        	}
        	
        	@Override
        	public void onAdFailedToLoad(int errorCode) {
        		Log.e("IHInterstitialAd", "onAdFailedToLoad: errorCode = " + errorCode);
        		// Try again later
        		Date now = new Date();
        		// Backdates the mark so the check passes 30000 ms from now whatever the interval
        		// is: with 60000 ms the mark is now minus 30000.
        		lastAdTime = new Date( now.getTime() - intervalMillis + 15000*2 );
        		retryPending = true;
        	}
        	
        	@Override
        	public void onAdClosed( )
        	{
        		// Preloads the next ad as soon as one is dismissed, so a later showIfReady can
        		// find it loaded.
        		loadAd();
        	}
        });
        
        loadAd();
    }
}
