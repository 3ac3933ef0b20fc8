/*
 * Reads a track's artist, album and year tags with MediaMetadataRetriever into an immutable value.
 * read tries an asset descriptor first, then an http url, then any other uri, and releases the
 * retriever whatever happens.
 */
package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * The tags of a track file.
 */
class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags of an asset, file or http track; a tag the track lacks is "".
     */
    static TrackInfo read(Context context, String url) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A null descriptor sends the url to the other branches; a descriptor that is returned
            // is closed by this try.
            try (AssetFileDescriptor asset = AudioPlayer.openAsset(context, url)) {
                if (asset != null) {
                    retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                } else if (url.startsWith("http")) {
                    retriever.setDataSource(url, new HashMap<String, String>());
                } else {
                    retriever.setDataSource(context, android.net.Uri.parse(url));
                }
            }
            return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
        } finally {
            retriever.release();
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // Absent tags become "" so callers never check for null.
        return value != null ? value : "";
    }
}
