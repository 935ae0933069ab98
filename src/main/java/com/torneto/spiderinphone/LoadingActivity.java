/*
 * Routes to MainActivity, taking the spider away first when it is out. Without it out, the menu
 * opens at once. With it out, SpiderService gets a stop request and the pressed-start flag is
 * cleared; the menu then opens directly when ads were bought, or else once the house interstitial
 * broadcasts that it has closed.
 */
package com.torneto.spiderinphone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torneto.spiderinphone.e.BillingManager;
import com.torneto.spiderinphone.houseads.HouseAds_InterstitialActivity;

/**
 * Loading screen on the way to the main menu. When the spider is out, it has SpiderService remove
 * it and, unless ads were bought, shows the house-ad interstitial until that is closed.
 */
public class LoadingActivity extends Activity {
    private BroadcastReceiver interstitialReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gdprcheck);
        // The spider counts as out when the caller says so in the extra or the pressed-start flag
        // is still set.
        boolean spiderIsOut = getIntent().getBooleanExtra("com.just4funmobile.loading.removeSpider", false) || AppPrefs.isPressedStart(this);
        if (!spiderIsOut) {
            openMainMenu(false);
            return;
        }
        Intent stopSpider = new Intent(this, SpiderService.class);
        stopSpider.putExtra("bundle.stop_service", true);
        // Sent as a start command carrying the stop extra; the service then leaves the foreground
        // and takes its overlay down, as LoadingTest checks.
        startService(stopSpider);
        // Otherwise MainActivity would send the user straight back here.
        AppPrefs.setPressedStart(this, false);
        if (BillingManager.wereAdsBought(this)) {
            openMainMenu(true);
            return;
        }
        // Messages other than 2, and an intent without msg, which reads as -1, are ignored.
        interstitialReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // msg: 0 loaded, 1 clicked, 2 closed
                if (intent.getIntExtra("msg", -1) == 2) {
                    openMainMenu(true);
                }
            }
        };
        // Registered before the interstitial starts, so its close message cannot arrive before
        // anyone listens.
        LocalBroadcastManager.getInstance(this).registerReceiver(interstitialReceiver, new IntentFilter("Broadcast_interstitial_listener"));
        startActivity(new Intent(this, HouseAds_InterstitialActivity.class));
    }

    @Override
    protected void onDestroy() {
        // The receiver is null on the paths that return early, which never registered one.
        if (interstitialReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(interstitialReceiver);
        }
        super.onDestroy();
    }

    private void openMainMenu(boolean spiderWasRemoved) {
        Intent main = new Intent(this, MainActivity.class);
        // True only after a stop request went out, which tells MainActivity that the spider was
        // taken away.
        main.putExtra("com.just4funmobile.main.SpiderWasRemoved", spiderWasRemoved);
        startActivity(main);
        // finish() keeps this screen off the back stack.
        finish();
    }
}
