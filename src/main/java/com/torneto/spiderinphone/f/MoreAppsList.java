/*
 * Chooses which of a fixed table of other apps to advertise, skipping those already installed
 * under either of two package names, checked through AdHelper. getMoreApps turns the uninstalled
 * apps into AppEntry rows plus one final catch-all row. showApps puts uninstalled icons into a set
 * of image views, starting at an index that rotates every two minutes and is kept in AppPrefs.
 * init must run before showApps, because it stores the view ids and the AdHelper that the click
 * handlers use. countUninstalled refreshes the installed flags in the shared appIcons array, which
 * both builders then read.
 */
package com.torneto.spiderinphone.f;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.torneto.spiderinphone.AppPrefs;
import com.torneto.spiderinphone.R;

import java.util.ArrayList;

/**
 * class to handle the final list of apps to show. Takes into account which apps are already installed.
 */
public class MoreAppsList {

    public static final int DEFAULT_INDEX = 0;

    /**
     * The order here sets both the list order and the rotation order in showApps; each icon index
     * needs a case in the four switch methods below, otherwise its texts and package names are the
     * string "null".
     */
    public static final AppIcon[] appIcons = new AppIcon[]{
            new AppIcon(207), new AppIcon(205),  new AppIcon(0), new AppIcon(3),
            new AppIcon(200),
            new AppIcon(6),
            new AppIcon(1),
            new AppIcon(7),
            new AppIcon(8),
            new AppIcon(9),
            new AppIcon(10),
            new AppIcon(11),
            new AppIcon(12),
            new AppIcon(14),
            new AppIcon(15),
            new AppIcon(16),
            new AppIcon(17)
    };

    /**
     * Set by init and read by showApps; its length is the number of icons shown at once.
     */
    static int[] imageViewIds;
    static AdHelper launcher;
    /**
     * Rebuilt on each showApps call with the icons actually placed in views, in view order.
     */
    static ArrayList<AppIcon> visibleApps;

    public static void init(final Context ctx, final int[] imageIds) {
        imageViewIds = imageIds;
        launcher = AdHelper.getInstance(ctx);
    }

    /**
     * Rewrites the installed flag of every table entry, then returns how many are not installed;
     * the alternate name is checked only when the primary one is absent. Callers must run it
     * before reading installed, since the flags otherwise hold the results of the last call.
     */
    private static int countUninstalled(final Context ctx) {
        int count = 0;
        for (int i = 0; i < appIcons.length; i++) {
            appIcons[i].installed =  AdHelper.isAppInstalled(getPackageName(appIcons[i].iconIndex), ctx);
            if (!appIcons[i].installed) {
                appIcons[i].installed = AdHelper.isAppInstalled(getAltPackageName(appIcons[i].iconIndex), ctx);
            }
            if (!appIcons[i].installed) {
                count++;
            }
        }
        return count;
    }

    /**
     * Creates the entries of the apps that are not installed, followed by one entry for all apps.
     */
    public static AppEntry[] getMoreApps(final Context ctx) {
        // Example: with 17 icons of which 3 are installed, the count is 14 and the array has 15
        // slots; app rows fill slots 0 to 13 in table order and slot 14 gets the catch-all row.
        final int uninstalledCount = countUninstalled(ctx);
        final AppEntry[] list = new AppEntry[uninstalledCount + 1];
        int k = 0;
        for (int i = 0; i < appIcons.length; i++) {
            final AppIcon appIcon = appIcons[i];
            if(!appIcon.installed) {
                list[k] = new AppEntry(ctx.getResources().getIdentifier("apps_" + appIcon.iconIndex, "drawable", ctx.getPackageName()), getTitle(appIcon.iconIndex), getDescription(appIcon.iconIndex), getPackageName(appIcon.iconIndex), getAltPackageName(appIcon.iconIndex));
                k++;
                // Guards the array bound; the uninstalled count limits k to list.length - 1, which
                // leaves the last slot for the row written below.
                if (k > list.length - 1) {
                    break;
                }
            }
        }
        // The null package names set this catch-all row apart from the app rows.
        list[uninstalledCount] = new AppEntry(R.drawable.j4f_logo, ctx.getResources().getString(R.string.moreApps_j4fapps_title), ctx.getResources().getString(R.string.moreApps_j4fapps_desc), null, null);
        return list;
    }

