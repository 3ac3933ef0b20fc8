/*
 * Binds the shared audio playlist screen to its own title, resource arrays, playlist manager and
 * track-info callbacks. AudioPlaylistActivity does the loading, playback and dialogs, and calls
 * these hooks.
 */
package com.brineno.Mp3.Dangdut.Koplo.Offline;

public class Audio197940 extends AudioPlaylistActivity {

    @Override
    String getScreenName() {
        // The screen name also names the playlist file (Audio197940.playlist) and the manager
        // actions this screen sends and listens for.
        return "Audio197940";
    }

    @Override
    int getTitleId() {
        return R.string.Audio197940_activity_title;
    }

    @Override
    int[] getArrayIds() {
        // AudioPlaylistActivity reads these by position: 0 files, 1 titles, 2 descriptions, 3
        // track types.
        return new int[]{R.array.Audio197940_files, R.array.Audio197940_titles, R.array.Audio197940_descriptions,
                R.array.Audio197940_track_types};
    }

    @Override
    Class<?> getManagerClass() {
        return Audio197940_PlaylistManager.class;
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio197940_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio197940_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ShoutcastInfoTask.TrackCallback shoutcastCallback(AudioItem item) {
        return new Audio197940_ShoutcastInfoCallback(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio197940_TrackInfoCallback(this, item);
    }

    @Override
    Runnable noTrackInfo(AudioItem item) {
        return new Audio197940_NoTrackInfo(this, item);
    }

    @Override
    Runnable trackInfoFailed() {
        return new Audio197940_TrackInfoFailed(this);
    }
}
