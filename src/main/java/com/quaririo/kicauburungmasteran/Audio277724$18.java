package com.quaririo.kicauburungmasteran;

final class Audio277724$18
    implements Runnable {

    final Audio277724 activity;
	final AudioItem val$item;

	Audio277724$18(Audio277724 audio277724, AudioItem audiositem) {
        activity = audio277724;
        val$item = audiositem;
    }

    /**
     * Fallback when no track info is available: title and description come from the item, and the
     * other fields are empty.
     */
    @Override
    public final void run() {
        activity .removeDialog(3);
        activity .onCreateTrackInfoDialog();
        activity .discardTrackInfoDialog();
        activity .trackInfoTitle = val$item.title;
        activity .trackInfoAlbum = "";
        activity .trackInfoArtist = "";
        activity .trackInfoYear = "";
        activity .trackInfoShoutcast = "";
        activity .trackInfoDescription = val$item.description;
        activity .onPrepareTrackInfoDialog();
        activity .trackInfoShowing = true;
        activity .showDialog(2);
    }
}
