package com.brinorex.library;

import android.graphics.drawable.Drawable;

/**
 * One installed app as the lists show it: its name, icon and package.
 */
public class AppInfo {
    private final String appname;
    private final Drawable icon;
    private final String packageName;

    public AppInfo(String appname, Drawable icon, String packageName) {
        this.appname = appname;
        this.icon = icon;
        this.packageName = packageName;
    }

    public String getAppname() {
        return appname;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getPackageName() {
        return packageName;
    }
}
