package com.quaririo.kicauburungmasteran;

final class Audio277702$18 implements Runnable
{
	final AudioItem item;
	final Audio277702 this$0;

	Audio277702$18(Audio277702 audio277702, AudioItem audioItem)
	{
		this$0 = audio277702;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		// Same result as a track-info callback with no info: only the title and URL come from the
		// item.
		this$0.removeDialog(3);
		Audio277702.access$5300(this$0);
		Audio277702.access$5500(this$0);
		this$0.trackTitle = item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackGenre = "";
		this$0.trackComment = "";
		this$0.trackUrl = item.url;
		Audio277702.access$5100(this$0);
		this$0.trackInfoShown = true;
		this$0.showDialog(2);
	}
}
