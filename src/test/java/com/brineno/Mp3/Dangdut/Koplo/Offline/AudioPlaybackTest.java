/*
 * Robolectric tests that drive AudioPlaybackService and SoundboardService by handing action
 * intents straight to onStartCommand and then idling the main looper. In setUp, ShadowMediaPlayer
 * gets a provider that answers any data source with a 5000 ms track and a 10 ms preparation delay.
 * Playback, completion and scheduled errors therefore run on simulated time. A receiver records
 * the EXTRA_STATE of every BROADCAST_STATE_CHANGED in order, so tests compare exact state
 * sequences. The last tests cover InterstitialHelperBase: its static receiver state, reset in
 * tearDown, and the ordering show applies for each DisplayMode, tested through TestHelper.
 */
package com.brineno.Mp3.Dangdut.Koplo.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * States in arrival order, accumulated over the test.
     */
    private final List<String> states = new ArrayList<>();
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
        }
    };
    private static final AudioItem FIRST = new AudioItem("First", "one", "http://127.0.0.1:1/first.mp3", "");
    /**
     * The provider set in setUp answers for any data source, so no server backs these port-1
     * addresses.
     */
    private static final AudioItem SECOND = new AudioItem("Second", "two", "http://127.0.0.1:1/second.mp3", "");

    @Before
    public void setUp() {
        // MediaInfo(5000, 10) gives each track a 5000 ms duration and a 10 ms preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 10));
        app.registerReceiver(stateReceiver, new IntentFilter(AudioService.BROADCAST_STATE_CHANGED), Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        // These statics survive between tests, so each is reset here.
        InterstitialHelperBase.unregisterReceiver(app);
        InterstitialHelperBase.currentItem = null;
        InterstitialHelperBase.waitingForItem = false;
    }

    private static <T extends AudioService> T start(Class<T> type) {
        return Robolectric.buildService(type).create().get();
    }

    private static void send(AudioService service, String action, AudioItem... items) {
        Intent intent = new Intent(action);
        // Items go into EXTRA_ITEMS only when given; actions such as PAUSE or STOP carry no list.
        if (items.length > 0) {
            ArrayList<AudioItem> list = new ArrayList<>();
            for (AudioItem item : items) {
                list.add(item);
            }
            intent.putParcelableArrayListExtra(AudioService.EXTRA_ITEMS, list);
        }
        // Called directly with start id 1 each time, outside the service's normal start path.
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private static void idle() {
        // 100 ms of simulated time is enough to pass the 10 ms preparation.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    private String notificationText() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // Text of the first notification, or null when none is posted.
        return all.isEmpty() ? null : all.get(0).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void playerServiceRunsEachAction() {
        AudioPlaybackService service = start(AudioPlaybackService.class);
        // ACTION_PREFIX plus PLAY, PAUSE, SKIP, REWIND or STOP forms each action.
        String p = AudioPlaybackService.ACTION_PREFIX;

        // Two items are queued; the first goes through Preparing to Playing, and the notification
        // shows its title.
        send(service, p + "PLAY", FIRST, SECOND);
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        assertEquals("First (playing)", notificationText());
        assertTrue(service.player.mediaPlayer.isPlaying());

        send(service, p + "PAUSE");
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        // Resuming from Paused goes straight to Playing, with no Preparing state.
        send(service, p + "PLAY");
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        send(service, p + "PAUSE");
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);

        // Skip moves to SECOND and prepares it anew, adding Preparing and then Playing.
        send(service, p + "SKIP");
        assertEquals(SECOND, service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);

        idle();
        // Seeking to 3000 ms first shows that REWIND moves the position back below 1000 ms.
        service.player.mediaPlayer.seekTo(3000);
        send(service, p + "REWIND");
        assertTrue(service.player.mediaPlayer.getCurrentPosition() < 1000);

        send(service, p + "STOP");
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        // Stopping removes the notification.
        assertNull(notificationText());

        // Eight states in all, one per transition above.
        assertEquals(java.util.Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Paused", "Preparing", "Playing",
                "Stopped"), states);
    }

    @Test
    public void actionsInTheWrongStateAreIgnored() {
        AudioPlaybackService service = start(AudioPlaybackService.class);
        String p = AudioPlaybackService.ACTION_PREFIX;
        // In the Stopped state these four actions change nothing and broadcast no state.
        send(service, p + "PAUSE");
        send(service, p + "SKIP");
        send(service, p + "REWIND");
        send(service, p + "STOP");
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);

        send(service, p + "PLAY", SECOND);
        // SKIP on the last item of a one-item list keeps SECOND and broadcasts nothing.
        send(service, p + "SKIP");
        assertEquals(SECOND, service.getCurrentItem());
        assertEquals(java.util.Arrays.asList("Preparing", "Playing"), states);
    }

    @Test
    public void focusIsAskedOnceAndRefusedFocusPlaysNothing() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        AudioPlaybackService service = start(AudioPlaybackService.class);
        // A refused focus request leaves the service Stopped without even a Preparing state.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        send(service, AudioPlaybackService.ACTION_PREFIX + "PLAY", FIRST);
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        assertTrue(states.isEmpty());

        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        // Granted focus plays FIRST.
        send(service, AudioPlaybackService.ACTION_PREFIX + "PLAY", FIRST);
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        // Focus is already held, so the refusal set for the next request does not stop the switch
        // to SECOND.
        send(service, AudioPlaybackService.ACTION_PREFIX + "PLAY", SECOND);
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        assertEquals(SECOND, service.getCurrentItem());
    }

    @Test
    public void playlistPlaysOnAndStopsAtItsEnd() {
        AudioPlaybackService service = start(AudioPlaybackService.class);
        send(service, AudioPlaybackService.ACTION_PREFIX + "PLAY", FIRST, SECOND);
        // Six seconds pass FIRST's 5000 ms, so completion moves on to SECOND; six more end SECOND,
        // the last item, and playback stops.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        assertEquals(SECOND, service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
    }

    @Test
    public void mediaErrorReachesOnTrackError() {
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(5000, 10);
        // Schedules a media error at 1000 ms with what 1 and extra 0; two seconds of idling reach
        // it.
        broken.scheduleErrorAtOffset(1000, 1, 0);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> broken);
        AudioPlaybackService service = start(AudioPlaybackService.class);
        send(service, AudioPlaybackService.ACTION_PREFIX + "PLAY", FIRST);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        // The error stops playback and shows unable_to_play with the track's title.
        assertEquals(app.getString(R.string.unable_to_play, "First"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackThatCannotBeOpenedStopsPlaybackWithItsMessage() {
        AudioPlaybackService service = start(AudioPlaybackService.class);
        // The second item points at an asset path the player cannot open.
        send(service, AudioPlaybackService.ACTION_PREFIX + "PLAY", FIRST, new AudioItem("Gone", "", "file:///android_asset/tracks/gone.mp3", ""));
        assertEquals("First (playing)", notificationText());
        send(service, AudioPlaybackService.ACTION_PREFIX + "SKIP");
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        assertNull(notificationText());
        // Besides stopping and clearing the notification, the failure gives up audio focus.
        assertEquals(AudioService.FocusState.NoFocus, service.focusState);
        assertEquals(app.getString(R.string.unable_to_play, "Gone"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void soundboardActionsReachTheirMethods() {
        SoundboardService service = start(SoundboardService.class);
        // The soundboard exposes its actions through getters rather than through a prefix.
        send(service, service.getPlayAction(), FIRST);
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        assertEquals("First (playing)", notificationText());

        // play on a playing sound restarts it
        service.player.mediaPlayer.seekTo(3000);
        send(service, service.getPlayAction(), FIRST);
        assertTrue(service.player.mediaPlayer.getCurrentPosition() < 1000);

        send(service, service.getPauseAction());
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        // These two actions have no getter, so their full names are written out.
        send(service, "com.brineno.Mp3.Dangdut.Koplo.Offline.soundboard.action.PLAY_IF_PAUSED");
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        send(service, "com.brineno.Mp3.Dangdut.Koplo.Offline.soundboard.action.PAUSE_IF_PLAYING");
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        send(service, service.getStopAction());
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        // The URL action carries only EXTRA_URL, not an item list, and starts playing that
        // address.
        service.onStartCommand(new Intent("com.brineno.Mp3.Dangdut.Koplo.Offline.soundboard.action.URL")
                .putExtra(AudioService.EXTRA_URL, SECOND.url), 0, 3);
        idle();
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        send(service, service.getRewindAction());
        send(service, service.getSkipAction());
        // Rewind and skip on the single sound leave it as the current item.
        assertEquals(SECOND.url, service.getCurrentItem().url);
        // the single sound stops at its end
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
    }

    @Test
    public void receiverKeepsTheItemPausedWhileWaiting() {
        // Registers the static receiver that watches state broadcasts while an item is awaited.
        InterstitialHelperBase.registerReceiver(app);
        AudioPlaybackService service = start(AudioPlaybackService.class);
        InterstitialHelperBase.waitingForItem = true;
        send(service, AudioPlaybackService.ACTION_PREFIX + "PLAY", FIRST);
        // Playing alone does not capture the item, and the wait stays on.
        assertNull(InterstitialHelperBase.currentItem);
        assertTrue(InterstitialHelperBase.waitingForItem);
        // a state change with no state, or with one that is no PlaybackState, is ignored
        app.sendBroadcast(new Intent(AudioService.BROADCAST_STATE_CHANGED).addCategory(Intent.CATEGORY_DEFAULT));
        app.sendBroadcast(new Intent(AudioService.BROADCAST_STATE_CHANGED).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioService.EXTRA_STATE, "Rewinding"));
        idle();
        assertTrue(InterstitialHelperBase.waitingForItem);

        send(service, AudioPlaybackService.ACTION_PREFIX + "PAUSE");
        // Pausing captures the playing item into currentItem and ends the wait.
        assertEquals(FIRST, InterstitialHelperBase.currentItem);
        assertFalse(InterstitialHelperBase.waitingForItem);
    }

    @Test
    public void showRunsTheActionOnceInTheOrderOfItsMode() {
        for (DisplayMode mode : DisplayMode.values()) {
            for (boolean adShown : new boolean[]{false, true}) {
                List<String> log = new ArrayList<>();
                TestHelper helper = new TestHelper(mode, adShown, log);
                assertEquals(adShown, helper.show(null, () -> log.add("action")));
                // An ad that really shows in RUN_ON_CLOSED or RUN_ON_CLOSED_OR_FAILED delays the
                // action until the ad ends; in every other case the action runs during show.
                boolean waitsForClose = adShown && (mode == DisplayMode.RUN_ON_CLOSED || mode == DisplayMode.RUN_ON_CLOSED_OR_FAILED);
                // RUN_BEFORE_SHOWING logs the action before the ad, and all other modes log it
                // after; displayAd logs "ad" even when the ad is not shown.
                String done = mode == DisplayMode.RUN_BEFORE_SHOWING ? "[action, ad]" : "[ad, action]";
                assertEquals(mode + " shown=" + adShown, waitsForClose ? "[ad]" : done, log.toString());
                helper.onAdFailed();
                // onAdFailed releases the delayed action in RUN_ON_CLOSED_OR_FAILED but not in
                // RUN_ON_CLOSED. Example: RUN_ON_CLOSED with the ad shown logs [ad], still [ad]
                // after the failure, and [ad, action] after the close.
                assertEquals(mode + " failed", mode == DisplayMode.RUN_ON_CLOSED && adShown ? "[ad]" : done, log.toString());
                helper.onAdClosed();
                // Closing always ends with the action logged exactly once, even when a failure
                // already ran it.
                assertEquals(mode + " closed", done, log.toString());
            }
        }
    }

    /** A helper whose ad "shows" when the test says so. */
    private static final class TestHelper extends InterstitialHelperBase {
        /**
         * canLoad always allows loading, while isReady and displayAd both report adShown, and
         * displayAd logs each call to the shared list.
         */
        private final DisplayMode mode;
        private final boolean adShown;
        private final List<String> log;

        TestHelper(DisplayMode mode, boolean adShown, List<String> log) {
            this.mode = mode;
            this.adShown = adShown;
            this.log = log;
        }

        @Override
        protected DisplayMode getDisplayMode() {
            return mode;
        }

        @Override
        protected boolean canLoad(Activity activity) {
            return true;
        }

        @Override
        protected boolean isReady() {
            return adShown;
        }

        @Override
        protected boolean displayAd(Activity activity) {
            log.add("ad");
            return adShown;
        }
    }
}
