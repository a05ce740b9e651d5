/*
 * Receives the result of a track lookup for one item and shows it. It removes dialog 3, fills the
 * activity's track-info fields from the item's title and description and from the result's artist,
 * album and year, marks the info as showing and shows dialog 2.
 */
package com.quaririo.kicauburungmasteran;

final class Audio277724_TrackInfoShowCallback
    implements TrackInfoCallback {

	final Audio277724 activity;
    final AudioItem item;

    Audio277724_TrackInfoShowCallback(Audio277724 audio277724, AudioItem audioItem) {
        activity = audio277724;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
    	activity .removeDialog(3);
    	activity .onCreateTrackInfoDialog();
        activity .trackInfoTitle = item.title;
        if (trackInfo != null) {
        	activity .trackInfoArtist = trackInfo.artist;
        	activity .trackInfoAlbum = trackInfo.album;
        	activity .trackInfoYear = trackInfo.year;
        } else {
        	activity .trackInfoArtist = "";
        	activity .trackInfoAlbum = "";
        	activity .trackInfoYear = "";
        }
        activity .trackInfoShoutcast = "";
        activity .trackInfoDescription = item.description;
        activity .onPrepareTrackInfoDialog();
        activity .trackInfoShowing = true;
        activity .discardTrackInfoDialog();
        activity .showDialog(2);
    }
}
