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

        // The dialog opens at the top; only title and description come from the item.
        audio.trackInfoScrollY = 0;

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.showingTrackInfo = true;
        audio.showDialog( 2 );
    }
}
