package com.quaririo.kicauburungmasteran;

/**
 * Callback that fills the owner's track info fields for one item and opens dialog 2.
 */
final class Audio277702_TrackInfoShowCallback implements TrackInfoCallback
{
	final AudioItem item;
	final Audio277702 owner;

	Audio277702_TrackInfoShowCallback(Audio277702 audio277702, AudioItem audioItem)
	{
		owner = audio277702;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 shows the track details.
		owner.removeDialog(3);
		// Scroll reset so dialog 2 opens at the top.
		owner.trackInfoScrollY = 0;
		owner.trackInfoTitle = item.title;
		// With no track info, the artist, album and year are set to empty strings, so no values
		// from an earlier track stay on screen.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always blank on this path, even when track info is present.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
