/*
 * Downloads run one at a time on the IntentService worker thread, while a cancel is recorded from
 * onStartCommand on the main thread before it joins the queue. onHandleIntent checks the status
 * and the refused types, copy streams the body into the partial file while polling the shared
 * cancelled set, and the partial file then replaces the target. Listeners match each broadcast to
 * its request by the uri and path it carries.
 */
package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP into a partial file beside TO_PATH and moves it into place when
 * whole, broadcasting DOWNLOADING (as it starts), DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends IntentService {
    /**
     * Every action, extra and broadcast name is built from this prefix.
     */
    private static final String PREFIX = "com.brineno.Mp3.Dangdut.Koplo.Offline.";
    static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    /** The ending of the partial file that a download is written to. */
    static final String PART = ".part";

    /** Streams whose download was asked to stop. */
    private static final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is noted at once, on the main thread, while a download may be running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A queued cancel would reach onHandleIntent only after the running download ends; adding
        // the uri now lets copy stop mid-stream.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A queued cancel has already done its work in onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String from = intent.getStringExtra(EXTRA_FROM_URI);
        String to = intent.getStringExtra(EXTRA_TO_PATH);
        // For a target of /x/song.mp3 the bytes go to /x/song.mp3.part, so an older complete file
        // stays untouched until the new one is whole.
        File part = new File(to + PART);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
            try {
                String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                // A status such as 404 becomes an IOException, so the catch deletes the partial
                // file and broadcasts ERROR with the message.
                if (connection.getResponseCode() >= 400) {
                    throw new IOException(getString(R.string.download_failed_status, connection.getResponseCode(), from));
                }
                // String.valueOf turns a missing type into "null", so startsWith never runs on
                // null.
                String type = String.valueOf(connection.getContentType());
                ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
                // Prefix matching lets "text/html" also refuse "text/html; charset=utf-8"; an
                // absent list refuses nothing.
                for (String mimeType : refused != null ? refused : new ArrayList<String>()) {
                    if (type.startsWith(mimeType)) {
                        throw new IOException(getString(R.string.download_refused_type, type, from));
                    }
                }
                // copy has already broadcast CANCELLED, so nothing more is sent.
                if (!copy(connection, from, to, part)) {
                    part.delete();
                    return;
                }
            } finally {
                connection.disconnect();
            }
            File file = new File(to);
            // The old target is deleted first, because File.renameTo is not required to replace an
            // existing file.
            file.delete();
            if (!part.renameTo(file)) {
                throw new IOException(getString(R.string.download_not_moved, to));
            }
            // The request's autoplay flag, false when absent, is passed on with the finished file.
            sendBroadcast(broadcast("DOWNLOADED", from, to)
                    .putExtra(PREFIX + "extra.AUTOPLAY", intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false)));
        } catch (IOException e) {
            part.delete();
            sendBroadcast(broadcast("ERROR", from, to).putExtra(PREFIX + "extra.ERROR_MESSAGE", String.valueOf(e.getMessage())));
        } finally {
            // Clearing the uri whatever the outcome lets a later request for the same uri start
            // uncancelled.
            cancelled.remove(from);
        }
    }

    /**
     * Copies the answer into the partial file; false when the download was cancelled.
     */
    private boolean copy(HttpURLConnection connection, String from, String to, File part) throws IOException {
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            // DOWNLOADING is sent only once the body stream is open, so a connection failure goes
            // straight to ERROR.
            sendBroadcast(broadcast("DOWNLOADING", from, to));
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                // The set is checked before each chunk of up to 8192 bytes is written, so a cancel
                // takes effect within one read.
                if (cancelled.contains(from)) {
                    sendBroadcast(broadcast("CANCELLED", from, to));
                    return false;
                }
                out.write(buffer, 0, n);
            }
        }
        return true;
    }

    private static Intent broadcast(String what, String from, String to) {
        // Actions read PREFIX + "FileDownloader.broadcast." + what, for example
        // ...FileDownloader.broadcast.ERROR.
        return new Intent(PREFIX + "FileDownloader.broadcast." + what).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FROM_URI, from).putExtra(EXTRA_TO_PATH, to);
    }
}
