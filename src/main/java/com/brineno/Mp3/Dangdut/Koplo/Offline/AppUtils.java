package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.content.Context;
import android.content.pm.PackageManager;

final class AppUtils {
    private AppUtils() {
    }

    /**
     * The versionName of the app's package, or "" when the package manager does not know it.
     */
    static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
