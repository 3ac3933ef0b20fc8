package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * A MediaPlayer for one track: it starts playing as soon as the track is prepared.
 */
class AudioPlayer {
    enum Action {
        SEEK_TO
    }

    private static final String ASSET_PREFIX = "file:///android_asset/";

    final MediaPlayer mediaPlayer = new MediaPlayer();

    AudioPlayer(Context context, String url, int streamType, final MediaPlayer.OnPreparedListener onPrepared) throws IOException {
        mediaPlayer.setAudioStreamType(streamType);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                onPrepared.onPrepared(mp);
            }
        });
        try (AssetFileDescriptor asset = openAsset(context, url)) {
            if (asset != null) {
                mediaPlayer.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            } else {
                mediaPlayer.setDataSource(context, Uri.parse(url));
            }
        }
    }

    /**
     * The asset a file:///android_asset/ URL names, or null for any other URL.
     */
    static AssetFileDescriptor openAsset(Context context, String url) throws IOException {
        return url.startsWith(ASSET_PREFIX) ? context.getAssets().openFd(url.substring(ASSET_PREFIX.length())) : null;
    }

    /**
     * A live stream has no duration, so it can't seek.
     */
    boolean supports(Action action) {
        return action == Action.SEEK_TO && mediaPlayer.getDuration() > 0;
    }

    void seekTo(int millis) {
        mediaPlayer.seekTo(millis);
    }
}
