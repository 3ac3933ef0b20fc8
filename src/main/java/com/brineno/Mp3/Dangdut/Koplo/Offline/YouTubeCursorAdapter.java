/*
 * Shows a video cursor's rows in a RecyclerView, binding title, description and thumbnail and
 * keeping each row's video id in its holder. The cursor arrives later through swapCursor and may
 * be null, which shows an empty list. A tap tries the YouTube app link and falls back to the watch
 * page.
 */
package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * The videos of a cursor: title, description and thumbnail; a tap opens the video in the YouTube
 * app, or on the web without it.
 */
public class YouTubeCursorAdapter extends RecyclerView.Adapter<YouTubeCursorAdapter.VideoHolder> {
    private final Context context;
    /**
     * The adapter never closes a cursor; whoever supplies one keeps it open while it is shown and
     * closes it.
     */
    private Cursor cursor;

    public YouTubeCursorAdapter(Context context) {
        this.context = context;
    }

    public void swapCursor(Cursor newCursor) {
        cursor = newCursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VideoHolder(LayoutInflater.from(context).inflate(R.layout.youtube_item, parent, false));
    }

    @Override
    public void onBindViewHolder(VideoHolder holder, int position) {
        // Each column is found by name and throws if the query left it out.
        cursor.moveToPosition(position);
        holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        holder.description.setText(cursor.getString(cursor.getColumnIndexOrThrow("description")));
        // Kept on the holder because a click comes later, when the cursor points elsewhere.
        holder.videoId = cursor.getString(cursor.getColumnIndexOrThrow("video_id"));
        Glide.with(context).load(cursor.getString(cursor.getColumnIndexOrThrow("thumb"))).into(holder.thumb);
    }

    final class VideoHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;
        final TextView description;
        final ImageView thumb;
        String videoId;

        VideoHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.video_title);
            description = (TextView) view.findViewById(R.id.video_description);
            thumb = (ImageView) view.findViewById(R.id.video_thumb);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            ExternalLinkHelper.openMarketLink(context, "vnd.youtube:" + videoId, "https://www.youtube.com/watch?v=" + videoId);
        }
    }
}
