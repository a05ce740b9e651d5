package com.quaririo.kicauburungmasteran;

/**
 * Shows dialog 2 with only the item's own title and description, clearing all looked-up fields.
 */
final class Audio277734$18 implements Runnable
{
    final Audio277734 this$0;
    final AudioItem val$item;

    Audio277734$18 (final Audio277734 audio, final AudioItem audioItem)
    {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void run ()
    {
        this.this$0.removeDialog (3);
        // The dialog opens at the top; only title and description come from the item.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // The dialog's fields are filled from these values when it is shown.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog (2);
    }
}
