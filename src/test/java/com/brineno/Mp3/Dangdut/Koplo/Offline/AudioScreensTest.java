/*
 * Robolectric tests that drive the two audio playlist screens end to end. They check that each
 * screen fills and saves its list, that a bundled track plays and the panel pauses and stops it,
 * and that track info comes from tags, from a stream's current song, or from the playlist's own
 * words. Each test opens a screen through open, which builds the activity and then calls
 * StartScreen.runServices; it then polls with waitFor, because lists, states and dialogs arrive
 * later. The managers keep the current playlist in static state, so tearDown clears both and stops
 * any HTTP server a test started. Saved playlists sit in the app's files directory as the screen's
 * simple class name plus ".playlist".
 */
package com.brineno.Mp3.Dangdut.Koplo.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by the tests that start a local HTTP server; tearDown stops it with no delay, and
     * stays null in the other tests.
     */
    private HttpServer server;

    @org.junit.Before
    public void setUp() {
        // Runs before each test, ahead of any screen being built in open.
        StartScreen.prepareServices();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        // The current playlist is static on each manager, so it would leak into the next test's
        // screen; clearing both makes every test start with no playlist in memory.
        Audio197940_PlaylistManager.setCurrentPlaylist(null);
        Audio198348_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Looks the list view up anew on each call, so it works for any screen passed in.
     */
    private static ListView list(AudioPlaylistActivity screen) {
        return (ListView) screen.findViewById(R.id.list);
    }

    private static <T extends AudioPlaylistActivity> T open(Class<T> type) {
        // setup() takes the activity through create, start and resume before the services run, so
        // whatever the screen started while being created is there for runServices to process.
        T screen = Robolectric.buildActivity(type).setup().get();
        StartScreen.runServices();
        return screen;
    }

    /** Long-taps a track and picks one of the actions offered. */
    private static void longTap(AudioPlaylistActivity screen, int position, int action) {
        // Calls the long-click listener directly with a null view and the position reused as the
        // id, then clicks that index in the latest alert dialog; these tests pass 0, the entry
        // that shows track info.
        list(screen).getOnItemLongClickListener().onItemLongClick(list(screen), null, position, position);
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
    }

    /** A saved playlist whose stream is on the test's own stand-in server. */
    private void savePlaylist(String screen, String streamUrl) throws Exception {
        // Position 0 is the stream typed "shoutcast" and position 1 a bundled asset typed
        // "untagged"; the track-info tests long-tap position 0. The file name screen + ".playlist"
        // is the one each screen loads from.
        Playlist playlist = new Playlist(screen, "Saved");
        playlist.items.add(new AudioItem("Radio", "live", streamUrl, "shoutcast"));
        playlist.items.add(new AudioItem("Plain", "no tags", "file:///android_asset/tracks/kendang_jaipong.mp3", "untagged"));
        new Playlist.PlaylistFileHandler(playlist).save(app, screen + ".playlist");
    }

    private static void waitFor(Runnable check) {
        StartScreen.waitFor(check);
    }

    @Test
    public void eachScreenExpandsAndSavesFirstThenLoadsItsSavedPlaylist() {
        // Both screen classes go through the same steps in one test; each names its resource
        // arrays by its simple class name, for example "Audio197940_titles".
        for (Class<? extends AudioPlaylistActivity> type : java.util.Arrays.asList(Audio197940.class, Audio198348.class)) {
            AudioPlaylistActivity first = open(type);
            String name = type.getSimpleName();
            int titles = app.getResources().getIdentifier(name + "_titles", "array", app.getPackageName());
            // The first run expands the list from resources into three items, and the first item's
            // text must equal the first entry of the titles array.
            waitFor(() -> assertEquals(3, list(first).getCount()));
            assertEquals(app.getResources().getStringArray(titles)[0], list(first).getItemAtPosition(0).toString());
            // Saving follows expansion, so the file can appear after the list is already full.
            waitFor(() -> assertTrue(new File(app.getFilesDir(), name + ".playlist").exists()));

            // the next run loads the fresh saved file and expands nothing
            new File(app.getFilesDir(), name + ".playlist").setLastModified(0);
            // Without clearing, the second screen could reuse the first one's playlist from memory
            // and never read the file.
            Audio197940_PlaylistManager.setCurrentPlaylist(null);
            Audio198348_PlaylistManager.setCurrentPlaylist(null);
            AudioPlaylistActivity second = open(type);
            waitFor(() -> assertEquals(3, list(second).getCount()));
            // The two managers expose the same status under different method names, readStatus and
            // getStatus.
            assertEquals(PlaylistStatus.FRESH, type == Audio197940.class ? Audio197940_PlaylistManager.readStatus(second)
                    : Audio198348_PlaylistManager.getStatus(second));
        }
    }

    @Test
    public void aTappedBundledTrackPlaysAndThePanelPausesPlaysAndStopsIt() {
        // Every data source reports a 30000 ms duration and a 100 ms preparation delay, so
        // playback can start without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 100));
        final List<String> states = new ArrayList<>();
        // Records each state-change broadcast's EXTRA_STATE in arrival order; the checks below
        // read only the last one.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }, new IntentFilter(AudioService.BROADCAST_STATE_CHANGED), Context.RECEIVER_NOT_EXPORTED);
        Audio197940 screen = open(Audio197940.class);
        // Position 1 is the bundled "Kendang Jaipong" track, as the now-playing text then shows.
        list(screen).performItemClick(null, 1, 1);
        waitFor(() -> assertEquals("Playing", states.get(states.size() - 1)));
        assertEquals("Kendang Jaipong", ((TextView) screen.findViewById(R.id.now_playing)).getText().toString());

        Button playPause = (Button) screen.findViewById(R.id.play_pause);
        // The same button toggles between pause and play; while paused its label becomes the play
        // string.
        playPause.performClick();
        waitFor(() -> assertEquals("Paused", states.get(states.size() - 1)));
        assertEquals(app.getString(R.string.play), playPause.getText().toString());
        playPause.performClick();
        waitFor(() -> assertEquals("Playing", states.get(states.size() - 1)));
        screen.findViewById(R.id.stop).performClick();
        // Stop hides the whole now-playing panel, and the last state sent is "Stopped".
        waitFor(() -> assertEquals(View.GONE, screen.findViewById(R.id.now_playing_panel).getVisibility()));
        assertEquals("Stopped", states.get(states.size() - 1));
    }

    @Test
    public void theScreensReceiverTakesTheAppsBroadcastsWithTheirCategory() {
        Audio197940 screen = open(Audio197940.class);
        // IntentFilter.match fails when the intent carries a category the filter lacks, so adding
        // CATEGORY_DEFAULT checks that the screen's filter declares that category as well as the
        // action.
        Intent changed = new Intent(AudioService.BROADCAST_STATE_CHANGED).addCategory(Intent.CATEGORY_DEFAULT);
        int matching = 0;
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
            // Only receivers whose class is declared inside AudioPlaylistActivity are counted,
            // which leaves out receivers registered by the services or by other tests.
            if (registered.broadcastReceiver.getClass().getEnclosingClass() == AudioPlaylistActivity.class
                    && registered.intentFilter.match(app.getContentResolver(), changed, false, "test") >= 0) {
                matching++;
            }
        }
        // Exactly one: a second matching registration would make the screen handle every broadcast
        // twice and fail this count.
        assertEquals(1, matching);
    }

    @Test
    public void trackInfoShowsTheTracksOwnTags() throws Exception {
        // No server listens on this port; ShadowMediaMetadataRetriever answers only for a data
        // source equal to this one, so the URL must match the track at position 1 of the
        // Audio198348 list.
        String url = "http://127.0.0.1:8765/tracks/goyang_koplo.mp3";
        DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Orkes Placeholder");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        final Audio198348 screen = open(Audio198348.class);
        longTap(screen, 1, 0);
        waitFor(() -> assertTrue(screen.showingTrackInfo));
        TextView artist = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.trackInfoArtist);
        assertEquals("Orkes Placeholder", artist.getText().toString());
        // A tag that was never registered comes back as an empty string, not null, while the title
        // is the playlist's own.
        assertEquals("", screen.trackInfoAlbum);
        assertEquals("Goyang Koplo (online)", screen.trackInfoTitle);
    }

    @Test
    public void trackInfoShowsTheStreamsCurrentSong() throws Exception {
        // Port 0 lets the system pick a free port; the last argument is the song title the screens
        // must report as the stream's current song.
        server = StubServer.start(0, Paths.get("src/main/assets/tracks"), Paths.get("stubs/channel.txt"), "Orkes - Lagu Sekarang");
        for (Class<? extends AudioPlaylistActivity> type : java.util.Arrays.asList(Audio197940.class, Audio198348.class)) {
            // The playlist is saved before the screen opens, so the screen loads it and position 0
            // is the stream on this server's port.
            savePlaylist(type.getSimpleName(), "http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
            final AudioPlaylistActivity screen = open(type);
            longTap(screen, 0, 0);
            // The dialog appears at once; the stream's song title arrives later, hence waitFor.
            assertNotNull(ShadowDialog.getLatestDialog());
            waitFor(() -> assertEquals("Orkes - Lagu Sekarang", screen.trackInfoShoutcast));
            assertTrue(screen.showingTrackInfo);
            assertEquals("Radio", screen.trackInfoTitle);
        }
    }

    @Test
    public void trackInfoWithoutSourceShowsThePlaylistsWords() {
        Audio197940 screen = open(Audio197940.class);
        // Waiting for all three items keeps the long-tap at position 1 from reaching an empty
        // list.
        waitFor(() -> assertEquals(3, list(screen).getCount()));
        // the second time too: the dialog shows this track's words
        for (int time = 0; time < 2; time++) {
            longTap(screen, 1, 0);
            assertTrue(screen.showingTrackInfo);
            assertEquals("Kendang Jaipong", screen.trackInfoTitle);
            assertEquals("Kendang only", screen.trackInfoDescription);
            assertEquals("", screen.trackInfoArtist);
            TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.trackInfoTitle);
            assertEquals("Kendang Jaipong", title.getText().toString());
            // Dismissing makes the next pass's getLatestDialog return the new dialog, not this
            // one.
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    @Test
    public void trackInfoFailureShowsAToastAndKeepsAPageWithoutSong() throws Exception {
        // Every path on this server answers 200 with a small HTML page instead of stream metadata.
        server = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = "<html>off air</html>".getBytes("UTF-8");
            // The fixed length is the byte count of the UTF-8 body, and close ends the exchange so
            // the client sees a complete reply.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        int port = server.getAddress().getPort();
        savePlaylist("Audio198348", "http://127.0.0.1:" + port + "/stream");
        final Audio198348 screen = open(Audio198348.class);
        longTap(screen, 0, 0);
        // The fetched page is kept in lastHtml even though no song could be read from it, and the
        // failure toast is shown.
        waitFor(() -> assertEquals("<html>off air</html>", screen.lastHtml));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // the server is down: the toast again, and no page to keep
        server.stop(0);
        // Nulling the field keeps tearDown from stopping the server a second time.
        server = null;
        // Without the reset, the later check could pass on the toast from the first half.
        ShadowToast.reset();
        // The other screen now points at the same port with nothing listening, so the connection
        // itself fails.
        savePlaylist("Audio197940", "http://127.0.0.1:" + port + "/stream");
        final Audio197940 down = open(Audio197940.class);
        longTap(down, 0, 0);
        waitFor(() -> assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast()));
        // When no page arrives, lastHtml stays null and no track-info dialog is marked as showing.
        assertEquals(null, down.lastHtml);
        assertTrue(!down.showingTrackInfo);
    }
}
