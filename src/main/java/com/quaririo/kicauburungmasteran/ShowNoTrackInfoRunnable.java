package com.quaririo.kicauburungmasteran;

import android.widget.Toast;

/** Runnable that tells the user that no track information could be retrieved. */
	final class ShowNoTrackInfoRunnable implements Runnable {

		// the owning activity
		private final Audio277694 owner;


		ShowNoTrackInfoRunnable(Audio277694 owner) {
			this.owner = owner;
		}

		@Override
		public void run() {
			// dismiss "operation in progress" dialog
			owner.removeDialog(3);
			// The progress dialog is removed even though no info dialog follows.
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
