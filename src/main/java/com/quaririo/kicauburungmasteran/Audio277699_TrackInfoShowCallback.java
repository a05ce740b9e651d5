/*
 * Callback that fills the owner's track-info fields for one item and shows dialog 2, taking
 * artist, album and year from the TrackInfo and title and description from the item.
 */
package com.quaririo.kicauburungmasteran;

final class Audio277699_TrackInfoShowCallback
        implements TrackInfoCallback
{
    final Audio277699 owner;

    final AudioItem item;
    Audio277699_TrackInfoShowCallback(Audio277699 audio, AudioItem item)
    {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // A null TrackInfo gives empty artist, album and year rather than nulls.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        // prepareTrackInfo is called last here, right before showDialog(2).
        this.owner.prepareTrackInfo();
        this.owner.showDialog(2);
    }
}
