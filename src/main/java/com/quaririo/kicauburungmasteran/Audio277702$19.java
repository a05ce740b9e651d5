package com.quaririo.kicauburungmasteran;

import android.widget.Toast;

final class Audio277702$19 implements Runnable
{
	final Audio277702 this$0;

	Audio277702$19(Audio277702 audio277702)
	{
		this$0 = audio277702;
	}
	@Override
	public final void run()
	{
		// Dialog 3 is dismissed and a long toast reports that the track info could not be fetched.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
