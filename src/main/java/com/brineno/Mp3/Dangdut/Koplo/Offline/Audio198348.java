/*
 * Plugs this screen's title, resource arrays, playlist manager and callback classes into
 * AudioPlaylistActivity, which drives loading, playback and track info through these overrides.
 */
package com.brineno.Mp3.Dangdut.Koplo.Offline;

public class Audio198348 extends AudioPlaylistActivity {

    @Override
    String getScreenName() {
        // Builds the playlist file name Audio198348.playlist and the manager action and broadcast
        // names, so it must match what the manager uses.
        return "Audio198348";
    }

    @Override
    int getTitleId() {
        return R.string.Audio198348_activity_title;
    }

    @Override
    int[] getArrayIds() {
        // Read by position as files, titles, descriptions and track types.
        return new int[]{R.array.Audio198348_files, R.array.Audio198348_titles, R.array.Audio198348_descriptions,
                R.array.Audio198348_track_types};
    }

    @Override
    Class<?> getManagerClass() {
        return Audio198348_PlaylistManager.class;
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio198348_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio198348_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ShoutcastInfoTask.TrackCallback shoutcastCallback(AudioItem item) {
        return new Audio198348_ShoutcastInfoCallback(this, item);
    }

    @Override
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audio198348_TrackInfoCallback(this, item);
    }

    @Override
    Runnable noTrackInfo(AudioItem item) {
        return new Audio198348_NoTrackInfo(this, item);
    }

    @Override
    Runnable trackInfoFailed() {
        return new Audio198348_TrackInfoFailed(this);
    }
}
