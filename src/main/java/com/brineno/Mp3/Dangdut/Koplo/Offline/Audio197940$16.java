package com.brineno.Mp3.Dangdut.Koplo.Offline;

final class Audio197940$16 implements ShoutcastInfoTask.TrackCallback {
    final Audio197940 outer;
    final AudioItem audioItem;

    Audio197940$16(Audio197940 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
        outer.showTrackInfo(audioItem, shoutcastInfo);
    }

    @Override
    public final void onResponse(String s, int i) {
        // Only codes -3 and -1 store the message. Other errors are ignored.
        switch (i) {
            case -3:
            case -1:
                // The error text is kept on the outer activity for later display.
                outer.lastHtml = s;
                break;
            default:
                break;
        }
    }
}
