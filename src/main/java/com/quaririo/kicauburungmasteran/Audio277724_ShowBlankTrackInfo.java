/*
 * Fills the activity's track-info fields for one item with just its title and description, leaving
 * album, artist, year and shoutcast as empty strings. It then marks the info as showing and shows
 * dialog 2, having first removed dialog 3.
 */
package com.quaririo.kicauburungmasteran;

final class Audio277724_ShowBlankTrackInfo
    implements Runnable {

    final Audio277724 activity;
	final AudioItem item;

	Audio277724_ShowBlankTrackInfo(Audio277724 audio277724, AudioItem audioItem) {
        activity = audio277724;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity .removeDialog(3);
        activity .onCreateTrackInfoDialog();
        activity .discardTrackInfoDialog();
        activity .trackInfoTitle = item.title;
        activity .trackInfoAlbum = "";
        activity .trackInfoArtist = "";
        activity .trackInfoYear = "";
        activity .trackInfoShoutcast = "";
        activity .trackInfoDescription = item.description;
        activity .onPrepareTrackInfoDialog();
        activity .trackInfoShowing = true;
        activity .showDialog(2);
    }
}
