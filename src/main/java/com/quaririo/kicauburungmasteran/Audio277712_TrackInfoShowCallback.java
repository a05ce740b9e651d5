/*
 * Callback that removes dialog 3, fills the owner's track-info fields for one item and shows
 * dialog 2; title and description always come from the item, and shoutcast is always emptied.
 */
package com.quaririo.kicauburungmasteran;

final class Audio277712_TrackInfoShowCallback
    implements TrackInfoCallback
{

    Audio277712_TrackInfoShowCallback(Audio277712 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    final Audio277712 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        // The dialog opens at the top.
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        // A null TrackInfo gives empty artist, album and year, so fields from an earlier item are
        // overwritten in both branches.
        if (trackInfo == null)
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        } else
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The dialog's fields are filled from these values when dialog 2 is shown.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
