/*
 * An AudioService variant for short sounds, played on the ring stream. Intents sent to
 * onStartCommand are matched against soundboard action strings and passed to the base-class play,
 * pause, skip, stop, rewind and URL methods. The play override restarts a sound that is already
 * playing from position zero before handing it to the base logic. When the player is prepared, the
 * state becomes Playing and the notification is refreshed. The start, resume, pause, stop,
 * progress and error hooks are left empty on purpose, so those base-class events cause nothing
 * extra here.
 */
package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Service that handles soundboard playback.
 */
public class SoundboardService extends AudioService {

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service instance.
        return new ServiceBinder<>(this);
    }


    @Override
    final int getPlaybackMode() {
        return 1;
    }

    @Override
    final int getStreamType() {
        // Sounds use the ring stream, so the ringer volume controls how loud they are.
        return AudioManager.STREAM_RING;
    }

    @Override
    public final String getPlayAction() {
        // Each action string returned by these getters is repeated as a literal in onStartCommand,
        // so the two places must change together.
        return "com.brineno.Mp3.Dangdut.Koplo.Offline.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.brineno.Mp3.Dangdut.Koplo.Offline.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.brineno.Mp3.Dangdut.Koplo.Offline.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.brineno.Mp3.Dangdut.Koplo.Offline.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.brineno.Mp3.Dangdut.Koplo.Offline.soundboard.action.REWIND";
    }

    @Override
    final void requestAudioFocus() {
        // Focus is requested only when it is not already held and a helper exists. focusState
        // becomes Focused only if requestFocus returns true.
        if (focusState != AudioService.FocusState.Focused && focusHelper != null && focusHelper.requestFocus(AudioManager.STREAM_MUSIC))
            focusState = AudioService.FocusState.Focused;
    }

    @Override
    final void play(Intent intent) {
        // restart the sound from the beginning when it is already playing
        if (playbackState == AudioService.PlaybackState.Playing && player != null && player.supports(AudioPlayer.Action.SEEK_TO))
            player.seekTo(0);

        // The base play method does the rest. When seekTo(0) has already run, the same sound
        // replays from its start.
        super.play(intent);
    }

    @Override public void onPrepared(MediaPlayer mp) {
        // Once prepared, the sound counts as Playing. The notification then shows the title
        // followed by the playing label in parentheses.
        setPlaybackState(AudioService.PlaybackState.Playing);
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    /**
     * These empty overrides mean the base-class playback events have no extra effect in this
     * service.
     */
    @Override protected final void onPlaybackStart() {}
    @Override protected final void onPlaybackResume() {}
    @Override protected final void onPlaybackPause() {}
    @Override protected final void onPlaybackStop() {}

    @Override protected final void onProgressUpdate(String url, long progress) {}
    @Override protected final void onTrackError(String error) {}

    /**
     * Executes the specified action.
     *
     * @param intent Calling intent used to start the service.
     * Ignored when null.
     *
     * @see #getPlayAction()
     * @see #getPauseAction()
     * @see #getStopAction()
     * @see #getSkipAction()
     * @see #getRewindAction()
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent skips the dispatch and goes straight to the return.
        if (intent != null) {
            String action = intent.getAction();
            // The URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED actions have no getter and are
            // recognised only here. Any action that matches none of these strings is ignored.
            if ("com.brineno.Mp3.Dangdut.Koplo.Offline.soundboard.action.PLAY".equals(action))
                play(intent);
            else if ("com.brineno.Mp3.Dangdut.Koplo.Offline.soundboard.action.PAUSE".equals(action))
                pausePlayback(true);
            else if ("com.brineno.Mp3.Dangdut.Koplo.Offline.soundboard.action.SKIP".equals(action))
                skip();
            else if ("com.brineno.Mp3.Dangdut.Koplo.Offline.soundboard.action.STOP".equals(action))
                stop();
            else if ("com.brineno.Mp3.Dangdut.Koplo.Offline.soundboard.action.REWIND".equals(action))
                rewind();
            else if ("com.brineno.Mp3.Dangdut.Koplo.Offline.soundboard.action.URL".equals(action))
                playUrl(intent);
            else if ("com.brineno.Mp3.Dangdut.Koplo.Offline.soundboard.action.PAUSE_IF_PLAYING".equals(action))
                pauseIfPlaying();
            else if ("com.brineno.Mp3.Dangdut.Koplo.Offline.soundboard.action.PLAY_IF_PAUSED".equals(action))
                playIfPaused(intent);
        }

        // Specifies that the service should not be recreated after being killed.
        return START_NOT_STICKY;
    }
}
