package com.brineno.Mp3.Dangdut.Koplo.Offline;

final class Audio198348$16
  implements ShoutcastInfoTask.TrackCallback
{

	Audio198348$16(Audio198348 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastInfo)
    {
        owner.showTrackInfo(item, shoutcastInfo);
    }

    /**
     * Only codes -3 and -1 keep the returned HTML on the owner. All other codes are ignored.
     */
    @Override
    public final void onResponse(String html, int code)
    {
        switch (code)
        {
            case -3:
            case -1:
                owner.lastHtml = html;
                break;
            default:
                break;
        }
    }

    final Audio198348 owner;
    final AudioItem item;
}
