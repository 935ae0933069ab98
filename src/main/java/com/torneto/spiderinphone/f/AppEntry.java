/*
 * Holds one row of the more-apps list: icon resource id, title, description and two package names;
 * the final catch-all row has both names null.
 */
package com.torneto.spiderinphone.f;

public class AppEntry {
    public AppEntry(int icon, String title, String description, String pkgName, String altPkgName) {
        this.packageName = pkgName;
        this.altPackageName = altPkgName;
        this.iconResId = icon;
        this.title = title;
        this.description = description;
    }

    public String packageName;
    public String altPackageName;
    public int iconResId;
    public String title;
    public String description;
}
