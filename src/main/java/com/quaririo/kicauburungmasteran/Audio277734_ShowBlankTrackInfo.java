package com.quaririo.kicauburungmasteran;

/**
 * Shows dialog 2 with only the item's own title and description, clearing all looked-up fields.
 */
final class Audio277734_ShowBlankTrackInfo implements Runnable
{
    final Audio277734 owner;
    final AudioItem item;

    Audio277734_ShowBlankTrackInfo (final Audio277734 audio, final AudioItem audioItem)
    {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run ()
    {
        // Dialog 3 is removed first so it does not stay open under dialog 2.
        this.owner.removeDialog (3);
        // The dialog opens at the top; only title and description come from the item.
        this.owner.trackInfoScrollY = 0;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        // The shoutcast field is cleared too, so nothing from an earlier item remains in the
        // dialog.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The dialog's fields are filled from these values when it is shown.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog (2);
    }
}
