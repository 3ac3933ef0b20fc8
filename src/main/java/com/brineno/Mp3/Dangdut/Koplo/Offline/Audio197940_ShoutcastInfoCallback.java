/*
 * Callback given to a ShoutcastInfoTask for one audio item. Loaded info goes to
 * outer.showTrackInfo for that same item. The raw response of an HTTP_ERROR or NO_SONG result is
 * kept in outer.lastHtml.
 */
package com.brineno.Mp3.Dangdut.Koplo.Offline;

final class Audio197940_ShoutcastInfoCallback implements ShoutcastInfoTask.TrackCallback {
    final Audio197940 outer;
    final AudioItem audioItem;

    Audio197940_ShoutcastInfoCallback(Audio197940 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
        outer.showTrackInfo(audioItem, shoutcastInfo);
    }

    @Override
    public final void onResponse(String html, int code) {
        // Only HTTP_ERROR and NO_SONG store the message. Other errors are ignored.
        switch (code) {
            case ShoutcastInfoTask.HTTP_ERROR:
            case ShoutcastInfoTask.NO_SONG:
                outer.lastHtml = html;
                break;
            // Any other code leaves lastHtml unchanged, so it may still hold an earlier response.
            default:
                break;
        }
    }
}
