/*
 * Holds a launchable app's label, package name and icon. Equality, hashing and sort order use the
 * package name alone, so a bare AppInfo with only that name set matches a fully filled one in
 * lists and sets.
 */
package com.proxy.shadowsocks.core;

import android.graphics.drawable.Drawable;

/** One launchable app; apps are equal and ordered by package name. */
public class AppInfo implements Comparable<AppInfo> {
    private String label;
    private String packageName;
    private Drawable icon;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    @Override
    public int compareTo(AppInfo other) {
        // Throws NullPointerException when either package name is unset.
        return packageName.compareTo(other.packageName);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AppInfo && packageName.equals(((AppInfo) o).packageName);
    }

    @Override
    public int hashCode() {
        return packageName.hashCode();
    }
}
