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
		// Same result as a track-info callback with no info: only the title and description come
		// from the item.
		this$0.removeDialog(3);
		this$0.trackInfoScrollY = 0;
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
