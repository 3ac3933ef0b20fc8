package com.brineno.Mp3.Dangdut.Koplo.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Paths;
import java.util.HashMap;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @org.junit.Before
    public void setUp() {
        StartScreen.prepareServices();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        Audio197940_PlaylistManager.setCurrentPlaylist(null);
        Audio198348_PlaylistManager.setCurrentPlaylist(null);
    }

    private static ListView list(AudioPlaylistActivity screen) {
        return (ListView) screen.findViewById(R.id.list);
    }

    private static <T extends AudioPlaylistActivity> T open(Class<T> type) {
        T screen = Robolectric.buildActivity(type).setup().get();
        StartScreen.runServices();
        return screen;
    }

    /** Long-taps a track and picks one of the actions offered. */
    private static void longTap(AudioPlaylistActivity screen, int position, int action) {
        list(screen).getOnItemLongClickListener().onItemLongClick(list(screen), null, position, position);
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
    }

    /** A saved playlist whose stream is on the test's own stand-in server. */
    private void savePlaylist(String screen, String streamUrl) throws Exception {
        Playlist playlist = new Playlist(screen, "Saved");
        playlist.items.add(new AudioItem("Radio", "live", streamUrl, "shoutcast"));
        playlist.items.add(new AudioItem("Plain", "no tags", "file:///android_asset/tracks/kendang_jaipong.mp3", "untagged"));
        new Playlist.PlaylistFileHandler(playlist).save(app, screen + ".playlist");
    }

    private void waitFor(Runnable check) throws InterruptedException {
        for (int i = 0; ; i++) {
            ShadowLooper.idleMainLooper();
            try {
                check.run();
                return;
            } catch (AssertionError e) {
                if (i > 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    @Test
    public void eachScreenExpandsAndSavesFirstThenLoadsItsSavedPlaylist() {
        for (Class<? extends AudioPlaylistActivity> type : java.util.Arrays.asList(Audio197940.class, Audio198348.class)) {
            AudioPlaylistActivity first = open(type);
            String name = type.getSimpleName();
            int titles = app.getResources().getIdentifier(name + "_titles", "array", app.getPackageName());
            assertEquals(3, list(first).getCount());
            assertEquals(app.getResources().getStringArray(titles)[0], list(first).getItemAtPosition(0).toString());
            assertTrue(new File(app.getFilesDir(), name + ".playlist").exists());

            // the next run loads the fresh saved file and expands nothing
            new File(app.getFilesDir(), name + ".playlist").setLastModified(0);
            Audio197940_PlaylistManager.setCurrentPlaylist(null);
            Audio198348_PlaylistManager.setCurrentPlaylist(null);
            AudioPlaylistActivity second = open(type);
            assertEquals(3, list(second).getCount());
            assertEquals(PlaylistStatus.FRESH, type == Audio197940.class ? Audio197940_PlaylistManager.readStatus(second)
                    : Audio198348_PlaylistManager.getStatus(second));
        }
    }

    @Test
    public void tapPlaysTheTrackThroughThePlayerService() {
        Audio197940 screen = open(Audio197940.class);
        list(screen).performItemClick(null, 1, 1);
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(AudioPlaybackService.class.getName(), play.getComponent().getClassName());
        assertEquals(AudioPlaybackService.ACTION_PREFIX + "PLAY", play.getAction());
        assertEquals(1, play.getIntExtra(AudioService.EXTRA_INDEX, -1));
        assertEquals(3, play.getParcelableArrayListExtra(AudioService.EXTRA_ITEMS).size());
    }

    @Test
    public void trackInfoShowsTheTracksOwnTags() throws Exception {
        String url = "http://127.0.0.1:8765/tracks/goyang_koplo.mp3";
        DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Orkes Placeholder");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        final Audio198348 screen = open(Audio198348.class);
        longTap(screen, 1, 0);
        waitFor(() -> assertTrue(screen.showingTrackInfo));
        TextView artist = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.trackInfoArtist);
        assertEquals("Orkes Placeholder", artist.getText().toString());
        assertEquals("", screen.trackInfoAlbum);
        assertEquals("Goyang Koplo (online)", screen.trackInfoTitle);
    }

    @Test
    public void trackInfoShowsTheStreamsCurrentSong() throws Exception {
        server = StubServer.start(0, Paths.get("src/main/assets/tracks"), Paths.get("stubs/channel.txt"), "Orkes - Lagu Sekarang");
        for (Class<? extends AudioPlaylistActivity> type : java.util.Arrays.asList(Audio197940.class, Audio198348.class)) {
            savePlaylist(type.getSimpleName(), "http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
            final AudioPlaylistActivity screen = open(type);
            longTap(screen, 0, 0);
            assertNotNull(ShadowDialog.getLatestDialog());
            waitFor(() -> assertEquals("Orkes - Lagu Sekarang", screen.trackInfoShoutcast));
            assertTrue(screen.showingTrackInfo);
            assertEquals("Radio", screen.trackInfoTitle);
        }
    }

    @Test
    public void trackInfoWithoutSourceShowsThePlaylistsWords() {
        Audio197940 screen = open(Audio197940.class);
        longTap(screen, 1, 0);
        assertTrue(screen.showingTrackInfo);
        assertEquals("Kendang Jaipong", screen.trackInfoTitle);
        assertEquals("Kendang only", screen.trackInfoDescription);
        assertEquals("", screen.trackInfoArtist);
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.trackInfoTitle);
        assertEquals("Kendang Jaipong", title.getText().toString());
    }

    @Test
    public void trackInfoFailureShowsAToastAndKeepsAPageWithoutSong() throws Exception {
        server = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = "<html>off air</html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        int port = server.getAddress().getPort();
        savePlaylist("Audio198348", "http://127.0.0.1:" + port + "/stream");
        final Audio198348 screen = open(Audio198348.class);
        longTap(screen, 0, 0);
        waitFor(() -> assertEquals("<html>off air</html>", screen.lastHtml));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // the server is down: the toast again, and no page to keep
        server.stop(0);
        server = null;
        ShadowToast.reset();
        savePlaylist("Audio197940", "http://127.0.0.1:" + port + "/stream");
        final Audio197940 down = open(Audio197940.class);
        longTap(down, 0, 0);
        waitFor(() -> assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast()));
        assertEquals(null, down.lastHtml);
        assertTrue(!down.showingTrackInfo);
    }
}
