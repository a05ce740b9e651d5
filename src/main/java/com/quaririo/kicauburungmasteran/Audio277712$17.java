package com.quaririo.kicauburungmasteran;

/**
 * Fills the track info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class Audio277712$17
    implements TrackInfoCallback
{

    Audio277712$17(Audio277712 audio, AudioItem audioitem)
    {
        this$0 = audio;
        item = audioitem;
    }

    final Audio277712 this$0;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        // The dialog opens at the top.
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (trackinfo == null)
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        } else
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        }
        // The shoutcast field is always cleared on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        // The dialog's fields are filled from these values when dialog 2 is shown.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