    /**
     * imageViewIds and launcher come from init. Every id must resolve to an ImageView in the
     * activity, because the hiding loop does not check for null.
     */
    public static void showApps(final Activity activity) {
        long time = AppPrefs.getOtherGamesRotationTime(activity);
        // On the first call the current time becomes the rotation start, and the stored index is
        // used as it is.
        if (time == Long.MIN_VALUE) {
            time = System.currentTimeMillis();
            AppPrefs.setOtherGamesRotationTime(activity);
        }
        int index = AppPrefs.getOtherGamesRotationIndex(activity);

        // More than 2 * 60 * 1000 = 120,000 ms since the last rotation moves the start forward by
        // one less than the view count. With 4 views and 17 icons, index 3 becomes 6, while index
        // 15 becomes 18, which is past 16 and resets to 0 rather than wrapping around.
        if (System.currentTimeMillis() - time > 2 * 60 * 1000) {
            index += imageViewIds.length - 1;
            if (index > appIcons.length - 1) {
                index = 0;
            }
            AppPrefs.setOtherGamesRotationIndex(activity, index);
            AppPrefs.setOtherGamesRotationTime(activity);
        }

        // Refreshes the installed flags before icons are chosen.
        countUninstalled(activity);

        visibleApps = new ArrayList<>();
        // first, hide all icons
        for (int i = 0; i < imageViewIds.length; i++) {
            ImageView appImageView = activity.findViewById(imageViewIds[i]);
            appImageView.setVisibility(View.INVISIBLE);
        }
        // Starts at the rotation index and walks the table at most once, wrapping to 0 after the
        // last icon. It fills views in order with uninstalled icons until every view is used; with
        // fewer uninstalled icons than views, the remaining views stay hidden.
        for (int i = 0, k1 = 0; i < appIcons.length && k1 < imageViewIds.length; i++) {
            if (index > appIcons.length - 1) {
                index = 0;
            }
            final AppIcon appIcon = appIcons[index];
            if (!appIcon.installed) {
                ImageView appImageView = activity.findViewById(imageViewIds[k1]);
                if (appImageView != null) {
                    visibleApps.add(appIcon);
                    appImageView.setImageResource(appIcon.getIconResId(activity));
                    appImageView.setVisibility(View.VISIBLE);
                    appImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The static launcher is read when the icon is clicked, so a later
                            // init changes which AdHelper handles the click.
                            launcher.openApp(activity, getPackageName(appIcon.iconIndex), getAltPackageName(appIcon.iconIndex));
                        }
                    });
                    // Records which view shows this icon; icons not shown keep the id from an
                    // earlier call.
                    appIcon.viewId = imageViewIds[k1];
                }
                // k1 advances even when the view is missing, so that slot stays empty instead of
                // taking the next icon.
                k1++;
            }
            index++;
        }
    }

    /**
     * Maps an icon index to its description; an unknown index gives the literal string "null", not
     * a null reference.
     */
    private static final String getDescription(final int i) {
        switch (i) {
            case 3:
                return "Very realistic Ants walks on the screen of your phone.";
            case 200:
                return "A bunny is hopping on the screen of your phone. Realistic animation.";
            case 0:
                return "Realistic effect of mouse on the screen. Scare all of your friends!";
            case 6:
                return "Fire simulator on the screen of your phone.";
            case 7:
                return "Gecko is walking on the screen of your phone.";
            case 8:
                return "Drink a virtual Cola using your mobile phone or a tablet";
            case 9:
                return "Change your voice into voice of child, alien, robot or cyborg.";
            case 10:
                return "Throw animated bugs on the screen of your mate's phone.";
            case 11:
                return "Crawling lizard on the screen of your phone.";
            case 12:
                return "A butterfly is flying on the screen of your phone.";
            case 14:
                return "A green frog walks on the screen of your phone";
            case 15:
                return "Ladybug walking on the screen of your phone - cool effect!";
            case 16:
                return "A snail is crawling on the screen of your phone.";
            case 17:
                return "Flies walking on the screen of your phone or tablet.";
            case 1:
                return "A snake is crawling on the screen of your phone.";
            case 205:
                return "Add a turtle to your phone. It looks like a living one. Realistic animation.";
            case 207:
                return "Add a virtual doggie to your phone.";
            default:
                return "null";
        }
    }

    /**
     * Maps an icon index to its title, with the same "null" string for an unknown index.
     */
    private static final String getTitle(final int i) {
        switch (i) {
            case 3:
                return "Ants on screen funny joke";
            case 200:
                return "Bunny in Phone cute joke";
            case 0:
                return "Mouse on Screen Scary Joke";
            case 6:
                return "Fire Phone Screen effect";
            case 7:
                return "Gecko in Phone scary joke";
            case 8:
                return "Virtual Cola drinking";
            case 9:
                return "Easy Voice Changer";
            case 10:
                return "Bug in Phone funny joke";
            case 11:
                return "Lizard in phone funny joke";
            case 12:
                return "Butterfly in Phone lovely joke";
            case 14:
                return "Frog walking on screen joke";
            case 15:
                return "Ladybug in Phone Funny joke";
            case 16:
                return "Snail in Phone best joke";
            case 17:
                return "Fly in phone funny joke";
            case 1:
                return "Snake On Screen Hissing Joke";
            case 205:
                return "Turtle Walks in Phone joke";
            case 207:
                return "Dog on screen: Woof woof joke";
            default:
                return "null";
        }
    }

    /**
     * Primary package name: checked first for installation and passed first to openApp.
     */
    private static final String getPackageName(final int i) {
        switch (i) {
            case 3:
                return "com.torneto.antsonscreen";
            case 200:
                return "com.just4funmobile.bunnyinphone";
            case 0:
                return "com.torneto.mouseonscreen";
            case 6:
                return "com.torneto.firephonescreen";
            case 7:
                return "com.jut4fun.geckoinphone";
            case 8:
                return "com.torneto.virtualcola";
            case 9:
                return "com.torneto.simplevoicechanger";
            case 10:
                return "com.torneto.buginphone";
            case 11:
                return "com.torneto.lizardinphone";
            case 12:
                return "com.torneto.butterflyinphone";
            case 14:
                return "com.torneto.frogwalkingonscreen";
            case 15:
                return "com.torneto.ladybuginphone";
            case 16:
                return "com.torneto.snailinphone";
            case 17:
                return "com.torneto.flyinphone";
            case 1:
                return "com.torneto.snakeonscreen";
            case 205:
                return "com.just4funmobile.turtlewalksinphone";
            case 207:
                return "com.just4funmobile.dogonscreen";
            default:
                return "null";
        }
    }

    /**
     * Checked when the primary package is not installed; for several indexes it equals the primary
     * name, so the second check repeats the first.
     */
    private static final String getAltPackageName(final int i) {
        switch (i) {
            case 3:
                return "com.torneto.antsonscreen";
            case 200:
                return "com.just4funmobile.bunnyinphone";
            case 0:
                return "com.sam.mouseonscreen";
            case 6:
                return "com.sam.firephonescreen";
            case 7:
                return "com.jut4fun.geckoinphone";
            case 8:
                return "com.sam.virtualcola";
            case 9:
                return "com.sam.simplevoicechanger";
            case 10:
                return "com.sam.buginphone";
            case 11:
                return "com.sam.lizardinphone";
            case 12:
                return "com.torneto.butterflyinphone";
            case 14:
                return "com.torneto.frogwalkingonscreen";
            case 15:
                return "com.torneto.ladybuginphone";
            case 16:
                return "com.torneto.snailinphone";
            case 17:
                return "com.sam.flyinphone";
            case 1:
                return "com.torneto.snakeonscreen";
            case 205:
                return "com.just4funmobile.turtlewalksinphone";
            case 207:
                return "com.just4funmobile.dogonscreen";
            default:
                return "null";
        }
    }

}
