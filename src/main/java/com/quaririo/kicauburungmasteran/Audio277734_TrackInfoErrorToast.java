/*
 * Run as a Runnable, it removes dialog 3 from the owner and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.quaririo.kicauburungmasteran;

import android.widget.Toast;

final class Audio277734_TrackInfoErrorToast implements Runnable
{
    final Audio277734 owner;

    Audio277734_TrackInfoErrorToast (final Audio277734 audio)
    {
        this.owner = audio;
    }

    @Override
    public final void run ()
    {
        this.owner.removeDialog (3);
        Toast.makeText (this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show ();
    }
}
