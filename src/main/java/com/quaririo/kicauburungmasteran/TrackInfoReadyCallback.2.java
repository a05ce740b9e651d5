package com.quaririo.kicauburungmasteran;

/**
 * Class used to show track information once it is available.
 */
final class TrackInfoReadyCallback implements TrackInfoCallback {

    final Audio277752 owner;
    
    final AudioItem item;

    /**
     * Constructor.
     * @param listenerActivity The activity
     * @param playlistItem The playlist item
     */
    TrackInfoReadyCallback(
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
        
        // Reset comes first so no field of a previous track survives the assignments below.
        Audio277752.resetTrackInfo(this.owner);
        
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
        
        // Fields are refreshed only after every value is set, so the dialog shows a complete set.
        Audio277752.refreshTrackInfoFields(this.owner);
        
        this.owner.showingTrackInfo = true;

        Audio277752.prepareTrackInfoDialog(this.owner);

        this.owner.showDialog(2);
    }
}
