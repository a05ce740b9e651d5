/*
 * Callback that removes dialog 3, resets the scroll position, fills the owner's track-info fields
 * for the item and shows dialog 2.
 */
package com.quaririo.kicauburungmasteran;

final class Audio277701_TrackInfoShowCallback implements TrackInfoCallback {
  final Audio277701 owner;
  final AudioItem item;

  Audio277701_TrackInfoShowCallback(Audio277701 audio277701, AudioItem audioItem) {
    owner = audio277701;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(3);
    owner.trackInfoScrollY = 0;
    owner.trackInfoTitle = item.title;
    // Without TrackInfo, artist, album and year become empty strings; title and description always
    // come from the item.
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoYear = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoArtist = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
