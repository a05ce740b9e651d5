package com.quaririo.kicauburungmasteran;

/**
 * Shows the track info dialog with only the title and description when no lookup result is
 * available.
 */
final class TrackInfoFallback implements Runnable {

    private final Audio277705 audio;
    private final AudioItem item;

    TrackInfoFallback(Audio277705 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    // Runnable
    @Override
    public final void run() {
        audio.removeDialog(3);

        audio.resetTrackInfoViews();

        // The dialog is prepared before the fields are set; TrackInfoReadyCallback does these
        // steps the other way round.
        audio.prepareTrackInfoDialog();

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.updateTrackInfoDisplay();
        audio.showingTrackInfo = true;
        audio.showDialog( 2 );
    }
}
