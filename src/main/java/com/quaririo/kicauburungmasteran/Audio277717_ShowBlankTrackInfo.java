/*
 * Runnable that removes dialog 3, fills the activity's track-info fields from the item with
 * artist, album, year and shoutcast empty, resets the scroll and shows dialog 2.
 */
package com.quaririo.kicauburungmasteran;

final class Audio277717_ShowBlankTrackInfo implements Runnable {
	final Audio277717 activity;
	final AudioItem item;
	Audio277717_ShowBlankTrackInfo(final Audio277717 activity, final AudioItem item) {
		this.activity=activity;
		this.item=item;
	}
	/**
	 * Shows the track info dialog for the item without artist, album and year.
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.trackInfoScrollY = 0;
		// The flag trackInfoShowing is set just before dialog 2 is shown.
		activity.trackInfoShowing = true;
		activity.showDialog(2);
	}

}
