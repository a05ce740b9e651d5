package com.quaririo.kicauburungmasteran;

/**
 * Fills the activity's track info fields from a loaded TrackInfo and opens its info dialog. Title
 * and description always come from the item, whatever info arrives.
 */
final class Audio277717_TrackInfoShowCallback implements TrackInfoCallback {
	final Audio277717 activity;
	final AudioItem item;
	Audio277717_TrackInfoShowCallback(final Audio277717 activity, final AudioItem item) {
		this.activity=activity;
		this.item=item;
	}
	/**
	 * Shows the track info dialog for the item, with the details of 
	 * {@code info} when there are any.
	 * @param info {@code TrackInfo}
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		activity.trackInfoTitle = item.title;
		// A null info clears artist, album and year, so values from a previous track are not
		// shown.
		if(null != info) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is always cleared for this path.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		// The new dialog opens at the top, not at an earlier track's scroll offset.
		activity.trackInfoScrollY = 0;
		// Set before showDialog so the activity knows the dialog is up when it is created.
		activity.trackInfoShowing = true;
		activity.showDialog(2);
	}

}
