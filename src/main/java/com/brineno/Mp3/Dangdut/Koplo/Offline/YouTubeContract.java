package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.net.Uri;

/**
 * The video list's store: channels (_id, title, link, last_update) and their videos (_id,
 * video_id, title, description, pubdate, thumb, channel_id, last_update).
 */
final class YouTubeContract {
    static final String AUTHORITY = "com.brineno.Mp3.Dangdut.Koplo.Offline.youtube";

    private YouTubeContract() {
    }

    static final class Channels {
        static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");

        private Channels() {
        }
    }

    static final class Videos {
        static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/videos");

        private Videos() {
        }
    }
}
