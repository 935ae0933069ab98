/*
 * Covers the trips through LoadingActivity. A tap on the spider notification stops the service,
 * shows the house interstitial and returns to the menu; the interstitial picks an app and sends
 * its broadcasts; a reopen while the spider runs with ads bought skips the ad. Each step takes the
 * next started activity or service from the shadow application and runs it by hand.
 */
package com.torneto.spiderinphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torneto.spiderinphone.e.BillingManager;
import com.torneto.spiderinphone.gdpr.GDPRCheckActivity;
import com.torneto.spiderinphone.houseads.HouseAds_InterstitialActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class LoadingTest extends AppFixture {

    @Test
    public void aTapOnTheNotificationRemovesTheSpiderShowsTheAdAndOffersRemoveAds() throws Exception {
        // Grants the draw-over-apps permission, so onClickStart goes on to start the service.
        ShadowSettings.setCanDrawOverlays(true);
        AppPrefs.setFirstTimeAppRunDone(app);
        MainActivity main = openMainMenu();
        main.onClickStart(null);
        // The service that onClickStart started is run until its overlay is laid out.
        ServiceController<SpiderService> spider = runSpiderService(shadowOf(app).getNextStartedService());
        Notification notification = shadowOf(spider.get()).getLastForegroundNotification();
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // The overlay window is the surface view's parent, and the window manager must hold it.
        View overlay = (View) spider.get().surfaceView.getParent();
        assertTrue(windows.getViews().contains(overlay));

        // Sending the notification's PendingIntent starts LoadingActivity, which is then launched
        // by hand.
        notification.contentIntent.send();
        LoadingActivity loading = launchNext();
        Intent stop = shadowOf(app).getNextStartedService();
        assertTrue(stop.getBooleanExtra("bundle.stop_service", false));
        assertFalse(AppPrefs.isPressedStart(app));
        // The stop request goes to the same service instance as its second command, and idleAll
        // lets its worker handle it.
        spider.withIntent(stop).startCommand(0, 2);
        idleAll();
        assertTrue(shadowOf(spider.get()).isForegroundStopped());
        assertFalse(windows.getViews().contains(overlay));

        HouseAds_InterstitialActivity ad = launchNext();
        // The loading screen waits until the interstitial closes.
        assertFalse(loading.isFinishing());
        // Closing sends message 2, which finishes the loading screen and opens the menu.
        ad.findViewById(R.id.image_closebutton).performClick();
        idle();
        assertTrue(loading.isFinishing());
        MainActivity after = launchNext();
        // No price was saved in this test, so the menu offers remove-ads with the message that has
        // no price.
        assertEquals(app.getString(R.string.removeads_msg_without_prize), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertTrue(after.getIntent().getBooleanExtra("com.just4funmobile.main.SpiderWasRemoved", false));
    }

    @Test
    public void theInterstitialShowsTheNextAppNotInstalledAndOpensItsStorePage() throws Exception {
        PackageInfo installed = new PackageInfo();
        // With this package installed, the first ad shown is backupad_1, and its click opens a
        // different package's store page.
        installed.packageName = "com.torneto.mouseonscreen";
        shadowOf(app.getPackageManager()).installPackage(installed);
        final List<Integer> messages = new ArrayList<>();
        // Records every interstitial message in the order it was sent.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(intent.getIntExtra("msg", -1));
            }
        }, new IntentFilter("Broadcast_interstitial_listener"));

        HouseAds_InterstitialActivity ad = Robolectric.buildActivity(HouseAds_InterstitialActivity.class).setup().get();
        idle();
        ImageView image = ad.findViewById(R.id.iv_backup_ad);
        assertEquals(R.drawable.backupad_1, shadowOf(image.getDrawable()).getCreatedFromResId());
        // the close button stands at the ad's own close mark, not at the corner
        RelativeLayout.LayoutParams close = (RelativeLayout.LayoutParams) ad.findViewById(R.id.image_closebutton).getLayoutParams();
        assertTrue(close.leftMargin > image.getWidth() / 2);

        image.performClick();
        assertEquals("market://details?id=com.torneto.snakeonscreen", shadowOf(app).getNextStartedActivity().getDataString());
        // Back closes the ad, so load, click and close arrive as 0, 1 and 2.
        ad.onBackPressed();
        idle();
        assertEquals(List.of(0, 1, 2), messages);
        assertTrue(ad.isFinishing());

        // A second opening shows backupad_2, so the pick moves on from one opening to the next.
        HouseAds_InterstitialActivity next = Robolectric.buildActivity(HouseAds_InterstitialActivity.class).setup().get();
        image = next.findViewById(R.id.iv_backup_ad);
        assertEquals(R.drawable.backupad_2, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void reopeningWhileTheSpiderRunsRemovesItOnTheWayToTheMenu() throws Exception {
        // A set pressed-start flag makes MainActivity send the user to LoadingActivity at once.
        AppPrefs.setPressedStart(app, true);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(LoadingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // bought ads: no interstitial
        BillingManager.savePurchaseSuccessTime(app, System.currentTimeMillis() - 1000);
        // The saved purchase time makes wereAdsBought true, so the loading screen skips the
        // interstitial; this run starts from the gate, as a reopen would.
        launch(new Intent(app, GDPRCheckActivity.class));
        launchNext();
        // The stop request still goes out even though no ad is shown.
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("bundle.stop_service", false));
        assertFalse(AppPrefs.isPressedStart(app));
        MainActivity main = launchNext();
        assertTrue(main.getIntent().getBooleanExtra("com.just4funmobile.main.SpiderWasRemoved", false));
        // No interstitial or other activity follows the menu.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
