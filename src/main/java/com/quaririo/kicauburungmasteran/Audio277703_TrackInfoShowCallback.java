package com.quaririo.kicauburungmasteran;

/**
 * Callback that fills the owner's track info fields for one item from a TrackInfo result and then
 * opens dialog 2.
 */
final class Audio277703_TrackInfoShowCallback implements TrackInfoCallback
{

    Audio277703_TrackInfoShowCallback(Audio277703 audio277703, AudioItem audioItem)
    {
        super();
        owner = audio277703;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is closed and the scroll position reset first; every field is set below, so
        // nothing from a previous track shows in dialog 2.
        owner.removeDialog(3);
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        // Fields are set to empty strings, never null, when there is no track info, so the view
        // always gets strings.
        if (trackInfo != null)
        {
            // These fields are copied as they are. Empty strings are substituted only when
            // trackInfo itself is null.
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always blank for this callback; only the item's title and description come from the item
        // itself.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Set just before showDialog(2), so dialog creation sees the flag already true.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private final Audio277703 owner;
    private final AudioItem item;
}
