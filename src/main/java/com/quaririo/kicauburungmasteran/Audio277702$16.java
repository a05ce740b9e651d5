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
	public final void onStatus(String s, int i)
	{
		// Only statuses -3 and -1 store the message as the stream error; other codes are ignored.
		if (i == -3 || i == -1)
			this$0.streamError = s;
	}

	@Override
	public final void onStreamStats(StreamStats streamstats)
	{
		Audio277702.access$3300(this$0, item, streamstats);
	}
}
