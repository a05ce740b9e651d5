/*
 * Runnable that removes dialog 3 from the owner and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.quaririo.kicauburungmasteran;

import android.widget.Toast;

final class Audio277702_TrackInfoErrorToast implements Runnable
{
	final Audio277702 owner;

	Audio277702_TrackInfoErrorToast(Audio277702 audio277702)
	{
		owner = audio277702;
	}
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
