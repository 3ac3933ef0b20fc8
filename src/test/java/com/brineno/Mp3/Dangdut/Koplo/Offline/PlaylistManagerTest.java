/*
 * Parameterized tests that drive the two playlist manager IntentServices in the same way, by
 * intent. Each manager is built by class name, and its onHandleIntent runs directly on the test
 * thread; the main looper is then idled so its broadcasts reach a receiver that records them in
 * order as "NAME" or "NAME/STATUS". The managers' static members are reached by reflection,
 * picking between names that differ from one manager to the other. The tests cover loading a saved
 * file judged by its stored age, expanding from resource arrays with or without saving, saving
 * without a playlist, cancelling, and an unreadable file.
 */
package com.brineno.Mp3.Dangdut.Koplo.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Each manager is its own copy of the rules, so both are driven the same way, by intent.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys use this one prefix for both managers, while action and broadcast names include
     * the screen name (see prefix).
     */
    private static final String EXTRA = "com.sampledev.Mp3.Dangdut.Koplo.Offline.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][]{{"Audio197940"}, {"Audio198348"}});
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Built lazily by manager(), which also registers the receiver, so broadcasts are recorded
     * only after the first call.
     */
    private IntentService manager;

    public PlaylistManagerTest(String screen) {
        this.screen = screen;
    }

    private IntentService manager() throws Exception {
        if (manager == null) {
            // The manager class is the screen name followed by "_PlaylistManager", for example
            // Audio197940_PlaylistManager.
            Class<? extends IntentService> type = Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager")
                    .asSubclass(IntentService.class);
            manager = Robolectric.buildService(type).create().get();
            IntentFilter filter = new IntentFilter();
            // The receiver keeps only the text after the last dot, so a PLAYLIST_NOT_LOADED
            // broadcast with STATUS "STALE" is recorded as "PLAYLIST_NOT_LOADED/STALE", and one
            // without STATUS as just its name.
            for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix() + "broadcast." + b);
            }
            app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    String status = intent.getStringExtra(EXTRA + "STATUS");
                    broadcasts.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? "/" + status : ""));
                }
            }, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        return manager;
    }

    private String prefix() {
        return "com.sampledev.Mp3.Dangdut.Koplo.Offline." + screen + ".PlaylistManager.";
    }

    private Intent intent(String action) {
        // Every request names the file screen + ".test", so these tests never touch the screens'
        // ".playlist" files.
        return new Intent(prefix() + "action." + action).putExtra(EXTRA + "FILENAME", screen + ".test");
    }

    /** The work of a started IntentService, run on this thread. */
    private void handle(Intent intent) throws Exception {
        // onHandleIntent is protected on IntentService; invoking it through the base method still
        // reaches the manager's override.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager(), intent);
        // Broadcasts sent during the work are delivered on the main looper, so idling it fills the
        // list before any check.
        ShadowLooper.idleMainLooper();
    }

    private Object call(String method) throws Exception {
        // These members are static methods that take a ContextWrapper, so they are invoked with a
        // null target and the application as the argument.
        Method m = manager().getClass().getDeclaredMethod(method, android.content.ContextWrapper.class);
        m.setAccessible(true);
        return m.invoke(null, app);
    }

    private PlaylistStatus status() throws Exception {
        return (PlaylistStatus) call(screen.equals("Audio197940") ? "readStatus" : "getStatus");
    }

    private Playlist current() throws Exception {
        Method m = manager().getClass().getDeclaredMethod("getCurrentPlaylist");
        m.setAccessible(true);
        return (Playlist) m.invoke(null);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        Method m = manager().getClass().getDeclaredMethod("setCurrentPlaylist", Playlist.class);
        m.setAccessible(true);
        m.invoke(null, playlist);
    }

    /**
     * Saves a one-item playlist, then moves its stored save time to now minus ageMillis; a
     * negative age puts it in the future, for example -60000 gives one minute ahead.
     */
    private void saveFileAged(long ageMillis) throws Exception {
        Playlist playlist = new Playlist("p", "Saved");
        playlist.items.add(new AudioItem("One", "", "file:///android_asset/tracks/goyang_koplo.mp3", "tagged"));
        new Playlist.PlaylistFileHandler(playlist).save(app, screen + ".test");
        File file = new File(app.getFilesDir(), screen + ".test");
        String text = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
        // Only the first "saved" number in the JSON text is replaced; the rest of the file stays
        // as saved.
        String saved = text.replaceFirst("\"saved\":\\d+", "\"saved\":" + (System.currentTimeMillis() - ageMillis));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(saved.getBytes("UTF-8"));
        }
    }

    private Intent expand() {
        // Resource arrays are found by name, for example "Audio198348_files"; getIdentifier
        // returns 0 when no such array exists.
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", app.getResources().getIdentifier(screen + "_files", "array", app.getPackageName()))
                .putExtra(EXTRA + "TITLES_RES_ID", app.getResources().getIdentifier(screen + "_titles", "array", app.getPackageName()))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", app.getResources().getIdentifier(screen + "_descriptions", "array", app.getPackageName()))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", app.getResources().getIdentifier(screen + "_track_types", "array", app.getPackageName()));
    }

    @After
    public void tearDown() throws Exception {
        // The current playlist is static, so it must be cleared or the next test would start with
        // this one's playlist.
        setCurrent(null);
    }

    @Test
    public void loadByAge() throws Exception {
        // One second old is FRESH under the default limit, and two days (172800000 ms) is STALE,
        // so the default limit lies between the two.
        saveFileAged(1000);
        handle(intent("LOAD"));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("One", current().items.get(0).title);

        saveFileAged(2 * 86400000L);
        handle(intent("LOAD"));
        assertEquals(PlaylistStatus.STALE, status());
        // With MAX_AGE_MILLISECS 0 the same two-day-old file counts as FRESH.
        handle(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals(PlaylistStatus.FRESH, status());

        // A save time one minute in the future is treated as STALE, not as fresh.
        saveFileAged(-60000);
        handle(intent("LOAD"));
        assertEquals(PlaylistStatus.STALE, status());

        new File(app.getFilesDir(), screen + ".test").delete();
        handle(intent("LOAD"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        // An empty FILENAME ends in ERROR_LOADING, and the loading flag is cleared afterwards.
        handle(intent("LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertFalse((Boolean) call(screen.equals("Audio197940") ? "isLoading" : "isLoadingOrExpanding"));
        // There is one broadcast per request in order; loaded playlists carry no status, while
        // not-loaded ones and errors name it.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED/STALE", "PLAYLIST_LOADED",
                "PLAYLIST_NOT_LOADED/STALE", "PLAYLIST_NOT_LOADED/NOT_FOUND", "ERROR/ERROR_LOADING"), broadcasts);
    }

    @Test
    public void expandWithAndWithoutSaveAfter() throws Exception {
        // With no current playlist there is nothing to expand into, so the result is
        // ERROR_EXPANDING.
        handle(expand());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());

        setCurrent(new Playlist(screen, "Title"));
        handle(expand());
        assertEquals(PlaylistStatus.EXPANDED, status());
        // Three items come from the arrays, but nothing is written unless SAVE_AFTER_EXPANDING is
        // set.
        assertEquals(3, current().items.size());
        assertFalse(new File(app.getFilesDir(), screen + ".test").exists());

        // With saving asked for, the status ends as SAVED and two broadcasts follow, EXPANDED then
        // SAVED.
        handle(expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(new File(app.getFilesDir(), screen + ".test").exists());
        assertEquals(Arrays.asList("ERROR/ERROR_EXPANDING", "PLAYLIST_EXPANDED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
    }

    @Test
    public void saveWithoutPlaylistFails() throws Exception {
        // tearDown leaves no current playlist, so SAVE has nothing to write and ends in
        // ERROR_SAVING with the saving flag cleared.
        handle(intent("SAVE"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertFalse((Boolean) call(screen.equals("Audio197940") ? "isSaving" : "isSavingOrExpanding"));
        assertEquals(Arrays.asList("ERROR/ERROR_SAVING"), broadcasts);
    }

    @Test
    public void cancelWinsOverALoadAndAnExpand() throws Exception {
        saveFileAged(1000);
        // CANCEL goes through onStartCommand instead of onHandleIntent, yet both the LOAD and the
        // EXPAND handled after it report cancelled.
        manager().onStartCommand(intent("CANCEL"), 0, 1);
        handle(intent("LOAD"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        setCurrent(new Playlist(screen, "Title"));
        handle(expand());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals(Arrays.asList("ERROR/CANCELLED_LOADING", "ERROR/CANCELLED_EXPANDING"), broadcasts);
        // The cancelled expand leaves the playlist set by the test as the current one, with its
        // title unchanged.
        assertEquals("Title", current().title);
    }

    @Test
    public void unreadableFileIsALoadErrorAndIsNotLoaded() throws Exception {
        // openFileOutput writes to the same files directory the manager reads from.
        try (FileOutputStream out = app.openFileOutput(screen + ".test", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        handle(intent("LOAD"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertFalse((Boolean) call(screen.equals("Audio197940") ? "isLoading" : "isLoadingOrExpanding"));
        assertNull(current());
        // A file that is present but cannot be read is reported as PLAYLIST_NOT_LOADED with
        // ERROR_LOADING, not as an ERROR broadcast, and no playlist is set.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED/ERROR_LOADING"), broadcasts);
    }
}
