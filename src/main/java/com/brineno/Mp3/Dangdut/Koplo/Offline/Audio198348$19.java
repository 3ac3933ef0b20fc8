package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.widget.Toast;

final class Audio198348$19
  implements Runnable
{

    final Audio198348 owner;

    Audio198348$19(Audio198348 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and shows the message for the long toast duration, since 1 is
        // Toast.LENGTH_LONG.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
