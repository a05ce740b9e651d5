package com.quaririo.kicauburungmasteran;

/**
 * Callback for remote stream stats tied to one item.
 */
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
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 record the returned text. Every other code is ignored.
        if (i != -3 && i != -1)
            return;
        owner.lastBadHtml = s;
        return;
    }

    @Override
    public final void onLoaded(StreamStats streamstats)
    {
        // Stats are shown for the item captured when this listener was created.
        owner.showStreamTrackInfo(item, streamstats);
    }
}
