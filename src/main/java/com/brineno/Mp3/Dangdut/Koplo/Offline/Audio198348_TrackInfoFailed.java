package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.widget.Toast;

final class Audio198348_TrackInfoFailed
  implements Runnable
{

    final Audio198348 owner;

    Audio198348_TrackInfoFailed(Audio198348 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and shows the message for the long toast duration.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
