/*
 * Covers remove-ads billing in the main menu: the saved price on the button and in the offer
 * dialog, a purchase that does not go through, an owned item found by a click, consuming it again,
 * and a setup failure that waits for the next resume. Items are made owned through
 * BillingClient.setOwnedForTest, and being bought is read back through
 * BillingManager.wereAdsBought.
 */
package com.torneto.spiderinphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.torneto.spiderinphone.e.BillingManager;
import com.torneto.spiderinphone.gdpr.GDPRCheckActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest extends AppFixture {

    @Before
    public void notFirstRun() {
        // Marks the first run as done, so every test opens the menu as on a later start.
        AppPrefs.setFirstTimeAppRunDone(app);
    }

    private boolean adsShown(MainActivity main) {
        // Ads count as shown only when the house-ad placement and the remove-ads button are both
        // visible.
        return main.findViewById(R.id.houseads_placement).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.button_removeAds).getVisibility() == View.VISIBLE;
    }

    @Test
    public void removeAdsWithItsPriceAndAFlowThatEndsNotBoughtKeepsTheAds() throws Exception {
        BillingManager.savePurchasePrize(app, "1,99 €");
        MainActivity main = openSettings();
        assertTrue(adsShown(main));
        Button removeAds = main.findViewById(R.id.button_removeAds);
        assertEquals("Remove ads (1,99 €)", removeAds.getText().toString());
        // Dialog 5 is the offer, whose message carries the same saved price.
        main.showDialog(5);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.removeads_msg_with_prize, "1,99 €"), ((TextView) offer.findViewById(android.R.id.message)).getText().toString());

        // Accepting the offer and then clicking the button with nothing owned leaves both the ads
        // and the bought flag as they were.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        removeAds.performClick();
        idle();
        assertTrue(adsShown(main));
        assertFalse(BillingManager.wereAdsBought(app));
    }

    @Test
    public void anOwnedItemHidesTheAdsAndIsRemembered() throws Exception {
        // Stores the answer that this is a GDPR country, which makes the settings show the consent
        // button.
        app.getSharedPreferences("shared_gdpr_info.spiderinphone", 0).edit().putBoolean("shared_gdpr_info.isgdprcountry", true).commit();
        MainActivity main = openSettings();
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_consent).getVisibility());
        BillingClient.setOwnedForTest(BillingManager.SKU_REMOVE_ADS);
        // The click finds the item owned and hides all three views at once, before any idle.
        main.findViewById(R.id.button_removeAds).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.houseads_placement).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.button_removeAds).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.button_consent).getVisibility());
        assertTrue(BillingManager.wereAdsBought(app));

        // on the next start the gate does no ad work and the menu shows no ads
        GDPRCheckActivity gate = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // With ads bought the gate finishes inside onCreate; the two launchNext calls follow it
        // through LoadingActivity to the menu.
        assertTrue(gate.isFinishing());
        launchNext();
        main = launchNext();
        assertEquals(View.GONE, main.findViewById(R.id.houseads_placement).getVisibility());
        // The loading cover is not left showing either.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.layout_loading).getVisibility());
    }

    @Test
    public void consumeGivesBackTheOwnedItem() throws Exception {
        BillingClient.setOwnedForTest(BillingManager.SKU_REMOVE_ADS);
        MainActivity main = openSettings();
        assertTrue(BillingManager.wereAdsBought(app));
        // onClickConsume gives the owned item back, so a new client's purchase query then finds
        // nothing.
        main.onClickConsume(null);
        idle();
        assertTrue(BillingClient.newBuilder(app).build().queryPurchases("inapp").getPurchasesList().isEmpty());
    }

    @Test
    public void aSetupFailureHidesRemoveAdsAtOnceOrOnTheNextResume() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity main = controller.get();
        main.onClickSettings(null);
        // While the activity is resumed, the failure hides the button at once.
        main.onBillingSetupFailed();
        assertEquals(View.GONE, main.findViewById(R.id.button_removeAds).getVisibility());

        // Made visible again by hand, so that the later hide can be seen.
        main.findViewById(R.id.button_removeAds).setVisibility(View.VISIBLE);
        controller.pause();
        // While paused, the failure leaves the button as it is; the resume below then hides it.
        main.onBillingSetupFailed();
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_removeAds).getVisibility());
        controller.resume();
        assertEquals(View.GONE, main.findViewById(R.id.button_removeAds).getVisibility());
    }
}
