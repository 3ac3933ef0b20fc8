package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.content.Context;

/**
 * Whether tracks may be kept for offline use.
 */
final class CachePreferences {
    static final String PREFERENCES = "com.brineno.Mp3.Dangdut.Koplo.Offline.AudioCache";
    /** The user's "keep tracks offline" setting; on unless turned off. */
    static final String KEY_ALLOWED = "allowed";
    /** Room a track needs in the app's storage. */
    static final long MIN_FREE_BYTES = 20L * 1024 * 1024;

    private CachePreferences() {
    }

    /**
     * Allowed while the user's setting is on and the app's storage has room for a track.
     */
    static boolean isAllowed() {
        Context context = AndromoApplication.getAppContext();
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(KEY_ALLOWED, true)
                && context.getFilesDir().getUsableSpace() > MIN_FREE_BYTES;
    }
}
