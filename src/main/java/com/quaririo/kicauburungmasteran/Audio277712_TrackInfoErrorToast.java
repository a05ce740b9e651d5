/*
 * Runnable that removes dialog 3 from the owner, then shows the unable_to_get_track_info string in
 * a long toast.
 */
package com.quaririo.kicauburungmasteran;

import android.widget.Toast;

final class Audio277712_TrackInfoErrorToast
    implements Runnable
{

    Audio277712_TrackInfoErrorToast(Audio277712 audio)
    {
        owner = audio;
    }

    final Audio277712 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
