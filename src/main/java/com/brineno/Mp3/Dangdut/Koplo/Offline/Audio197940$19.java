package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.widget.Toast;

final class Audio197940$19 implements Runnable {

    final Audio197940 outer;

    Audio197940$19(Audio197940 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
