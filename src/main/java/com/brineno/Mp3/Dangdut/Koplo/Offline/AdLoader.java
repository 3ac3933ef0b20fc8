package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: it loads and shows no ads, and leaves the ad layouts empty.
 */
final class AdLoader {
    private AdLoader() {
    }

    static void init() {
    }

    static void loadAd(Activity activity, LinearLayout adLayout, AdConfig.AdPlacement placement) {
    }

    static void showContentAd(Activity activity, LinearLayout adLayout) {
    }

    static void refreshAds() {
    }
}
