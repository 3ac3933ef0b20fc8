/*
 * Runnable that shows the track info dialog for an item without stream metadata. It removes dialog
 * 3 and resets the info state. It then fills the title and description from the audio item and
 * leaves the other fields blank. Last, it refreshes the fields, marks info as showing and shows
 * dialog 2.
 */
package com.brineno.Mp3.Dangdut.Koplo.Offline;

final class Audio197940_NoTrackInfo implements Runnable {
    final Audio197940 outer;
    final AudioItem audioItem;

    Audio197940_NoTrackInfo(Audio197940 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio197940.resetTrackInfo(outer);
        Audio197940.updateTrackInfoViews(outer);
        // The fields are set after the reset and view update, so refreshTrackInfoFields shows
        // these values and not the cleared ones.
        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        Audio197940.refreshTrackInfoFields(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
