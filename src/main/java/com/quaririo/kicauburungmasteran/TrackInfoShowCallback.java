package com.quaririo.kicauburungmasteran;

/**
 * Class used to show track information once it is available.
 */
final class TrackInfoShowCallback implements TrackInfoCallback {

    final Audio277752 owner;
    
    final AudioItem item;

    /**
     * Constructor.
     * @param listenerActivity The activity
     * @param playlistItem The playlist item
     */
    TrackInfoShowCallback(
        final Audio277752 listenerActivity,
        final AudioItem playlistItem
    ) {
        owner = listenerActivity;
        item = playlistItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {

        // Dialog 3 is removed before dialog 2 is shown, so both are never up together.
        this.owner.removeDialog(3);
        
        // The dialog opens at the top.
        this.owner.trackInfoScrollY = 0;
        
        this.owner.trackInfoTitle = this.item.title;

        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;

        } else {

            // Just clear all the fields if no info is available
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared, since this path fills details from track info,
        // not from a stream.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        
        // The dialog's fields are filled from these values when it is shown.
        this.owner.showingTrackInfo = true;

        this.owner.showDialog(2);
    }
}
