/*
 * Runnable that removes dialog 3 from the owner, then shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.quaririo.kicauburungmasteran;

import android.widget.Toast;

final class Audio277701_TrackInfoErrorToast implements Runnable {
  final Audio277701 owner;

  Audio277701_TrackInfoErrorToast(Audio277701 audio277701) {
    owner = audio277701;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
