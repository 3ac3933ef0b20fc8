/*
 * Relays a stream's status-page result to the Audio198348 screen. Loaded info opens the track info
 * dialog, and an HTTP error or no-song response leaves the page text in lastHtml.
 */
package com.brineno.Mp3.Dangdut.Koplo.Offline;

final class Audio198348_ShoutcastInfoCallback
  implements ShoutcastInfoTask.TrackCallback
{

	Audio198348_ShoutcastInfoCallback(Audio198348 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastInfo)
    {
        // showTrackInfo closes the progress dialog and shows the stream's current song.
        owner.showTrackInfo(item, shoutcastInfo);
    }

    /**
     * Only HTTP_ERROR and NO_SONG keep the returned HTML on the owner. All other codes are ignored.
     */
    @Override
    public final void onResponse(String html, int code)
    {
        switch (code)
        {
            case ShoutcastInfoTask.HTTP_ERROR:
            case ShoutcastInfoTask.NO_SONG:
                owner.lastHtml = html;
                break;
            default:
                break;
        }
    }

    final Audio198348 owner;
    final AudioItem item;
}
