/*
 * Test screen for an interstitial ad. onCreate sets up the ad and calls loadAd, which requests an
 * ad unless one is loading or loaded, hides the retry button and starts a 3-second countdown. When
 * the countdown ends, the retry button appears; pressing it shows the ad if it is loaded, or else
 * shows a toast and calls loadAd again. Closing an ad also calls loadAd. timerRunning and
 * timeRemaining let onPause stop the countdown and onResume restart it.
 */
package com.galnono.common.activities;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.galnono.common.R;

public class AdsTestActivity extends AppCompatActivity {

    private InterstitialAd interstitialAd;
    private Button retryButton;
    /**
     * Updated on every tick, so onResume continues from the last reported value, which can be up
     * to one 50 ms interval stale.
     */
    private long timeRemaining;
    private CountDownTimer retryTimer;
    /**
     * True from startCountdown until onFinish. Cancelling in onPause does not call onFinish, so
     * the flag stays true for onResume.
     */
    private boolean timerRunning;

    /**
     * Show the ad if it's ready. Otherwise toast and load a new ad.
     */
    private void showAdOrRetry() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            Toast.makeText(
                    this,
                    "Ad did not load",
                    Toast.LENGTH_SHORT)
                    .show();
            loadAd();
        }
    }

    /**
     * Creates a timer that counts down from the given milliseconds and updates
     * the timer text every 50 milliseconds.
     */
    private void createCountdown(long timeInMilliseconds) {
        // Cancelling the previous timer keeps at most one countdown running.
        if (retryTimer != null) {
            retryTimer.cancel();
        }

        final TextView timerText = (TextView) findViewById(R.id.timer);
        retryTimer =
                new CountDownTimer(timeInMilliseconds, 50) {
                    public void onFinish() {
                        timerRunning = false;
                        timerText.setText("done!");
                        retryButton.setVisibility(View.VISIBLE);
                    }

                    public void onTick(long millisUntilFinished) {
                        timeRemaining = millisUntilFinished;
                        // Whole seconds, rounded up: 2999 ms shows 3, and 999 ms shows 1.
                        timerText.setText("seconds remaining: " + ((millisUntilFinished / 1000) + 1));
                    }
                };
    }

    private void loadAd() {
        // Skips a new request while one is loading or an ad is already waiting, but still hides
        // the button and restarts the countdown.
        if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
        retryButton.setVisibility(View.INVISIBLE);
        startCountdown(3000);
    }

    private void startCountdown(long timeInMilliseconds) {
        timerRunning = true;
        timeRemaining = timeInMilliseconds;
        createCountdown(timeInMilliseconds);
        retryTimer.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ads_test);
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.ad_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadAd();
            }
        });

        // Create the button used to show an ad.
        retryButton = (Button) findViewById(R.id.retry_button);

        View.OnClickListener onClickListener =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showAdOrRetry();
                    }
                };
        retryButton.setVisibility(View.INVISIBLE);
        retryButton.setOnClickListener(onClickListener);
        loadAd();
    }

    @Override
    public void onPause() {
        // retryTimer is non-null here because onCreate has already started a countdown through
        // loadAd.
        retryTimer.cancel();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (timerRunning) {
            startCountdown(timeRemaining);
        }
    }

}
