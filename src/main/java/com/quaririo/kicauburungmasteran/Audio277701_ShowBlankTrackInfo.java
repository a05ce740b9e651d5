/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description;
 * other track-info fields are blanked.
 */
package com.quaririo.kicauburungmasteran;

final class Audio277701_ShowBlankTrackInfo implements Runnable {
  final Audio277701 owner;
  final AudioItem item;

  Audio277701_ShowBlankTrackInfo(Audio277701 audio277701, AudioItem audioItem) {
    owner = audio277701;
    item = audioItem;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    // The scroll position starts at 0 for each item shown.
    owner.trackInfoScrollY = 0;
    owner.trackInfoTitle = item.title;
    owner.trackInfoYear = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoArtist = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
