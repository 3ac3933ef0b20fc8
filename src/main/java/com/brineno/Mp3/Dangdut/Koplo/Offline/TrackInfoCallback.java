package com.brineno.Mp3.Dangdut.Koplo.Offline;

/**
 * Gets the tags of a track, on the main thread.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
