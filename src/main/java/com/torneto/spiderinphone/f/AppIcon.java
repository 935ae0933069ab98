/*
 * Holds one table icon index plus per-display state; getIconResId looks up the drawable named
 * apps_ plus that index, getting 0 when none exists.
 */
package com.torneto.spiderinphone.f;

import android.content.Context;

public class AppIcon {
    public AppIcon(int iconIndex) {
        this.iconIndex = iconIndex;
    }

    int iconIndex;
    int viewId;
    boolean installed;

    public int getIconResId(final Context ctx) {
        return ctx.getResources().getIdentifier("apps_" + iconIndex, "drawable", ctx.getPackageName());
    }
}
