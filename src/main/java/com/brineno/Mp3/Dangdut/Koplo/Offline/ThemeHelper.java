package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.app.Activity;
import android.content.pm.PackageManager;

final class ThemeHelper {
    private ThemeHelper() {
    }

    /**
     * The theme the manifest gives the activity, or the application's theme when it gives none.
     */
    static int resolveThemeId(Activity activity) {
        try {
            int themeId = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
            return themeId != 0 ? themeId : activity.getApplicationInfo().theme;
        } catch (PackageManager.NameNotFoundException e) {
            return activity.getApplicationInfo().theme;
        }
    }
}
