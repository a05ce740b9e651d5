package com.quaririo.kicauburungmasteran;

/**
 * Class used to show blank track information.
 */
final class ShowBlankTrackInfo implements Runnable {

    final AudioItem item;

    final Audio277752 owner;

    /**
     * Constructor.
     * 
     * @param listenerActivity The activity
     * @param playlistItem     The playlist item
     */
    ShowBlankTrackInfo(
            final Audio277752 listenerActivity,
            final AudioItem playlistItem
    ) {
        owner = listenerActivity;
        item = playlistItem;
    }

    @Override
    public final void run() {

        this.owner.removeDialog(3);

        // The dialog opens at the top; only title and description come from the item.
        this.owner.trackInfoScrollY = 0;

        this.owner.trackInfoTitle = this.item.title;

        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;


        // Set before showing dialog 2 so the activity knows the track info is on screen.
        this.owner.showingTrackInfo = true;

        this.owner.showDialog(2);
    }
}
