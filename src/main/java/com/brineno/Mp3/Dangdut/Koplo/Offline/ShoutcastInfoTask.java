/*
 * Finds a SHOUTcast stream's current song by fetching its status page on a new thread and matching
 * the Current Song cell. Each result is posted to the main thread: onInfoLoaded with the song, or
 * else onResponse with the page and a negative code, followed by the failure action.
 */
package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a SHOUTcast status page off the main thread and finds the stream's current song. The
 * callback hears back on the main thread; on failure it gets the page and a negative code, and the
 * failure action runs after it.
 */
class ShoutcastInfoTask {
    /** The page has no current song. */
    static final int NO_SONG = -1;
    /** The server could not be reached. */
    static final int UNREACHABLE = -2;
    /** The server answered with an error status. */
    static final int HTTP_ERROR = -3;

    /**
     * Matches the cell after the "Current Song:" label, ignoring case and line breaks, with an
     * optional bold wrapper; the lazy group stops at the first closing cell, so <td><b>A -
     * B</b></td> captures A - B.
     */
    private static final Pattern CURRENT_SONG = Pattern.compile(
            "Current Song:\\s*</td>\\s*<td[^>]*>\\s*(?:<b>)?(.*?)(?:</b>)?\\s*</td>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    interface TrackCallback {
        void onInfoLoaded(ShoutcastInfo info);

        void onResponse(String html, int code);
    }

    private final String statusUrl;
    private final TrackCallback callback;
    private final Runnable onFailure;
    /**
     * Bound to the main looper, so posts run on the main thread whichever thread builds the task.
     */
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    ShoutcastInfoTask(String statusUrl, TrackCallback callback, Runnable onFailure) {
        this.statusUrl = statusUrl;
        this.callback = callback;
        this.onFailure = onFailure;
    }

    void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetch();
            }
        }).start();
    }

    private void fetch() {
        String page = null;
        int code;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(statusUrl).openConnection();
            try {
                int status = connection.getResponseCode();
                // Error bodies are read from the error stream; a null stream counts as an empty
                // page.
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                page = in != null ? read(in) : "";
                code = status < 400 ? NO_SONG : HTTP_ERROR;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // page stays null, which tells the callback the server was unreachable.
            code = UNREACHABLE;
        }
        // Only pages with a status below 400 are searched; an error page counts as a failure even
        // if it matches.
        Matcher song = page != null && code == NO_SONG ? CURRENT_SONG.matcher(page) : null;
        if (song != null && song.find()) {
            // Html.fromHtml turns entities and markup in the cell into plain text, so &amp;
            // becomes &.
            final ShoutcastInfo info = new ShoutcastInfo(android.text.Html.fromHtml(song.group(1)).toString().trim());
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    callback.onInfoLoaded(info);
                }
            });
            return;
        }
        final String html = page;
        final int failure = code;
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(html, failure);
                onFailure.run();
            }
        });
    }

    /**
     * Reads the whole stream as UTF-8 and closes it even when a read fails.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
