/*
 * Static helpers for asking the package manager whether another app is installed.
 */
package com.zalnomex.facecall.controller;

import android.content.Context;
import android.content.pm.PackageManager;

public class OSUtils {

    public static final String WHATSAPP_PACKAGE_NAME = "com.whatsapp";

    /**
     * A private constructor, so the class can't be instantiated and is used only through its
     * static members.
     */
    private OSUtils() {
    }

    /**
     * Checks if the specified app is installed
     */
    public static boolean appInstalledOrNot(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean installed = true;
        try {
            // Only the exception matters here: NameNotFoundException sets the result to false,
            // while any other exception is passed on to the caller.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

}
