package com.quaririo.kicauburungmasteran;

import android.widget.Toast;

/**
 * Class used to show an error when track information could not be found.
 */
final class TrackInfoErrorToast implements Runnable {

    final Audio277752 owner;

    /**
     * Constructor.
     * 
     * @param listenerActivity The activity.
     */
    TrackInfoErrorToast(final Audio277752 listenerActivity) {
        owner = listenerActivity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first so it does not stay up behind the toast.
        this.owner.removeDialog(3);

        Toast.makeText(this.owner,
        R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
    }
}
