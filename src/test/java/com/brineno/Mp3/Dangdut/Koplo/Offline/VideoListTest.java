/*
 * Tests the channel video list against a local HTTP server fed from a per-test temp copy of
 * stubs/channel.txt, so a test can rewrite the channel file or stop the server partway through.
 * OnTestServer points the app's activity at that server's feed URL through a static field set in
 * setUp. Tests open the activity, then use StartScreen.runServices and waitFor to run the refresh
 * service it starts until the adapter shows the expected rows. Covered cases are listing and
 * tapping, the five-minute refresh throttle, removed videos, a down server, a malformed feed and
 * inserting the same channel twice.
 */
package com.brineno.Mp3.Dangdut.Koplo.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class VideoListTest {
    /** The app's video list, on the feed of the test's own stand-in server. */
    public static class OnTestServer extends YouTubeChannelActivity {
        /**
         * Static because Robolectric constructs the activity; setUp sets it before each test, and
         * some tests change it before opening another list.
         */
        static String feed;

        @Override
        protected String getFeedUrl() {
            return feed;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private Path channel;

    @Before
    public void setUp() throws Exception {
        // A fresh copy per test, because some tests overwrite the file and the next test must
        // start from the original data.
        channel = Files.createTempFile("channel", ".txt");
        Files.copy(Paths.get("stubs/channel.txt"), channel, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Port 0 lets the system choose a free port, which the next line reads back into the feed
        // URL.
        server = StubServer.start(0, Paths.get("src/main/assets/tracks"), channel, "x");
        OnTestServer.feed = "http://127.0.0.1:" + server.getAddress().getPort() + "/feeds/videos.xml?channel_id=UC1";
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        Files.delete(channel);
    }

    private static ActivityController<OnTestServer> open() {
        ActivityController<OnTestServer> controller = Robolectric.buildActivity(OnTestServer.class).setup();
        // Runs the refresh service the activity starts on opening, and settles the main looper.
        StartScreen.runServices();
        return controller;
    }

    private static RecyclerView list(YouTubeChannelActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private static String titles(YouTubeChannelActivity activity) {
        StringBuilder titles = new StringBuilder();
        // Counts every adapter item, including ones not laid out, by binding each position into
        // its own holder; each title is followed by ';', so an empty list gives "".
        for (int i = 0; i < list(activity).getAdapter().getItemCount(); i++) {
            titles.append(((TextView) holder(activity, i).itemView.findViewById(R.id.video_title)).getText()).append(';');
        }
        return titles.toString();
    }

    private static RecyclerView.ViewHolder holder(YouTubeChannelActivity activity, int position) {
        // A new holder is created and bound for the position, independent of the RecyclerView's
        // on-screen children.
        RecyclerView.ViewHolder holder = list(activity).getAdapter().createViewHolder(list(activity), 0);
        list(activity).getAdapter().bindViewHolder(holder, position);
        return holder;
    }

    private static android.view.MenuItem refreshItem(YouTubeChannelActivity activity) {
        return ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    /** The channel's last refresh: "" while one runs. */
    private String lastUpdate() {
        // Reads last_update from the last channel row.
        android.database.Cursor cursor = app.getContentResolver().query(YouTubeContract.Channels.CONTENT_URI, new String[]{"last_update"}, null, null, null);
        cursor.moveToLast();
        String last = cursor.getString(0);
        cursor.close();
        return last;
    }

    private void setLastUpdate(String text) {
        ContentValues values = new ContentValues();
        values.put("last_update", text);
        // With no selection, every channel row gets the new value.
        app.getContentResolver().update(YouTubeContract.Channels.CONTENT_URI, values, null, null);
    }

    private static String minutesAgo(int minutes) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Multiplying by 60000L keeps the arithmetic in long. The pattern gives an ISO time in UTC
        // with milliseconds and a trailing Z.
        return format.format(new Date(System.currentTimeMillis() - minutes * 60000L));
    }

    private boolean refreshStarted() {
        boolean started = false;
        // Drains every recorded service start and reports whether any was YouTubeService, so the
        // next call sees only later starts.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            started |= next.getComponent().getClassName().equals(YouTubeService.class.getName());
        }
        return started;
    }

    @Test
    public void listFillsFromTheFeedWithThumbnailsAndATapOpensTheVideo() throws Exception {
        OnTestServer activity = open().get();
        // The three titles from stubs/channel.txt, in feed order.
        StartScreen.waitFor(() -> assertEquals("Goyang Koplo Live;Kendang Tutorial;Dangdut Klasik Medley;", titles(activity)));
        // a video older than the channel's last refresh is not listed (from the next opening on)
        ContentValues old = new ContentValues();
        old.put("video_id", "old1");
        old.put("title", "Old");
        old.put("channel_id", 1);
        // A last_update in 2000 is older than the channel's refresh, so the second opening must
        // still show only the feed's three videos.
        old.put("last_update", "2000-01-01T00:00:00.000Z");
        app.getContentResolver().insert(YouTubeContract.Videos.CONTENT_URI, old);
        OnTestServer second = open().get();
        StartScreen.waitFor(() -> assertEquals("Goyang Koplo Live;Kendang Tutorial;Dangdut Klasik Medley;", titles(second)));
        RecyclerView.ViewHolder first = holder(activity, 0);
        assertEquals("A koplo stage recording.", ((TextView) first.itemView.findViewById(R.id.video_description)).getText().toString());
        assertNotNull(first.itemView.findViewById(R.id.video_thumb).getTag());
        // Glide's decodeFormat is private, so it is read by reflection to check that the app
        // configured ARGB_8888 decoding.
        java.lang.reflect.Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(app)));
        assertEquals(View.GONE, activity.findViewById(R.id.video_loading).getVisibility());

        first.itemView.performClick();
        // A tap starts an implicit intent whose data is vnd.youtube: followed by the video id.
        assertEquals(Uri.parse("vnd.youtube:koplo001"), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void refreshIsThrottledForFiveMinutesUnlessForced() {
        // The first opening does the initial refresh and records last_update; clearing the started
        // services afterwards drops that start from later checks.
        open().pause().stop().destroy();
        shadowOf(app).clearStartedServices();
        ActivityController<OnTestServer> again = Robolectric.buildActivity(OnTestServer.class).setup();
        assertTrue(!refreshStarted());
        // Four minutes since the last refresh is inside the five-minute window, so resuming starts
        // no refresh.
        setLastUpdate(minutesAgo(4));
        again.pause().resume();
        assertTrue(!refreshStarted());
        // Six minutes is past the window, so resuming starts one.
        setLastUpdate(minutesAgo(6));
        again.pause().resume();
        assertTrue(refreshStarted());
        // A last_update that does not parse as a time also lets the refresh start.
        setLastUpdate("yesterday");
        again.pause().resume();
        assertTrue(refreshStarted());
        setLastUpdate(DateHelper.getCurrentDate());
        again.pause().resume();
        // The menu refresh starts one even though the last update is now current.
        assertTrue(shadowOf(again.get()).clickMenuItem(R.id.refresh));
        assertTrue(refreshStarted());

        // a list of another feed, opened on top, leaves this one on its own feed
        String feed = OnTestServer.feed;
        OnTestServer.feed = feed + "&other";
        // A second list on another feed is opened; resuming the first must start its refresh with
        // its own feed in the URL extra.
        Robolectric.buildActivity(OnTestServer.class).setup();
        shadowOf(app).clearStartedServices();
        again.pause().resume();
        assertEquals(feed, shadowOf(app).getNextStartedService().getStringExtra("URL"));
    }

    @Test
    public void aVideoTheFeedDropsIsRemovedAndADownServerLeavesTheList() throws Exception {
        OnTestServer activity = open().get();
        StartScreen.waitFor(() -> assertEquals(3, list(activity).getAdapter().getItemCount()));
        // Keeps the title line and the first two videos, so the third disappears from the next
        // feed.
        Files.write(channel, Files.readAllLines(channel).subList(0, 3));
        shadowOf(activity).clickMenuItem(R.id.refresh);
        StartScreen.waitFor(() -> assertEquals("Goyang Koplo Live;Kendang Tutorial;", titles(activity)));

        server.stop(0);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Right after the tap, last_update is "" because a refresh is running.
        assertEquals("", lastUpdate());
        // Once the failed refresh ends, last_update is set again, while the list keeps its earlier
        // two videos and the menu item loses its action view.
        StartScreen.waitFor(() -> assertTrue(lastUpdate().length() > 0));
        assertNull(refreshItem(activity).getActionView());
        assertEquals("Goyang Koplo Live;Kendang Tutorial;", titles(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.video_loading).getVisibility());
    }

    @Test
    public void malformedFeedChangesNothingAndAKnownChannelIsNotAddedTwice() throws Exception {
        ContentValues values = new ContentValues();
        values.put("title", "t");
        values.put("link", "http://example.com/feed");
        Uri first = app.getContentResolver().insert(YouTubeContract.Channels.CONTENT_URI, values);
        // Inserting a channel with the same link again returns the URI of the first row.
        assertEquals(first, app.getContentResolver().insert(YouTubeContract.Channels.CONTENT_URI, values));

        Files.write(channel, java.util.Arrays.asList("Channel", "broken&|<title>|x|2017"));
        // This path is more specific than "/", so the server answers it here. The feed is never
        // closed, and its entry has no videoId.
        server.createContext("/broken.xml", exchange -> {
            byte[] body = "<feed><title>x</title><entry><title>no id</title></entry>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        OnTestServer.feed = "http://127.0.0.1:" + server.getAddress().getPort() + "/broken.xml";
        OnTestServer activity = open().get();
        StartScreen.waitFor(() -> assertTrue(lastUpdate().length() > 0));
        assertEquals("", titles(activity));
        // After the unparsable feed, the preferences named by REFRESH_DATES remain empty.
        assertTrue(app.getSharedPreferences(YouTubeService.REFRESH_DATES, 0).getAll().isEmpty());
    }
}
