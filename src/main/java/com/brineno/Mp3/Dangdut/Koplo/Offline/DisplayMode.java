package com.brineno.Mp3.Dangdut.Koplo.Offline;

/**
 * When an interstitial's action runs: before the ad, after it is shown, when it is closed, or
 * when it is closed or fails.
 */
public enum DisplayMode {
    RUN_BEFORE_SHOWING,
    RUN_AFTER_SHOWING,
    RUN_ON_CLOSED,
    RUN_ON_CLOSED_OR_FAILED
}
