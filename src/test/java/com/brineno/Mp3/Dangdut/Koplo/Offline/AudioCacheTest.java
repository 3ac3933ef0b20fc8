/*
 * Robolectric tests of the AudioCacheService returned by StartScreen.prepareServices. It is driven
 * through the Audio198348 and Audio197940 screens and through intents handed straight to
 * onStartCommand. A local HttpServer from StubServer serves the tracks asset folder on a free
 * port, so downloads are real HTTP transfers. The receiver registered in setUp records each cache
 * broadcast as the last segment of its action plus any error message. Tests assert on that list's
 * size, order or content, waiting for asynchronous work with StartScreen.waitFor. tearDown stops
 * the server and clears the static playlists the screens set.
 */
package com.brineno.Mp3.Dangdut.Koplo.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Package prefix shared by the cache's action, broadcast and extra names.
     */
    private static final String P = "com.brineno.Mp3.Dangdut.Koplo.Offline.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Cumulative over the whole test; helpers such as send compare its total size, not a count per
     * call.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private AudioCacheService cache;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        cache = StartScreen.prepareServices();
        // Port 0 lets the system choose a free port, which is read back into base.
        server = StubServer.start(0, Paths.get("src/main/assets/tracks"), Paths.get("stubs/channel.txt"), "x");
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // The seven cache broadcasts the receiver records.
        for (String b : new String[]{"ERROR", "SAVED", "LOADED", "CANCELLED", "ALREADY_IN_CACHE", "DOWNLOADED", "DELETED"}) {
            filter.addAction(P + "AudioCache.broadcast." + b);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                // Example: an ERROR broadcast with message "m" is recorded as "ERROR: m", while a
                // null or empty message gives just "ERROR".
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                        + (message != null && message.length() > 0 ? ": " + message : ""));
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // The current playlist is static on each manager and would otherwise carry into the next
        // test.
        Audio198348_PlaylistManager.setCurrentPlaylist(null);
        Audio197940_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Sends the service an action, then waits for the broadcasts it makes. */
    private void send(String action, String extra, String value, final int broadcastsAfter) {
        // broadcastsAfter is the expected running total: the first send of a test passes 1, the
        // next 2, and a call expected to broadcast nothing passes the previous total.
        cache.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, 1);
        StartScreen.waitFor(() -> assertEquals(broadcasts.toString(), broadcastsAfter, broadcasts.size()));
    }

    /** Opens the Dangdut Klasik screen on a saved playlist of one track. */
    private ActivityController<Audio198348> openWith(String title, String url) throws Exception {
        Playlist playlist = new Playlist("Audio198348", "Saved");
        playlist.items.add(new AudioItem(title, "", url, "tagged"));
        // Written before the screen is built, so the screen's load finds this one-track playlist.
        new Playlist.PlaylistFileHandler(playlist).save(app, "Audio198348.playlist");
        return Robolectric.buildActivity(Audio198348.class).setup();
    }

    private static ListView list(Activity screen) {
        return (ListView) screen.findViewById(R.id.list);
    }

    private static String row(Activity screen) {
        // Builds a fresh view for position 0 from the adapter rather than reading an on-screen
        // child.
        return ((TextView) list(screen).getAdapter().getView(0, null, list(screen))).getText().toString();
    }

    /** Long-taps the screen's track and picks its second action: download, or delete. */
    private static void downloadOrDelete(Activity screen) {
        // Waits for the playlist to load, since the long tap needs row 0 to exist.
        StartScreen.waitFor(() -> assertEquals(1, list(screen).getCount()));
        list(screen).getOnItemLongClickListener().onItemLongClick(list(screen), null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    }

    @Test
    public void aDownloadAskedBeforeTheIndexLoadsPlaysFromItsFileAndIsDeleted() throws Exception {
        String url = base + "/tracks/dangdut_klasik.mp3";
        Audio198348 screen = openWith("Klasik", url).get();
        // Started directly on the screen's cacheService, with both flags false.
        screen.cacheService.startDownload(url, false, false);
        StartScreen.waitFor(() -> assertEquals("Klasik (offline)", row(screen)));
        // A download started this way is marked pinned.
        assertTrue(cache.getItem(url).pinned);
        File file = new File(cache.getFilePath(url));
        // Same length as the source asset, so the whole track was copied.
        assertEquals(new File("src/main/assets/tracks/dangdut_klasik.mp3").length(), file.length());

        list(screen).performItemClick(null, 0, 0);
        ArrayList<AudioItem> played = shadowOf(app).getNextStartedService().getParcelableArrayListExtra(AudioService.EXTRA_ITEMS);
        // Playback uses the cached file's file: URL instead of the HTTP one.
        assertEquals("file://" + file.getPath(), played.get(0).url);

        downloadOrDelete(screen);
        StartScreen.waitFor(() -> assertFalse(file.exists()));
        // After deletion the item returns to READY.
        assertEquals(CacheItem.Status.READY, cache.getStatus(url));
        // Sorted so the check does not depend on the order in which these three broadcasts
        // arrived.
        java.util.Collections.sort(broadcasts);
        assertEquals("[DELETED, DOWNLOADED, LOADED]", broadcasts.toString());
    }

    @Test
    public void aDownloadStaysWhenAnotherScreenOpens() throws Exception {
        String url = base + "/tracks/goyang_koplo.mp3";
        Audio198348 screen = openWith("Goyang", url).get();
        downloadOrDelete(screen);
        StartScreen.waitFor(() -> assertEquals("Goyang (offline)", row(screen)));
        // Opening the other screen, which loads its own three tracks, leaves this download's
        // status unchanged.
        Audio197940 other = Robolectric.buildActivity(Audio197940.class).setup().get();
        StartScreen.waitFor(() -> assertEquals(3, list(other).getCount()));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(url));
    }

    @Test
    public void theIndexIsSavedWhenTheScreenGoesAwayAndTheNextStartLoadsIt() throws Exception {
        String url = base + "/tracks/goyang_koplo.mp3";
        ActivityController<Audio198348> controller = openWith("Goyang", url);
        downloadOrDelete(controller.get());
        StartScreen.waitFor(() -> assertEquals("Goyang (offline)", row(controller.get())));
        // Pausing and stopping the screen leads to the index being written to the _cache.dat file
        // in the files directory.
        controller.pause().stop();
        StartScreen.waitFor(() -> assertTrue(new File(app.getFilesDir(), "com.brineno.Mp3.Dangdut.Koplo.Offline_cache.dat").exists()));

        // A fresh prepareServices plays the part of the next app start; the new screen shows the
        // track offline only if the saved index was loaded.
        cache = StartScreen.prepareServices();
        Audio198348 again = Robolectric.buildActivity(Audio198348.class).setup().get();
        StartScreen.waitFor(() -> assertEquals("Goyang (offline)", row(again)));
    }

    @Test
    public void aBundledTrackIsNotOfferedForDownload() {
        Audio197940 screen = Robolectric.buildActivity(Audio197940.class).setup().get();
        StartScreen.waitFor(() -> assertEquals(3, list(screen).getCount()));
        list(screen).getOnItemLongClickListener().onItemLongClick(list(screen), null, 0, 0);
        // A bundled track's dialog offers a single action, with no download entry.
        assertEquals(1, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
    }

    @Test
    public void aFailedDownloadShowsTheServersAnswer() throws Exception {
        String url = base + "/tracks/none.mp3";
        Audio198348 screen = openWith("None", url).get();
        downloadOrDelete(screen);
        // The toast carries the server's 404 status and the URL, and the row stays without the
        // offline suffix.
        StartScreen.waitFor(() -> assertEquals(app.getString(R.string.download_failed_status, 404, url), ShadowToast.getTextOfLatestToast()));
        assertEquals("None", row(screen));
    }

    @Test
    public void downloadsByIntentAndTheirErrors() {
        String url = base + "/tracks/goyang_koplo.mp3";
        // Running total: the first download yields DOWNLOADED and the same URL again yields
        // ALREADY_IN_CACHE. base plus a slash, served as HTML, yields a content-type ERROR, and
        // port 1 yields an ERROR whose text is checked only by its prefix.
        send("DOWNLOAD", "FROM_URI", url, 1);
        send("DOWNLOAD", "FROM_URI", url, 2);
        send("DOWNLOAD", "FROM_URI", base + "/", 3);
        send("DOWNLOAD", "FROM_URI", "http://127.0.0.1:1/none.mp3", 4);
        assertEquals(CacheItem.Status.READY, cache.getStatus(url));
        assertEquals(CacheItem.Status.ERROR, cache.getStatus(base + "/"));
        assertEquals("DOWNLOADED", broadcasts.get(0));
        assertEquals("ALREADY_IN_CACHE", broadcasts.get(1));
        assertEquals("ERROR: " + base + "/ is text/html, not audio", broadcasts.get(2));
        assertTrue(broadcasts.get(3).startsWith("ERROR: "));

        // a file gone from the cache is reset, with nothing to delete
        new File(cache.getFilePath(url)).delete();
        // No broadcast follows, so the expected total stays 4.
        send("DELETE", "FROM_URI", url, 4);
        assertEquals(CacheItem.Status.READY, cache.getStatus(url));
        assertFalse(cache.getItem(url).pinned);

        // no deletes while caching is not allowed
        app.getSharedPreferences(CachePreferences.PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(CachePreferences.KEY_ALLOWED, false).commit();
        // startDownload is refused as well; both calls return false while KEY_ALLOWED is false.
        assertFalse(cache.deleteItem(url));
        assertFalse(cache.startDownload(base + "/tracks/kendang_jaipong.mp3", true, false));

        // a delete that ends after the service is destroyed
        app.getSharedPreferences(CachePreferences.PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(CachePreferences.KEY_ALLOWED, true).commit();
        send("DOWNLOAD", "FROM_URI", url, 5);
        // deleteItem returns true and the service is destroyed at once; the last recorded
        // broadcast turning to DELETED shows the delete still completed.
        assertTrue(cache.deleteItem(url));
        cache.onDestroy();
        StartScreen.waitFor(() -> assertEquals("DELETED", broadcasts.get(broadcasts.size() - 1)));
    }

    @Test
    public void cancelWhileDownloading() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        // Declares 40000 bytes, sends the first 20000 and blocks until released or until 5 seconds
        // pass, so the download stays in DOWNLOADING mid-stream.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 40000);
            exchange.getResponseBody().write(new byte[20000]);
            exchange.getResponseBody().flush();
            try {
                release.await(5, TimeUnit.SECONDS);
                exchange.getResponseBody().write(new byte[20000]);
            } catch (InterruptedException | java.io.IOException e) {
                // the client has gone
            }
            exchange.close();
        });
        String url = base + "/slow.mp3";
        cache.startDownload(url, false, false);
        // Under Robolectric, startDownload only records a started-service intent, so the test
        // builds FileDownloader and hands it that intent by hand.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Polls up to 1200 times at 50 ms, about 60 seconds, idling the main looper each round so
        // posted status updates run.
        for (int i = 0; i < 1200 && cache.getStatus(url) != CacheItem.Status.DOWNLOADING; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(CacheItem.Status.DOWNLOADING, cache.getStatus(url));
        cache.cancelDownload(url);
        // The cancel produces a second started-service intent, delivered as start id 2.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Released only after the cancel, so the server's blocked handler can finish.
        release.countDown();
        for (int i = 0; i < 1200 && cache.getStatus(url) != CacheItem.Status.CANCELLED; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(CacheItem.Status.CANCELLED, cache.getStatus(url));
        // The partial file is removed on cancel.
        assertFalse(new File(cache.getFilePath(url)).exists());
    }

    @Test
    public void loadOfAnotherIndexWaitsForTheSaveOfTheLoadedOne() {
        // The first load broadcasts LOADED; setStatus then adds an item to the index of a.dat.
        cache.loadCache("a.dat");
        StartScreen.waitFor(() -> assertEquals(1, broadcasts.size()));
        cache.setStatus("http://x/1.mp3", CacheItem.Status.READY);
        // b.dat is loaded twice. The next started service is an AudioCacheSaver for a.dat, and
        // only one more LOADED follows SAVED, so the repeated call adds no broadcast.
        cache.loadCache("b.dat");
        cache.loadCache("b.dat");
        Intent save = shadowOf(app).peekNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals("a.dat", save.getStringExtra(P + "extra.FILENAME"));
        StartScreen.waitFor(() -> assertEquals("[LOADED, SAVED, LOADED]", broadcasts.toString()));
        assertTrue(new File(app.getFilesDir(), "a.dat").exists());
        // The new index does not contain the item added to the old one.
        assertFalse(cache.containsItem("http://x/1.mp3"));
    }
}
