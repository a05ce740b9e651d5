/*
 * Runnable for a failed track-info lookup: it removes dialog 3 from the owner, then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.quaririo.kicauburungmasteran;

import android.widget.Toast;

final class Audio277699_TrackInfoErrorToast
        implements Runnable
{
    final Audio277699 owner;

    Audio277699_TrackInfoErrorToast(Audio277699 audio)
    {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
