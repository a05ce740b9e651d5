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
        this.this$0.removeAlerts ();
        // Refreshes before the fields are reset, unlike the listener in Audio277734$17, which
        // refreshes after.
        this.this$0.refreshDisplayed ();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.setTrackInfo ();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog (2);
    }
}
