package com.quaririo.kicauburungmasteran;

/**
 * Fills the track info fields of Audio277734 for one item and shows dialog 2.
 */
final class Audio277734_TrackInfoShowCallback implements TrackInfoCallback
{
    final Audio277734 owner;
    final AudioItem item;

    Audio277734_TrackInfoShowCallback (final Audio277734 audio, final AudioItem audioItem)
    {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo (final TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this.owner.removeDialog (3);
        // The dialog opens at the top.
        this.owner.trackInfoScrollY = 0;
        // Title and description always come from the item, not from the lookup.
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null)
        {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            // Empty strings are used when no info arrived, so the fields are never left null for
            // the dialog.
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Shoutcast is always cleared, even when info arrived, so no value from an earlier item
        // remains.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The dialog's fields are filled from these values when it is shown.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog (2);
    }
}
