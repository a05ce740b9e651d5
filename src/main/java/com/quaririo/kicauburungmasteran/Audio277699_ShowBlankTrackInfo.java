/*
 * Runnable that removes dialog 3, resets the owner's track-info state and shows dialog 2 with only
 * the item's title and description filled in.
 */
package com.quaririo.kicauburungmasteran;

final class Audio277699_ShowBlankTrackInfo
        implements Runnable
{
    final Audio277699 owner;

    final AudioItem item;
    Audio277699_ShowBlankTrackInfo(Audio277699 audio, AudioItem item)
    {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.prepareTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are set to empty strings, so no text from an earlier
        // item stays in these fields.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
