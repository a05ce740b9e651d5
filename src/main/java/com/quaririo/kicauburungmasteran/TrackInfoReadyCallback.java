package com.quaririo.kicauburungmasteran;

final class TrackInfoReadyCallback implements TrackInfoCallback {

    private final Audio277705 audio;
    private final AudioItem item;

    TrackInfoReadyCallback(Audio277705 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    // TrackInfoCallback
    @Override
    public final void onTrackInfoReady(TrackInfo trackInfo) {
        // Removes dialog 3 before dialog 2 is shown with the results.
        audio.removeDialog(3);

        audio.resetTrackInfoViews();

        // With no track info, artist, album and year are blanked so values from an earlier track
        // are not shown.
        if (trackInfo != null) {
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            // No data on this!
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.updateTrackInfoDisplay();
        audio.showingTrackInfo = true;
        // Here the dialog is prepared after the fields are filled, whereas TrackInfoFallback
        // prepares it before filling them.
        audio.prepareTrackInfoDialog();

        audio.showDialog( 2 );

        }
}
