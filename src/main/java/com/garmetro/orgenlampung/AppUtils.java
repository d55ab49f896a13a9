package com.garmetro.orgenlampung;

import android.content.Context;

/**
 * The app's name, used where a share text has nothing else to name.
 */
public final class AppUtils {
    private AppUtils() {
    }

    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * A positive resId is read as a string resource. 0 falls back to the label the package manager
     * loads.
     */
    public static String getAppName(Context context, int resId) {
        if (resId > 0) {
            return context.getString(resId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
