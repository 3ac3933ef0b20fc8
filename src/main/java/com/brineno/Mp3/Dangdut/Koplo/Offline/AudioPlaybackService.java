/*
 * Sets up AudioService for the audio screens: playlist mode on the music stream, with its command
 * actions under the audio.action. prefix. The playback hooks do nothing here; only track errors
 * are shown, as a long toast.
 */
package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;
import android.widget.Toast;

/**
 * The player of the audio screens: it plays their playlists, each item after the other.
 */
public class AudioPlaybackService extends AudioService {
    /**
     * AudioPlaylistActivity adds a button's tag, or PLAY, to this prefix, so the suffixes returned
     * below must match those tags.
     */
    static final String ACTION_PREFIX = "com.brineno.Mp3.Dangdut.Koplo.Offline.audio.action.";

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binds; the screens drive it with startService intents.
        return null;
    }

    @Override
    int getPlaybackMode() {
        return MODE_PLAYLIST;
    }

    @Override
    int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    @Override
    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    @Override
    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    @Override
    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    @Override
    public String getSkipAction() {
        return ACTION_PREFIX + "SKIP";
    }

    @Override
    public String getRewindAction() {
        return ACTION_PREFIX + "REWIND";
    }

    @Override
    protected void onPlaybackStart() {
    }

    @Override
    protected void onPlaybackResume() {
    }

    @Override
    protected void onPlaybackPause() {
    }

    @Override
    protected void onPlaybackStop() {
    }

    @Override
    protected void onProgressUpdate(String url, long progress) {
    }

    @Override
    protected void onTrackError(String error) {
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }
}
