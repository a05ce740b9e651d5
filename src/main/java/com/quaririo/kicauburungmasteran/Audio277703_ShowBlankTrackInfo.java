/*
 * Runnable that removes dialog 3, resets the scroll position to 0 and shows dialog 2 with only the
 * item's title and description set.
 */
package com.quaririo.kicauburungmasteran;

final class Audio277703_ShowBlankTrackInfo implements Runnable
{

    Audio277703_ShowBlankTrackInfo(Audio277703 audio277703, AudioItem audioItem)
    {
        super();
        owner = audio277703;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are emptied so no text from an earlier item remains.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private final Audio277703 owner;
    private final AudioItem item;
}
