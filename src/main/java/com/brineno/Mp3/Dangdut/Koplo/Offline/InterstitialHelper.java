package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.app.Activity;

/**
 * Stand-in for the ad network's interstitial: it never has an ad to display, so show() runs the
 * caller's action at once.
 */
public class InterstitialHelper extends InterstitialHelperBase {
    static final InterstitialHelper INSTANCE = new InterstitialHelper();

    @Override
    protected DisplayMode getDisplayMode() {
        return DisplayMode.RUN_AFTER_SHOWING;
    }

    @Override
    protected boolean canLoad(Activity activity) {
        return false;
    }

    @Override
    protected boolean isReady() {
        return false;
    }

    @Override
    protected boolean displayAd(Activity activity) {
        return false;
    }
}
