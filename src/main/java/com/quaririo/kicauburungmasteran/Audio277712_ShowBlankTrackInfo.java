/*
 * Runnable that removes dialog 3, fills the owner's track-info fields with the item's title and
 * description and empty strings for the rest, then shows dialog 2.
 */
package com.quaririo.kicauburungmasteran;

final class Audio277712_ShowBlankTrackInfo
    implements Runnable
{

    Audio277712_ShowBlankTrackInfo(Audio277712 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    final Audio277712 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // The dialog opens at the top.
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // showingTrackInfo is set true before dialog 2 is requested.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
