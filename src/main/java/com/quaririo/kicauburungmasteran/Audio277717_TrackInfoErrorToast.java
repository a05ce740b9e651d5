/*
 * Runnable that removes dialog 3 from the activity, then shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.quaririo.kicauburungmasteran;

import android.widget.Toast;

/**
	 * Reports that the track info could not be fetched.
	 */
	final class Audio277717_TrackInfoErrorToast implements Runnable {
		final Audio277717 activity;

		Audio277717_TrackInfoErrorToast(final Audio277717 activity) {
			this.activity=activity;
		}

		@Override
		public final void run() {
			activity.removeDialog(3);
			Toast.makeText(activity, 
					R.string.unable_to_get_track_info, 
					Toast.LENGTH_LONG).show();			
		}
	}
