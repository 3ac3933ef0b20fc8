/*
 * Runs audio playback as a foreground service for subclasses, which supply the action strings,
 * stream type, playback mode and callbacks. onStartCommand sends each action to play, pause, skip,
 * stop or rewind. playCurrent gets audio focus, swaps in a new AudioPlayer and prepares it
 * asynchronously; onPrepared then starts playback, and onCompletion either moves to the next item
 * or stops. The fields items, index, player, playbackState and focusState hold the shared state.
 * Each call to setPlaybackState broadcasts the new state along with the current item.
 */
package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Plays a list of AudioItems in the foreground, with audio focus and a notification, and
 * broadcasts every change of its PlaybackState with the current item.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {
    /**
     * The broadcast action sent by setPlaybackState; EXTRA_STATE carries the enum name and
     * EXTRA_CURRENT_ITEM the item, which may be null.
     */
    static final String BROADCAST_STATE_CHANGED = "com.brineno.Mp3.Dangdut.Koplo.Offline.broadcast.STATE_CHANGED";
    static final String EXTRA_STATE = "com.brineno.Mp3.Dangdut.Koplo.Offline.extra.STATE";
    static final String EXTRA_CURRENT_ITEM = "com.brineno.Mp3.Dangdut.Koplo.Offline.extra.CURRENT_ITEM";
    /** PLAY: the items (ArrayList of AudioItem) and the index of the one to play. */
    static final String EXTRA_ITEMS = "com.brineno.Mp3.Dangdut.Koplo.Offline.extra.ITEMS";
    static final String EXTRA_INDEX = "com.brineno.Mp3.Dangdut.Koplo.Offline.extra.INDEX";
    /** URL: the address to play, and its title. */
    static final String EXTRA_URL = "com.brineno.Mp3.Dangdut.Koplo.Offline.extra.URL";
    static final String EXTRA_TITLE = "com.brineno.Mp3.Dangdut.Koplo.Offline.extra.TITLE";

    /** getPlaybackMode(): a playlist plays on to its next item; a single sound stops. */
    static final int MODE_PLAYLIST = 0;
    /**
     * startForeground and updateNotification use the same id, so notify replaces the foreground
     * notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "playback";

    enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    enum FocusState {
        NoFocus, Focused
    }

    /**
     * In this class, only setPlaybackState assigns this field, so each change is also broadcast.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Focused after a granted request or an AUDIOFOCUS_GAIN callback; any other focus change
     * clears it.
     */
    FocusState focusState = FocusState.NoFocus;
    FocusHelper focusHelper;
    /**
     * Null before the first play and after releasePlayer; methods that use it first check that
     * playback is Playing or Paused.
     */
    AudioPlayer player;

    private ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * May point past the end of items, for example after an empty list; getCurrentItem then
     * returns null.
     */
    private int index;
    /**
     * Read only by buildNotification, so a new text shows only after startForeground or
     * updateNotification.
     */
    private String notificationText = "";

    abstract int getPlaybackMode();

    abstract int getStreamType();

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    protected abstract void onPlaybackStart();

    protected abstract void onPlaybackResume();

    protected abstract void onPlaybackPause();

    protected abstract void onPlaybackStop();

    protected abstract void onProgressUpdate(String url, long progress);

    protected abstract void onTrackError(String error);

    @Override
    public void onCreate() {
        super.onCreate();
        // The service itself is the listener, so focus changes reach onAudioFocusChange.
        focusHelper = new FocusHelper((AudioManager) getSystemService(Context.AUDIO_SERVICE), this);
        // From Android O on, a notification needs a channel; it is created here before any
        // notification is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    /**
     * Runs the action of the intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts the service; a null action equals none of
        // the action strings, so nothing runs.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pausePlayback(true);
        } else if (getSkipAction().equals(action)) {
            skip();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getRewindAction().equals(action)) {
            rewind();
        }
        // The service is not recreated with a null intent after the system kills it.
        return START_NOT_STICKY;
    }

    AudioItem getCurrentItem() {
        return index < items.size() ? items.get(index) : null;
    }

    String getTitle() {
        AudioItem item = getCurrentItem();
        return item != null ? item.title : "";
    }

    void requestAudioFocus() {
        // Skips the request when focus is already held; a denied request leaves focusState at
        // NoFocus.
        if (focusState != FocusState.Focused && focusHelper.requestFocus(getStreamType())) {
            focusState = FocusState.Focused;
        }
    }

    /**
     * Plays the intent's item; the item already playing goes on, a paused one resumes.
     */
    void play(Intent intent) {
        ArrayList<AudioItem> requested = intent.getParcelableArrayListExtra(EXTRA_ITEMS);
        if (requested != null && !requested.isEmpty()) {
            // Clamps the index into the list: with 3 items, 7 becomes 2 and -1 becomes 0.
            int requestedIndex = Math.max(0, Math.min(intent.getIntExtra(EXTRA_INDEX, 0), requested.size() - 1));
            boolean same = requested.get(requestedIndex).equals(getCurrentItem());
            items = requested;
            index = requestedIndex;
            // When the requested item equals the current one, the new list and index are still
            // stored, but playback is not restarted; control falls through to the resume check.
            if (!same) {
                playCurrent();
                return;
            }
        }
        // While Preparing or Playing, a repeated play request does nothing.
        if (playbackState == PlaybackState.Paused) {
            resume();
        } else if (playbackState == PlaybackState.Stopped && getCurrentItem() != null) {
            playCurrent();
        }
    }

    void playUrl(Intent intent) {
        String url = intent.getStringExtra(EXTRA_URL);
        if (url != null) {
            String title = intent.getStringExtra(EXTRA_TITLE);
            items = new ArrayList<>();
            // Uses the URL as the title when the intent gives none.
            items.add(new AudioItem(title != null ? title : url, "", url, ""));
            index = 0;
            playCurrent();
        }
    }

    private void playCurrent() {
        requestAudioFocus();
        // Without focus, no player is made and the state stays as it was.
        if (focusState != FocusState.Focused) {
            return;
        }
        // Releases the previous player first, so only one MediaPlayer holds resources at a time.
        releasePlayer();
        AudioItem item = getCurrentItem();
        try {
            player = new AudioPlayer(this, item.url, getStreamType(), this);
            player.mediaPlayer.setOnCompletionListener(this);
            player.mediaPlayer.setOnErrorListener(this);
            // Preparing is broadcast before prepareAsync; onPrepared moves the state to Playing
            // once the player is ready.
            setPlaybackState(PlaybackState.Preparing);
            setNotificationText(item.title);
            startForeground(NOTIFICATION_ID, buildNotification());
            player.mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure while building or preparing the player is reported, then stop abandons the
            // focus gained above.
            onTrackError(getString(R.string.unable_to_play, getTitle()));
            stop();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
        onPlaybackStart();
    }

    /**
     * @param updateNotification whether the notification shows the pause
     */
    void pausePlayback(boolean updateNotification) {
        // Does nothing unless Playing, which also ensures player is non-null.
        if (playbackState == PlaybackState.Playing) {
            player.mediaPlayer.pause();
            setPlaybackState(PlaybackState.Paused);
            onPlaybackPause();
            if (updateNotification) {
                setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
                updateNotification();
            }
        }
    }

    /**
     * Reached only from Paused, so the paused player still exists; if focus is denied it stays
     * Paused.
     */
    private void resume() {
        requestAudioFocus();
        if (focusState == FocusState.Focused) {
            player.mediaPlayer.start();
            setPlaybackState(PlaybackState.Playing);
            onPlaybackResume();
            setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
            updateNotification();
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pausePlayback(true);
        }
    }

    /**
     * Forwards to play only when Paused; in any other state the intent is ignored.
     */
    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            play(intent);
        }
    }

    /**
     * Plays the next item; on the last one it does nothing.
     */
    void skip() {
        // From index 1 of 3 it plays index 2; at index 2 or when Stopped it does nothing.
        if (playbackState != PlaybackState.Stopped && index + 1 < items.size()) {
            index++;
            playCurrent();
        }
    }

    void rewind() {
        // Seeks to the start only while a player exists and it reports seek support.
        if ((playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)
                && player.supports(AudioPlayer.Action.SEEK_TO)) {
            player.seekTo(0);
        }
    }

    void stop() {
        // The guard makes repeated stops harmless; stopForeground(true) also removes the
        // notification.
        if (playbackState != PlaybackState.Stopped) {
            releasePlayer();
            setPlaybackState(PlaybackState.Stopped);
            onPlaybackStop();
            stopForeground(true);
        }
        // Focus is abandoned even when already Stopped, for example after playCurrent failed
        // before any state change.
        if (focusState == FocusState.Focused) {
            focusHelper.abandonFocus();
            focusState = FocusState.NoFocus;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // In playlist mode with 2 items, finishing index 0 plays index 1; finishing index 1 stops.
        if (getPlaybackMode() == MODE_PLAYLIST && index + 1 < items.size()) {
            index++;
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        onTrackError(getString(R.string.unable_to_play, getTitle()));
        stop();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Any loss, including a transient one, pauses playback; a later gain sets the focus flag
        // but does not resume playback.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            focusState = FocusState.Focused;
        } else {
            focusState = FocusState.NoFocus;
            pauseIfPlaying();
        }
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        Intent changed = new Intent(BROADCAST_STATE_CHANGED);
        changed.addCategory(Intent.CATEGORY_DEFAULT);
        // Restricting the broadcast to this package keeps other apps from receiving it.
        changed.setPackage(getPackageName());
        changed.putExtra(EXTRA_STATE, state.name());
        changed.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        sendBroadcast(changed);
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    void updateNotification() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
    }

    private android.app.Notification buildNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(true)
                .build();
    }

    private void releasePlayer() {
        if (player != null) {
            player.mediaPlayer.release();
            // Nulling the field lets other methods see that no player exists.
            player = null;
        }
    }

    /**
     * Asks the AudioManager for focus on a stream.
     */
    static final class FocusHelper {
        private final AudioManager audioManager;
        private final AudioManager.OnAudioFocusChangeListener listener;

        FocusHelper(AudioManager audioManager, AudioManager.OnAudioFocusChangeListener listener) {
            this.audioManager = audioManager;
            this.listener = listener;
        }

        boolean requestFocus(int streamType) {
            // Asks for permanent focus; focus counts only when the request is granted, and a
            // delayed or failed result counts as denied.
            return audioManager.requestAudioFocus(listener, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandonFocus() {
            audioManager.abandonAudioFocus(listener);
        }
    }
}
