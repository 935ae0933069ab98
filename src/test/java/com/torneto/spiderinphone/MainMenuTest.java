/*
 * Robolectric tests of the main menu's promotion and sharing features, driven through MainActivity
 * obtained from the AppFixture base class. Each test sets up the fake package manager or the
 * shared preferences first, because the menu reads which packages are installed and the saved
 * rotation time when it opens, as the reopen after each change shows. It then opens the menu and
 * checks the displayed page, the resource ids of icons, or the data URI of the activity a click
 * started. The three private helpers wrap Robolectric shadows: one registers an installed package,
 * one takes the next started activity's URI, and one reads which drawable resource an ImageView
 * was built from.
 */
package com.torneto.spiderinphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ViewAnimator;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest extends AppFixture {

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private String nextOpened() {
        // getNextStartedActivity takes the queued intent off the list, so each call checks a later
        // start; if nothing was started it returns null and getDataString throws.
        return shadowOf(app).getNextStartedActivity().getDataString();
    }

    private int iconOf(MainActivity main, int id) {
        // Only valid for an ImageView whose drawable was loaded from a resource;
        // getCreatedFromResId gives the id Robolectric recorded when it was built.
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void moreAppsListsTheAppsNotInstalledThenTheDeveloper() throws Exception {
        // With these two packages installed the list must hold 16 rows; index 0 is an app page and
        // the last, index 15, opens the developer search instead.
        install("com.torneto.mouseonscreen");
        install("com.sam.lizardinphone");
        MainActivity main = openMainMenu();
        main.onClickMoreApps(null);
        ViewAnimator pages = main.findViewById(R.id.viewAnimator);
        // Child 2 of the animator is the more-apps page; child 0, checked after back, is the menu
        // itself.
        assertEquals(2, pages.getDisplayedChild());
        ListView list = main.findViewById(R.id.listView_topApps);
        assertEquals(16, list.getCount());
        list.performItemClick(null, 0, 0);
        assertEquals("market://details?id=com.just4funmobile.dogonscreen", nextOpened());
        list.performItemClick(null, 15, 15);
        assertEquals("market://search?q=pub:TorneTo", nextOpened());
        // Back here only switches the animator back to child 0.
        main.onBackPressed();
        assertEquals(0, pages.getDisplayedChild());
    }

    @Test
    public void withoutAStoreAppTheStoresWebPageOpens() throws Exception {
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.torneto.snakeonscreen"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        MainActivity main = openMainMenu();
        main.onClickMoreApps(null);
        ((ListView) main.findViewById(R.id.listView_topApps)).performItemClick(null, 6, 6);
        assertEquals(web.getDataString(), nextOpened());
    }

    @Test
    public void fourTopAppsRotateEveryTwoMinutesOpenTheirStorePageAndShake() throws Exception {
        // The slot icons asserted next are those shown with just this package installed.
        install("com.just4funmobile.dogonscreen");
        MainActivity main = openMainMenu();
        assertEquals(R.drawable.apps_205, iconOf(main, R.id.topapps_0));
        assertEquals(R.drawable.apps_200, iconOf(main, R.id.topapps_3));
        main.findViewById(R.id.topapps_1).performClick();
        assertEquals("market://details?id=com.torneto.mouseonscreen", nextOpened());

        SharedPreferences prefs = app.getSharedPreferences("spiderinphone.shared.name", Context.MODE_PRIVATE);
        // Backdating the saved rotation time by 3 * 60 * 1000 = 180000 ms, more than the
        // two-minute period, makes the next menu show the next set, so slot 0 changes from
        // apps_205 to apps_3.
        prefs.edit().putLong("spiderinphone.othergamesrotationtime", System.currentTimeMillis() - 3 * 60 * 1000).commit();
        main = openMainMenu();
        assertEquals(R.drawable.apps_3, iconOf(main, R.id.topapps_0));

        Thread.sleep(5300);
        boolean shaking = false;
        // other tests' menus post their own shakes too: run the tasks one by one
        while (!shaking && !shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            for (int id : new int[]{R.id.topapps_0, R.id.topapps_1, R.id.topapps_2, R.id.topapps_3}) {
                // shaking stays true once any slot has an animation; the loop ends at the first
                // such task or when the queue is empty, and the assert fails in the second case.
                shaking |= main.findViewById(id).getAnimation() != null;
            }
        }
        assertTrue(shaking);
    }

    @Test
    public void shareTwitterAndFacebookOpenTheirPages() throws Exception {
        MainActivity main = openMainMenu();
        main.onClickShare(null);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Only the end of the shared text is checked, not what comes before the store link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.torneto.spiderinphone"));
        main.onClickTwitter(null);
        assertEquals(app.getString(R.string.twitter_www), nextOpened());
        main.onClickFacebook(null);
        assertEquals(app.getString(R.string.facebook_www), nextOpened());
        install("com.facebook.katana");
        main.onClickFacebook(null);
        assertEquals("fb://page/" + app.getString(R.string.facebook_pageID), nextOpened());
    }

    @Test
    public void withoutConsentTheHouseBannerShowsTheNextAppNotInstalled() throws Exception {
        // Storing consentAnswer 1 before the menu opens is the state under test; the menu then
        // hides the loading layout and shows house banner 0.
        app.getSharedPreferences("shared_gdpr_info.spiderinphone", Context.MODE_PRIVATE).edit().putInt("shared_gdpr_info.consentAnswer", 1).commit();
        MainActivity main = openMainMenu();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.layout_loading).getVisibility());
        assertEquals(R.drawable.houseads_banner_0, iconOf(main, R.id.iv_houseads_banner));

        // Installing the snake app moves the banner from image 0 to image 2, and clicking it opens
        // the ants app's page.
        install("com.torneto.snakeonscreen");
        main = openMainMenu();
        assertEquals(R.drawable.houseads_banner_2, iconOf(main, R.id.iv_houseads_banner));
        main.findViewById(R.id.iv_houseads_banner).performClick();
        assertEquals("market://details?id=com.torneto.antsonscreen", nextOpened());
    }
}
