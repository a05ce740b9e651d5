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
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Removes dialog 3 before dialog 2 is shown with the results.
        audio.removeDialog(3);

        // The dialog opens at the top.
        audio.trackInfoScrollY = 0;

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

        // The dialog's fields are filled from these values when it is shown.
        audio.showingTrackInfo = true;

        audio.showDialog( 2 );

        }
}
