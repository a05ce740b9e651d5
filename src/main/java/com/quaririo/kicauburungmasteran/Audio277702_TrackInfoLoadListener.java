/*
 * RemoteInfoTask listener for one item: stats go to the owner's showTrackInfo, and some errors
 * keep their html.
 */
package com.quaririo.kicauburungmasteran;

final class Audio277702_TrackInfoLoadListener implements RemoteInfoTask.Listener
{
	final AudioItem item;
	final Audio277702 owner;
	
	Audio277702_TrackInfoLoadListener(Audio277702 audio277702, AudioItem audioItem)
	{
		owner = audio277702;
		item = audioItem;
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Codes -3 and -1 store the html; other codes are ignored.
		if (errorCode == -3 || errorCode == -1)
			owner.lastBadHtml = html;
	}

	@Override
	public final void onLoaded(StreamStats stats)
	{
		owner.showTrackInfo(item, stats);
	}
}
