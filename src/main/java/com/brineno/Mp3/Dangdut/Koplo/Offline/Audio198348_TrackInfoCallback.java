/*
 * Receives a tagged track's tags, read off the UI thread, and shows them with the playlist's title
 * and description in dialog 2, after closing progress dialog 3.
 */
package com.brineno.Mp3.Dangdut.Koplo.Offline;

final class Audio198348_TrackInfoCallback
  implements TrackInfoCallback
{

	Audio198348_TrackInfoCallback(Audio198348 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        Audio198348.resetTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio198348.refreshTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        // The views are filled here and again by onPrepareDialog when dialog 2 is shown.
        Audio198348.updateTrackInfoViews(owner);
        owner.showDialog(2);
    }

    final Audio198348 owner;
    final AudioItem item;
}
