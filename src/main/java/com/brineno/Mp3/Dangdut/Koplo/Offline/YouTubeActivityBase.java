/*
 * Shows the videos of one YouTube feed in a RecyclerView, loaded by a CursorLoader from the videos
 * content provider, and keeps that feed fresh through YouTubeService. refreshFeed ensures a
 * channel row exists, skips a non-forced refresh when its last_update is under five minutes old,
 * then clears last_update, registers a response receiver and starts the service. When a finished
 * FEED_PROCESSED broadcast for this feed arrives, the receiver hides progress, unregisters itself
 * and stamps a new last_update. Progress is shown as the refresh menu item's action view.
 * Subclasses supply the feed URL, the adapter and the refresh start and complete hooks.
 */
package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase extends AndromoActivity implements LoaderManager.LoaderCallbacks {
    /**
     * This activity's own feed, set in onCreate; both receivers match broadcasts against it.
     */
    private String feedUrl;
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    protected YouTubeCursorAdapter adapter;
    /**
     * Non-null only while a refresh is running; refreshFeed does nothing while it is set, so two
     * refreshes never overlap.
     */
    private YouTubeResponseReceiver responseReceiver;
    private YouTubeStartReceiver startReceiver;
    private MenuItem refreshMenuItem;
    /**
     * Set when showProgress runs before the options menu exists, so onCreateOptionsMenu can show
     * the spinner later.
     */
    private boolean progressPending;
    int themeId = -1;
    /**
     * Stays -1 until refreshFeed reads back the channel row; the receiver's update and the
     * loader's selection both use it.
     */
    private long channelId = -1;
    private int appRater = 0;
    private int rateMsgLen = 0;
    private int rateMsg = 0;
    private int rateCtr = 0;

    public class YouTubeResponseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            boolean starting = intent.getBooleanExtra("STARTING", false);

            if (intent.getAction().equals("com.brineno.Mp3.Dangdut.Koplo.Offline.intent.action.FEED_STARTING")) {
                showProgress();
            } else if ((url != null) && url.equals(feedUrl)) {
                // A FEED_PROCESSED broadcast with STARTING false means the service has finished
                // this feed.
                if (starting) {
                    showProgress();
                } else {
                    hideProgress();
                    // Clearing the receiver lets the next refreshFeed call start a new refresh.
                    unregisterResponseReceiver();
                    // Refresh has finished, so update the last refresh time
                    String last = DateHelper.getCurrentDate();
                    ContentResolver cr = getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put("last_update", last);
                    cr.update(YouTubeContract.Channels.CONTENT_URI, values, "_id=?", new String[]{"" + channelId});
                }
            }
        }
    }

    public class YouTubeStartReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");

            // If we weren't paused but got a FEED_STARTING intent, show the progress indicator
            if ((url != null) && url.equals(feedUrl)) {
                showProgress();
            }
        }
    }

    /**
     * The null check prevents double registration; onPause unregisters it and sets it back to
     * null.
     */
    private void registerStartReceiver() {
        if (startReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brineno.Mp3.Dangdut.Koplo.Offline.intent.action.FEED_STARTING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new YouTubeStartReceiver();
            registerReceiver(startReceiver, filter);
        }
    }

    protected abstract String getFeedUrl();

    public final void refreshFeed(boolean forceRefresh) {
        // An empty or null feed URL has nothing to fetch, so no channel row is made and no
        // receiver is registered.
        if ((responseReceiver != null) || (feedUrl == null) || feedUrl.equals("")) {
            // Refresh already in progress, don't trigger another one
            // or we don't have a feed URL (custom channel)
        } else {
            ContentResolver cr = getContentResolver();
            ContentValues values = new ContentValues();

            // Add default values for the channel record
            String url = feedUrl;
            values.put("title", url);
            values.put("link", url);

            // Add this channel to the database
            Uri uri = cr.insert(YouTubeContract.Channels.CONTENT_URI, values);
            String current = DateHelper.getCurrentDate();

            // Query to see when this feed was last refreshed
            boolean refresh = true;
            // The row is read back through the URI returned by insert, and parseId below takes the
            // trailing row id from that URI.
            Cursor cursor = cr.query(uri, null, null, null, null);

            // If the row cannot be read, no refresh happens and channelId keeps its previous
            // value.
            if ((cursor == null) || !cursor.moveToFirst()) {
                refresh = false;
            } else {
                channelId = ContentUris.parseId(uri);

                if (!forceRefresh) {
                    String last = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));

                    if ((last == null) || last.equals("")) {
                        // Never been refreshed
                    } else {
                        // Only refresh if it's been more than 5 minutes between each
                        Date lastDate = DateHelper.parseDate(last);

                        if (lastDate != null) {
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(lastDate);
                            // Example: a last update at 10:00 gives 10:05; at 10:03 compareTo is
                            // positive and the refresh is skipped, at 10:06 it is negative and the
                            // refresh runs, and at exactly 10:05 it is zero, so it is skipped.
                            cal.add(Calendar.MINUTE, 5);
                            Date fiveMinsAfter = cal.getTime();

                            Date now = DateHelper.parseDate(current);
                            // Starting at -1 means the refresh still runs when the current date
                            // cannot be parsed; an unparseable last date also leaves refresh true.
                            int comparison = -1;

                            if ((fiveMinsAfter != null) && (now != null)) {
                                comparison = fiveMinsAfter.compareTo(now);
                            }

                            if (comparison < 0) {
                                // It's been longer than 5 minutes, do the refresh
                            } else {
                                // No need to refresh this feed, try again in a few minutes
                                refresh = false;
                            }
                        }
                    }
                }

                cursor.close();
            }

            if (refresh) {
                // A forced refresh from the menu does not call the onRefreshStarting hook.
                if (!forceRefresh) {
                    onRefreshStarting();
                }

                // Register a new receiver for the service to broadcast on
                IntentFilter filter = new IntentFilter("com.brineno.Mp3.Dangdut.Koplo.Offline.intent.action.FEED_PROCESSED");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                responseReceiver = new YouTubeResponseReceiver();
                // The receiver is registered before the service starts, so the finished broadcast
                // cannot arrive unheard.
                registerReceiver(responseReceiver, filter);

                // Clear the last refresh time from the DB
                ContentValues reset = new ContentValues();
                // With last_update empty, a refresh that never finishes, for example because
                // onPause stops the service, is retried at once by the next non-forced call.
                reset.put("last_update", "");
                cr.update(YouTubeContract.Channels.CONTENT_URI, reset, "_id=?", new String[]{"" + channelId});

                // Refresh contents from feed
                Intent service = new Intent(this, YouTubeService.class);
                service.putExtra("URL", feedUrl);
                service.putExtra("CHANNEL_ID", channelId);
                service.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
                startService(service);
            } else {
                // The channel could not be read, or the feed was last refreshed only recently
                unregisterResponseReceiver();
            }
        }
    }

    protected abstract YouTubeCursorAdapter createAdapter();

    protected abstract void onRefreshComplete();

    protected abstract void onRefreshStarting();

    /**
     * Nulling the field is what lets refreshFeed run again.
     */
    protected final void unregisterResponseReceiver() {
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    /**
     * Replaces the refresh item with an indeterminate spinner, or defers it until the menu is
     * inflated.
     */
    protected final void showProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * onRefreshComplete runs on every call, including the one from onPause, not only after a
     * finished refresh.
     */
    protected final void hideProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        onRefreshComplete();
        progressPending = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be read before refreshFeed, which depends on it.
        feedUrl = getFeedUrl();

        // The theme is read only once per instance, unless themeId was already set.
        if (themeId == -1) {
            themeId = ThemeHelper.resolveThemeId(this);
        }

        // findViewById returns null unless a layout with R.id.recycler is already set, in which
        // case the next line throws.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = createAdapter();

        if (adapter != null) {
            recyclerView.setAdapter(adapter);
        }

        registerStartReceiver();
        // refreshFeed runs before initLoader so that channelId is already set when onCreateLoader
        // builds its selection.
        refreshFeed(false);

        // If the feed has url, add cursor loader
        if ((feedUrl != null) && !feedUrl.equals("")) {
            // Loader id 1 is the only id that onLoadFinished hands to the adapter.
            getSupportLoaderManager().initLoader(1, null, this);
        }
        AdLoader.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = new String[]{"_id", "title", "video_id", "description", "pubdate", "thumb"};
        String selection = "channel_id = ?";
        String channel = Long.toString(channelId);
        String[] selectionArgs = new String[]{channel};
        // Refresh dates are stored per channel, keyed by the channel id as a string; with no
        // entry, all videos of the channel are shown.
        SharedPreferences prefs = getSharedPreferences("com.brineno.Mp3.Dangdut.Koplo.Offline.YouTubeRefreshDates", Context.MODE_PRIVATE);
        String last = null;

        if (prefs != null) {
            last = prefs.getString(channel, null);
        }

        // Only show videos refreshed at or after the stored refresh date of this channel
        if (last != null) {
            // Example: for channel 7 with a stored date D, the selection becomes "channel_id = ?
            // AND last_update >= ?" with arguments "7" and D.
            selection += " AND last_update >= ?";
            selectionArgs = new String[]{channel, last};
        }

        return new CursorLoader(this, YouTubeContract.Videos.CONTENT_URI, projection, selection, selectionArgs, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshMenuItem = menu.findItem(R.id.refresh);

        // Applies a spinner requested before the menu existed.
        if (progressPending) {
            showProgress();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;

        switch (loader.getId()) {
            case 1:
                adapter.swapCursor(cursor);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Releases the old cursor so the adapter holds no reference to it after the loader resets.
        adapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Forcing bypasses the five-minute check, but a refresh already in progress still
                // blocks it.
                refreshFeed(true);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // All broadcast listening stops while paused; onResume registers again.
        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }

        unregisterResponseReceiver();
        hideProgress();
        // Stopping the service means its finished broadcast may never come, so last_update stays
        // empty and onResume's refreshFeed starts over.
        stopService(new Intent(this, YouTubeService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Together with refreshFeed, this restores what onPause tore down and re-checks whether
        // the feed is due for a refresh.
        registerStartReceiver();
        refreshFeed(false);
    }

    @Override
    protected void onStart() {
        super.onStart();


    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
