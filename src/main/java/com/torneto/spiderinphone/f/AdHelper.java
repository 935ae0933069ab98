/*
 * Builds and starts view intents for store, developer, social and app pages. Store calls try a
 * market: URI first and, when no installed app handles it, fall back once to the matching web page
 * through openView. openApp launches an installed app under either package name before falling
 * back to its store page. The static helpers also tell whether a package is installed and how
 * large a drawable or the screen is.
 */
package com.torneto.spiderinphone.f;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.mopub.common.MoPub;
import com.torneto.spiderinphone.R;

/**
 * Opens apps, store pages and social pages. Store pages are those of the store StoreInfo names, by
 * an app's first package name; the second one is its name in the Samsung store.
 */
public class AdHelper {
    private static AdHelper instance;

    public static AdHelper getInstance(Context ctx) {
        // Created on first use and shared for the rest of the process.
        if (instance == null) {
            instance = new AdHelper();
        }
        return instance;
    }

    public void openStorePage(Activity activity, String pkg, String samsungPkg) {
        openView(activity, "market://details?id=" + pkg, "https://play.google.com/store/apps/details?id=" + pkg);
    }

    public void openAppPage(Activity activity, String pkg, String altPkg) {
        openStorePage(activity, pkg, altPkg);
    }

    public void openDeveloperPage(Activity activity, String name) {
        openView(activity, "market://search?q=pub:" + name, "https://play.google.com/store/apps/developer?id=" + name);
    }

    /**
     * Starts the app when it is installed under either name, else opens its store page.
     */
    public void openApp(Activity activity, String pkg, String altPkg) {
        PackageManager pm = activity.getPackageManager();
        // getLaunchIntentForPackage returns null for a package that is not installed or has no
        // launcher activity, so the second name gets its own try.
        Intent launch = pm.getLaunchIntentForPackage(pkg);
        if (launch == null) {
            launch = pm.getLaunchIntentForPackage(altPkg);
        }
        if (launch != null) {
            activity.startActivity(launch);
        } else {
            openStorePage(activity, pkg, altPkg);
        }
    }

    public static boolean isAppInstalled(String pkg, Context ctx) {
        return isInstalled(ctx.getPackageManager(), pkg);
    }

    public static int getScreenWidthDp(Context ctx) {
        return ctx.getResources().getConfiguration().screenWidthDp;
    }

    public static void openTwitter(Context ctx) {
        // With no fallback, a link that no app can open is dropped without a message.
        openView(ctx, ctx.getString(R.string.twitter_www), null);
    }

    /**
     * The page in the Facebook app when that is installed, else the page on the web.
     */
    public static Intent getFacebookIntent(PackageManager pm, String url, String pageId) {
        if (isInstalled(pm, "com.facebook.katana")) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + pageId));
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    public static boolean canShowMopubAds(Context ctx) {
        return MoPub.isSdkInitialized();
    }

    public static Rect getDrawableBounds(Context ctx, int resId) {
        // The intrinsic sizes are -1 for drawables without a natural size, such as a plain color,
        // and so is the resulting Rect.
        Drawable drawable = ctx.getResources().getDrawable(resId);
        return new Rect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    private static boolean isInstalled(PackageManager pm, String pkg) {
        try {
            // getPackageInfo throws NameNotFoundException for a missing package, and that is the
            // only signal used.
            pm.getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the uri, or the fallback uri when no app takes the first one.
     */
    private static void openView(Context ctx, String uri, String fallbackUri) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an activity, as
            // openTwitter may pass.
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            if (fallbackUri != null) {
                // The retry passes null as its fallback, so there is at most one retry, and a
                // second failure does nothing.
                openView(ctx, fallbackUri, null);
            }
        }
    }
}
