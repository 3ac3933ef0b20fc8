/*
 * Shows the tags of one track in an Audio197940 screen once they arrive. The callback closes
 * dialog 3, resets the screen's track-info fields, then fills them: title and description from the
 * AudioItem, and artist, album and year from the tags, or blanks when trackInfo is null. It then
 * refreshes the fields and views and opens dialog 2.
 */
package com.brineno.Mp3.Dangdut.Koplo.Offline;

final class Audio197940_TrackInfoCallback implements TrackInfoCallback {
    final Audio197940 outer;
    final AudioItem audioItem;

    Audio197940_TrackInfoCallback(Audio197940 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio197940.resetTrackInfo(outer);
        outer.trackInfoTitle = audioItem.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is always left empty.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        Audio197940.refreshTrackInfoFields(outer);
        outer.showingTrackInfo = true;
        Audio197940.updateTrackInfoViews(outer);
        outer.showDialog(2);
    }
}
