/*
 * Runs each request on the IntentService worker thread. onHandleIntent brackets the request with
 * two broadcasts and has read fetch and pull-parse the feed into a title plus one ContentValues
 * per entry. Only after that does it write through the ContentResolver. Each video is upserted
 * under the pair channel_id and video_id and stamped with one refresh date, which lets a later
 * delete find the rows the feed dropped. Nothing is written until parsing has fully succeeded, so
 * a feed that fails to parse changes nothing.
 */
package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Refreshes a channel from its YouTube Atom feed (URL): stores the channel's title and each video,
 * removes the videos the feed no longer has when asked, and records the refresh date the video
 * list filters on. FEED_STARTING and FEED_PROCESSED (also after a failure) carry the URL.
 */
public class YouTubeService extends IntentService {
    /**
     * Joined with FEED_STARTING or FEED_PROCESSED to make the two broadcast action names.
     */
    private static final String PREFIX = "com.brineno.Mp3.Dangdut.Koplo.Offline.intent.action.";
    /**
     * Name of a SharedPreferences file keyed by the channel id in decimal, holding that channel's
     * last successful refresh date.
     */
    static final String REFRESH_DATES = "com.brineno.Mp3.Dangdut.Koplo.Offline.YouTubeRefreshDates";

    public YouTubeService() {
        super("YouTubeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        // Defaults to -1 when the extra is absent, and that value then becomes the channel key of
        // every query and write below.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        sendBroadcast(new Intent(PREFIX + "FEED_STARTING").addCategory(Intent.CATEGORY_DEFAULT).putExtra("URL", url));
        try {
            // Read once before any work, so every video row of this run and the stored preference
            // share exactly the same value; the delete below depends on that equality.
            String refreshDate = DateHelper.getCurrentDate();
            List<ContentValues> videos = new ArrayList<>();
            String title = read(url, videos);
            ContentResolver resolver = getContentResolver();
            String channel = Long.toString(channelId);

            ContentValues channelValues = new ContentValues();
            channelValues.put("title", title);
            channelValues.put("link", url);
            // Matched by _id only; the feed URL is kept as the channel's link.
            resolver.update(YouTubeContract.Channels.CONTENT_URI, channelValues, "_id=?", new String[]{channel});
            for (ContentValues video : videos) {
                video.put("channel_id", channelId);
                video.put("last_update", refreshDate);
                String[] key = {channel, video.getAsString("video_id")};
                // Decides between update and insert; a null cursor is treated as not stored, so
                // the video is inserted.
                Cursor known = resolver.query(YouTubeContract.Videos.CONTENT_URI, new String[]{"_id"}, "channel_id=? AND video_id=?", key, null);
                boolean stored = known != null && known.moveToFirst();
                if (known != null) {
                    known.close();
                }
                if (stored) {
                    resolver.update(YouTubeContract.Videos.CONTENT_URI, video, "channel_id=? AND video_id=?", key);
                } else {
                    resolver.insert(YouTubeContract.Videos.CONTENT_URI, video);
                }
            }
            // Example: rows A and B carry an earlier date and the feed now holds B and C. B is
            // updated and C inserted with this run's date, so only A keeps an older last_update
            // and is deleted.
            if (intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false)) {
                resolver.delete(YouTubeContract.Videos.CONTENT_URI, "channel_id=? AND last_update<>?", new String[]{channel, refreshDate});
            }
            // Reached only when every write above succeeded; commit writes synchronously before
            // the finishing broadcast.
            getSharedPreferences(REFRESH_DATES, Context.MODE_PRIVATE).edit().putString(channel, refreshDate).commit();
        } catch (IOException | XmlPullParserException | RuntimeException e) {
            // the list stays as it was
        }
        // Sent after success and after any caught IO, parse or runtime failure alike.
        sendBroadcast(new Intent(PREFIX + "FEED_PROCESSED").addCategory(Intent.CATEGORY_DEFAULT).putExtra("URL", url));
    }

    /**
     * Reads the feed's videos into the list and returns the channel's title.
     */
    private static String read(String url, List<ContentValues> videos) throws IOException, XmlPullParserException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, getName returns prefixed names such as yt:videoId and
            // media:thumbnail, which the comparisons below match literally.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            String channelTitle = null;
            ContentValues video = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Null for text and other non-tag events, so every comparison keeps the literal on
                // the left.
                String name = parser.getName();
                if (event == XmlPullParser.END_TAG && "entry".equals(name)) {
                    // An entry lacking yt:videoId rejects the whole feed, and since writing starts
                    // only after read returns, nothing is stored.
                    if (video.getAsString("video_id") == null) {
                        throw new XmlPullParserException("A video without id in " + url);
                    }
                    videos.add(video);
                    video = null;
                } else if (event != XmlPullParser.START_TAG) {
                    continue;
                } else if ("entry".equals(name)) {
                    video = new ContentValues();
                } else if (video == null && "title".equals(name) && channelTitle == null) {
                    // Only the first title seen outside any entry is taken as the channel's title.
                    channelTitle = parser.nextText();
                } else if (video != null && ("yt:videoId".equals(name) || "title".equals(name) || "published".equals(name)
                        || "media:description".equals(name))) {
                    // Maps yt:videoId to video_id, published to pubdate, title to title and
                    // media:description to description.
                    String column = name.equals("yt:videoId") ? "video_id" : name.equals("published") ? "pubdate"
                            : name.equals("title") ? "title" : "description";
                    // nextText returns the element's text and leaves the parser on its end tag.
                    video.put(column, parser.nextText());
                } else if (video != null && "media:thumbnail".equals(name)) {
                    // The attribute is looked up with a null namespace because namespace
                    // processing is off.
                    video.put("thumb", parser.getAttributeValue(null, "url"));
                }
            }
            if (channelTitle == null) {
                throw new XmlPullParserException("No channel title in " + url);
            }
            return channelTitle;
        } finally {
            // Runs even when parsing throws.
            connection.disconnect();
        }
    }
}
