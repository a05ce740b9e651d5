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
		this$0.trackInfoScrollY = 0;
		this$0.trackInfoTitle = item.title;
		// With no track info, the artist, album and year are set to empty strings, so no values
		// from an earlier track stay on screen.
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
