package com.quaririo.kicauburungmasteran;

final class Audio277702$17 implements TrackInfoCallback
{
	final AudioItem item;
	final Audio277702 this$0;

	Audio277702$17(Audio277702 audio277702, AudioItem audioItem)
	{
		this$0 = audio277702;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 shows the track details.
		this$0.removeDialog(3);
		Audio277702.access$5300(this$0);
		this$0.trackTitle = item.title;
		// With no track info, the artist, album and genre are set to empty strings, so no values
		// from an earlier track stay on screen.
		if (trackinfo != null)
		{
			this$0.trackArtist = trackinfo.artist;
			this$0.trackAlbum = trackinfo.album;
			this$0.trackGenre = trackinfo.genre;
		} else
		{
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackGenre = "";
		}
		this$0.trackComment = "";
		this$0.trackUrl = item.url;
		Audio277702.access$5100(this$0);
		this$0.trackInfoShown = true;
		Audio277702.access$5500(this$0);
		this$0.showDialog(2);
	}
}
