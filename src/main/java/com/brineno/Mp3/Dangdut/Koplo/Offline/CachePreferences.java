package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.content.Context;

/**
 * Whether tracks may be kept for offline use.
 */
final class CachePreferences {
    static final String PREFERENCES = "com.brineno.Mp3.Dangdut.Koplo.Offline.AudioCache";
    /** The user's "keep tracks offline" setting; on unless turned off. */
    static final String KEY_ALLOWED = "allowed";

    private CachePreferences() {
    }

    /**
     * Allowed while the user's setting is on.
     */
    static boolean isAllowed() {
        return AndromoApplication.getAppContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(KEY_ALLOWED, true);
    }
}
