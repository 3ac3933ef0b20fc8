/*
 * Shows the track info dialog (id 2) for a track without tags or a status page, with only the
 * playlist's title and description.
 */
package com.brineno.Mp3.Dangdut.Koplo.Offline;

final class Audio198348_NoTrackInfo
  implements Runnable
{

    final Audio198348 owner;
    final AudioItem item;

    Audio198348_NoTrackInfo(Audio198348 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }
    
    @Override
	public final void run()
    {
        owner.removeDialog(3);
        Audio198348.resetTrackInfo(owner);
        Audio198348.updateTrackInfoViews(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio198348.refreshTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        // The early updateTrackInfoViews ran before these fields were set; onPrepareDialog writes
        // them into the views when dialog 2 is shown.
        owner.showDialog(2);
    }
}
