package com.quaririo.kicauburungmasteran;

final class Audio277702$16 implements RemoteInfoTask.Listener
{
	final AudioItem item;
	final Audio277702 this$0;
	
	Audio277702$16(Audio277702 audio277702, AudioItem audioItem)
	{
		this$0 = audio277702;
		item = audioItem;
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only statuses -3 and -1 store the message as the stream error; other codes are ignored.
		if (i == -3 || i == -1)
			this$0.lastBad7Html = s;
	}

	@Override
	public final void onLoaded(StreamStats streamstats)
	{
		this$0.showTrackInfo(item, streamstats);
	}
}
