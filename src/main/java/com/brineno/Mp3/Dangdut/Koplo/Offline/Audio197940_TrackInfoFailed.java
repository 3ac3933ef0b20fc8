/*
 * Runs when track info can't be read: it closes the progress dialog (id 3) and shows a long toast.
 */
package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.widget.Toast;

final class Audio197940_TrackInfoFailed implements Runnable {

    final Audio197940 outer;

    Audio197940_TrackInfoFailed(Audio197940 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
