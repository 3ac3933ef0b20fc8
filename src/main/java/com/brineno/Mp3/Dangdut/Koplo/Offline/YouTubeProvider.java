/*
 * Stores channels and videos in two SQLite tables and serves them through three uris: all
 * channels, one channel by id, and all videos. table, where and whereArgs turn a uri into a table
 * and a selection, adding an _id condition only for a single channel. Writes notify observers of
 * the uri they were given, and query registers its cursor on that uri. Inserting a channel whose
 * link is already stored returns that row's uri.
 */
package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The provider behind YouTubeContract, on SQLite. A channel is known by its link: inserting one
 * whose link is stored gives back that channel's uri.
 */
public class YouTubeProvider extends ContentProvider {
    private static final int CHANNELS = 1;
    private static final int CHANNEL = 2;
    private static final int VIDEOS = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(YouTubeContract.AUTHORITY, "channels", CHANNELS);
        MATCHER.addURI(YouTubeContract.AUTHORITY, "channels/#", CHANNEL);
        MATCHER.addURI(YouTubeContract.AUTHORITY, "videos", VIDEOS);
    }

    /**
     * The database opens lazily on the first getReadableDatabase or getWritableDatabase call.
     */
    private SQLiteOpenHelper database;

    @Override
    public boolean onCreate() {
        database = new SQLiteOpenHelper(getContext(), "youtube.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The UNIQUE link lets the database itself refuse a second row with the same link.
                db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT UNIQUE, last_update TEXT)");
                db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY AUTOINCREMENT, video_id TEXT, title TEXT, description TEXT,"
                        + " pubdate TEXT, thumb TEXT, channel_id INTEGER, last_update TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        // Relies on the codes' order: CHANNELS (1) and CHANNEL (2) give channels, and VIDEOS (3)
        // gives videos.
        return match <= CHANNEL ? "channels" : "videos";
    }

    /** The selection of a uri that names one row: its id goes first in the arguments. */
    private static String where(Uri uri, String selection) {
        if (MATCHER.match(uri) != CHANNEL) {
            return selection;
        }
        // For …/channels/7 with selection title=? and args {x}, this gives _id=? AND (title=?)
        // with args {7, x}; the brackets keep an OR in the selection from escaping the id
        // condition.
        return selection == null ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (MATCHER.match(uri) != CHANNEL) {
            return selectionArgs;
        }
        // The # pattern already ensures that the last segment is a number.
        String[] row = {Long.toString(ContentUris.parseId(uri))};
        return selectionArgs == null ? row : DatabaseUtils.appendSelectionArgs(row, selectionArgs);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = database.getReadableDatabase().query(table(uri), projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);
        // A change later notified on this uri reaches the cursor's observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        SQLiteDatabase db = database.getWritableDatabase();
        if (table.equals("channels")) {
            // A stored link returns its channel's uri without inserting or notifying, so adding
            // one channel twice yields one id.
            Cursor known = db.query("channels", new String[]{"_id"}, "link=?", new String[]{values.getAsString("link")}, null, null, null);
            try {
                if (known.moveToFirst()) {
                    return ContentUris.withAppendedId(YouTubeContract.Channels.CONTENT_URI, known.getLong(0));
                }
            } finally {
                known.close();
            }
        }
        long id = db.insert(table, null, values);
        notifyChange(uri);
        return ContentUris.withAppendedId(table.equals("channels") ? YouTubeContract.Channels.CONTENT_URI
                : YouTubeContract.Videos.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Observers are notified after every update, even when no row changed.
        int rows = database.getWritableDatabase().update(table(uri), values, where(uri, selection), whereArgs(uri, selectionArgs));
        notifyChange(uri);
        return rows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rows = database.getWritableDatabase().delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
        notifyChange(uri);
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        // One channel gives vnd.android.cursor.item/vnd.<authority>.channels; lists give the dir
        // form with channels or videos; unknown uris throw through table.
        return "vnd.android.cursor." + (MATCHER.match(uri) == CHANNEL ? "item" : "dir") + "/vnd." + YouTubeContract.AUTHORITY + "." + table(uri);
    }

    private void notifyChange(Uri uri) {
        Context context = getContext();
        context.getContentResolver().notifyChange(uri, null);
    }
}
