/*
 * Shows an interstitial ad that a subclass provides, and runs a caller's action at a point set by
 * the subclass's DisplayMode: before the ad, after it, when it closes, or when it fails. The
 * action is kept in pendingAction and cleared once run, so show, onAdClosed and onAdFailed between
 * them run it at most once. Static fields and the nested receiver watch a state-changed broadcast.
 * When a paused state arrives while waitingForItem is set, the item it carries is stored in
 * currentItem. registerReceiver and unregisterReceiver keep at most one receiver registered at a
 * time.
 */
package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    private Runnable pendingAction;

    protected abstract DisplayMode getDisplayMode();

    protected abstract boolean canLoad(Activity activity);

    public final boolean show(Activity activity, Runnable actionAfterAd) {
        this.pendingAction = actionAfterAd;

        // With RUN_BEFORE_SHOWING, the action runs and ads are refreshed before the ad is even
        // tried.
        if (getDisplayMode() == DisplayMode.RUN_BEFORE_SHOWING) {
            runPendingAction();
            AdLoader.refreshAds();
        }

        boolean adDisplayed = this.displayAd(activity);

        // If no ad appears, the action runs now in every mode. For example, RUN_ON_CLOSED with a
        // failed display runs it here, since onAdClosed will not come.
        if (!adDisplayed || getDisplayMode() == DisplayMode.RUN_AFTER_SHOWING) {
            runPendingAction();
            AdLoader.refreshAds();
        }

        return adDisplayed;
    }

    static AudioItem currentItem;
    static boolean waitingForItem;
    static Context appContext;
    static boolean showing;
    boolean canShow = true;

    protected abstract boolean isReady();

    protected abstract boolean displayAd(Activity activity);

    private void runPendingAction() {
        if (pendingAction != null) {
            // Cleared after running, so a later call from show, onAdClosed or onAdFailed finds
            // nothing to run.
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected void onBeforeShow(Activity activity) {
    }

    protected final void onAdClosed() {

        // RUN_ON_CLOSED_OR_FAILED runs the action on either close or failure, while RUN_ON_CLOSED
        // waits only for a close.
        if (getDisplayMode() == DisplayMode.RUN_ON_CLOSED || getDisplayMode() == DisplayMode.RUN_ON_CLOSED_OR_FAILED) {
            runPendingAction();
        }
        AdLoader.refreshAds();
    }

    protected final void onAdFailed() {

        if (getDisplayMode() == DisplayMode.RUN_ON_CLOSED_OR_FAILED) {
            runPendingAction();
        }

        AdLoader.refreshAds();
    }

    static void registerReceiver(Context context) {

        // A second registration is skipped while one receiver is held.
        if (receiver == null) {
            IntentFilter iFilter = new IntentFilter("com.brineno.Mp3.Dangdut.Koplo.Offline.broadcast.STATE_CHANGED");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            context.registerReceiver(receiver, iFilter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            receiver = null;
        }
    }

    private static AudioServiceReceiver receiver;

    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null && "com.brineno.Mp3.Dangdut.Koplo.Offline.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String sPlaybackState = intent.getStringExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.STATE");
                AudioService.PlaybackState playbackState;
                try {
                    playbackState = AudioService.PlaybackState.valueOf(sPlaybackState);
                } catch (IllegalArgumentException | NullPointerException e) {
                    // a broadcast with no state, or with one that is not a PlaybackState, is ignored
                    return;
                }

                switch (playbackState) {
                    case Paused:
                        // Only the first paused broadcast after waitingForItem is set updates
                        // currentItem; later ones leave it as it is.
                        if (waitingForItem) {
                            currentItem = intent.getParcelableExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.extra.CURRENT_ITEM");
                            waitingForItem = false;
                        }
                        break;
                    default:
                }
            }
        }
    }
}
