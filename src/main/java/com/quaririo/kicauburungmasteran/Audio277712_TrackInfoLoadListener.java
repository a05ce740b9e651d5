/*
 * RemoteInfoTask listener bound to one item: loaded stats go with the item to the owner's
 * showStreamTrackInfo, and some error codes keep the first argument in lastBadHtml.
 */
package com.quaririo.kicauburungmasteran;

final class Audio277712_TrackInfoLoadListener
    implements RemoteInfoTask.Listener {

    Audio277712_TrackInfoLoadListener(Audio277712 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    final Audio277712 owner;
    final AudioItem item;

    @Override
    public final void onError(String url, int error)
    {
        // Only ERROR_HTTP and ERROR_NOT_STATS record the url. Every other code is ignored.
        if (error != RemoteInfoTask.ERROR_HTTP && error != RemoteInfoTask.ERROR_NOT_STATS)
            return;
        // The value stored is the url argument itself, under the name lastBadHtml.
        owner.lastBadHtml = url;
        return;
    }

    @Override
    public final void onLoaded(StreamStats stats)
    {
        owner.showStreamTrackInfo(item, stats);
    }
}
