/*
 * Fills in YouTubeActivityBase's hooks for the app's video list: the feed url comes from a string
 * resource, rows go through YouTubeCursorAdapter, and the video_loading view shows only while a
 * refresh runs. The other overrides set the layout, toolbar, analytics label and parent lookup.
 */
package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.view.View;

/**
 * The app's video list: the channel of the youtube_feed_url setting.
 */
public class YouTubeChannelActivity extends YouTubeActivityBase {

    @Override
    protected String getFeedUrl() {
        return getString(R.string.youtube_feed_url);
    }

    @Override
    protected YouTubeCursorAdapter createAdapter() {
        return new YouTubeCursorAdapter(this);
    }

    @Override
    protected void onRefreshStarting() {
        findViewById(R.id.video_loading).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onRefreshComplete() {
        findViewById(R.id.video_loading).setVisibility(View.GONE);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "YouTube";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return new AndromoActivity.ParentChecker().isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // This layout must hold the video_loading view, which the refresh hooks find by id.
        setContentView(R.layout.youtube_list);
    }
}
