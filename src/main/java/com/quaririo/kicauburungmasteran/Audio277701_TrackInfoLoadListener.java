/*
 * RemoteInfoTask listener bound to one item and its owner; results and some error replies are
 * passed to the owner.
 */
package com.quaririo.kicauburungmasteran;

final class Audio277701_TrackInfoLoadListener implements RemoteInfoTask.Listener {
  final Audio277701 owner;
  final AudioItem item;

  Audio277701_TrackInfoLoadListener(Audio277701 audio277701, AudioItem audioItem) {
    owner = audio277701;
    item = audioItem;
  }

  @Override
  public final void onLoaded(StreamStats stats) {
    // The stream stats and the item are handed on to the owner's showTrackInfo.
    owner.showTrackInfo(item, stats);
  }

  @Override
  public final void onError(String reply, int error) {
    // ERROR_HTTP and ERROR_NOT_STATS store the reply in lastBadHtml; any other code matches no
    // case and changes nothing.
    switch (error) {
      case RemoteInfoTask.ERROR_HTTP:
      case RemoteInfoTask.ERROR_NOT_STATS:
        owner.lastBadHtml = reply;
        break;
    }
  }
}
