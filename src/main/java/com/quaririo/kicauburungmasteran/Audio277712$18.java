package com.quaririo.kicauburungmasteran;

/**
 * Shows dialog 2 with only the item's title and description; every other track info field is
 * blank.
 */
final class Audio277712$18
    implements Runnable
{

    Audio277712$18(Audio277712 audio, AudioItem audioitem)
    {
        this$0 = audio;
        item = audioitem;
    }

    final Audio277712 this$0;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Dialog 3 is removed before dialog 2 is shown, so both are never open at once.
        this$0.removeDialog(3);
        // The dialog opens at the top.
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
