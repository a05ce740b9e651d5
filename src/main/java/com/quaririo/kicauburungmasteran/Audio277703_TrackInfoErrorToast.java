package com.quaririo.kicauburungmasteran;

import android.widget.Toast;

/**
 * Failure path runnable: closes dialog 3 and shows a toast without opening dialog 2.
 */
final class Audio277703_TrackInfoErrorToast implements Runnable
{

    Audio277703_TrackInfoErrorToast(Audio277703 audio277703)
    {
        super();
        owner = audio277703;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // The progress dialog 3 is closed first so the message is not hidden behind it.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio277703 owner;
}
