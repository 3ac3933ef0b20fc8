/*
 * Holds a playlist's details and tracks, with two helpers that fill it: PlaylistFileHandler reads
 * or writes it as JSON in the app's private files, and PlaylistExpander builds it from parallel
 * resource arrays. Both helpers keep a volatile PENDING, RUNNING, DONE or CANCELLED state, so
 * another thread can watch progress or cancel between chunks or items. The keys that save writes
 * are the ones that load reads back.
 */
package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * A playlist: its details and its tracks.
 */
class Playlist {
    final String id;
    final String title;
    /**
     * Details default to empty strings, so a playlist never saves null for them.
     */
    String description = "";
    String genre = "";
    String author = "";
    String version = "";
    String category = "";
    final ArrayList<AudioItem> items = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Keeps a playlist in a file of the app's private files, as JSON text with the time it was
     * saved. One handler loads or saves once; it can be cancelled from another thread.
     */
    static class PlaylistFileHandler {
        enum CancelState {
            PENDING, RUNNING, DONE, CANCELLED
        }

        /**
         * The handler has no cancel method; a cancel is made by setting this package-visible field
         * to CANCELLED from another thread.
         */
        volatile CancelState state = CancelState.PENDING;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        long timestamp;
        /**
         * Given by the second constructor for save; for a handler made without one, null until a
         * load succeeds.
         */
        private Playlist playlist;
        /**
         * Set only when the text is not a playlist; a missing file throws instead.
         */
        private boolean failed;

        PlaylistFileHandler() {
        }

        PlaylistFileHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a file whose text is no playlist leaves the handler failed.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        void load(Context context, String filename) throws IOException {
            // A handler cancelled before it starts never opens the file.
            if (isCancelled()) {
                return;
            }
            state = CancelState.RUNNING;
            String text;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Checking after each read ends a cancelled read early; the partial text is then
                // dropped by the check below.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                // Decoding once at the end keeps whole a UTF-8 character that is split across two
                // reads.
                text = bytes.toString("UTF-8");
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                // id, title, items, each item's title and url, and saved must be present, or a
                // JSONException marks the handler failed; the other fields fall back to "" through
                // optString.
                Playlist loaded = new Playlist(json.getString("id"), json.getString("title"));
                loaded.description = json.optString("description");
                loaded.genre = json.optString("genre");
                loaded.author = json.optString("author");
                loaded.version = json.optString("version");
                loaded.category = json.optString("category");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    loaded.items.add(new AudioItem(item.getString("title"), item.optString("description"),
                            item.getString("url"), item.optString("type")));
                }
                // timestamp and playlist are set only after every field has parsed, so a failed
                // parse changes neither.
                timestamp = json.getLong("saved");
                playlist = loaded;
            } catch (JSONException e) {
                failed = true;
            }
            // DONE follows a parse failure too; isFailed tells the two cases apart.
            state = CancelState.DONE;
        }

        void save(Context context, String filename) throws IOException {
            state = CancelState.RUNNING;
            try {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("url", item.url).put("type", item.type));
                }
                // The saved time is also kept in timestamp for the caller.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("saved", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("genre", playlist.genre).put("author", playlist.author)
                        .put("version", playlist.version).put("category", playlist.category).put("items", items);
                // MODE_PRIVATE replaces any earlier file of that name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
            } catch (JSONException e) {
                // JSON errors leave as IOException, so callers handle one exception type.
                throw new IOException(e);
            } finally {
                // State becomes DONE even when writing fails, so isRunning turns false either way.
                state = CancelState.DONE;
            }
        }

        Playlist getPlaylist(Context context) {
            return playlist;
        }

        boolean isFailed() {
            return failed;
        }

        boolean isCancelled() {
            return state == CancelState.CANCELLED;
        }

        boolean isRunning() {
            return state == CancelState.RUNNING;
        }

        boolean isPending() {
            return state == CancelState.PENDING;
        }
    }

    /**
     * Makes a new playlist from the app's resource arrays of files, titles, descriptions and track
     * types, which go item by item.
     */
    static class PlaylistExpander {
        private final String id;
        private final String title;
        /**
         * Copied onto the playlist that expand builds, so set them before calling it.
         */
        String description = "";
        String genre = "";
        String author = "";
        String version = "";
        String category = "";
        /**
         * Volatile so that cancel from another thread stops expand's item loop.
         */
        private volatile Playlist.PlaylistFileHandler.CancelState state = Playlist.PlaylistFileHandler.CancelState.PENDING;
        private Playlist playlist;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Item i takes files[i], titles[i], descriptions[i] and types[i], so the other arrays must
         * be at least as long as files; files {a, b} give two items, a then b. Returns this for
         * chaining.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = Playlist.PlaylistFileHandler.CancelState.RUNNING;
            Playlist expanded = new Playlist(id, title);
            expanded.description = description;
            expanded.genre = genre;
            expanded.author = author;
            expanded.version = version;
            expanded.category = category;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                expanded.items.add(new AudioItem(titles[i], descriptions[i], files[i], types[i]));
            }
            // A cancelled run publishes nothing and stays CANCELLED; only a full run sets playlist
            // and DONE.
            if (!isCancelled()) {
                playlist = expanded;
                state = Playlist.PlaylistFileHandler.CancelState.DONE;
            }
            return this;
        }

        /**
         * Null until an uncancelled expand completes.
         */
        Playlist getPlaylist() {
            return playlist;
        }

        void cancel() {
            state = Playlist.PlaylistFileHandler.CancelState.CANCELLED;
        }

        boolean isCancelled() {
            return state == Playlist.PlaylistFileHandler.CancelState.CANCELLED;
        }

        boolean isRunning() {
            return state == Playlist.PlaylistFileHandler.CancelState.RUNNING;
        }

        boolean isPending() {
            return state == Playlist.PlaylistFileHandler.CancelState.PENDING;
        }
    }
}
