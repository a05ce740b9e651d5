package com.quaririo.kicauburungmasteran;

/**
 * Fills the track info fields of Audio277734 for one item and shows dialog 2.
 */
final class Audio277734$17 implements TrackInfoCallback
{
    final Audio277734 this$0;
    final AudioItem val$item;

    Audio277734$17 (final Audio277734 audio, final AudioItem audioItem)
    {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo (final TrackInfo tuples)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog (3);
        // The dialog opens at the top.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.trackInfoTitle = this.val$item.title;
        if (tuples != null)
        {
            this.this$0.trackInfoArtist = tuples.artist;
            this.this$0.trackInfoAlbum = tuples.album;
            this.this$0.trackInfoYear = tuples.year;
        }
        else
        {
            // Empty strings are used when no info arrived, so the fields are never left null for
            // the dialog.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // The dialog's fields are filled from these values when it is shown.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog (2);
    }
}
