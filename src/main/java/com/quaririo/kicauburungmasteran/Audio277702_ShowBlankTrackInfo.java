package com.quaririo.kicauburungmasteran;

/**
 * Fallback for one item that opens dialog 2 without track details.
 */
final class Audio277702_ShowBlankTrackInfo implements Runnable
{
	final AudioItem item;
	final Audio277702 owner;

	Audio277702_ShowBlankTrackInfo(Audio277702 audio277702, AudioItem audioItem)
	{
		owner = audio277702;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		// Same result as a track-info callback with no info: only the title and description come
		// from the item.
		owner.removeDialog(3);
		// Scroll reset so the dialog does not reopen at an earlier track's offset.
		owner.trackInfoScrollY = 0;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
