package com.quaririo.kicauburungmasteran;

/**
 * Callback for remote stream stats tied to one item.
 */
final class Audio277712$16
    implements RemoteInfoTask.Listener {

    Audio277712$16(Audio277712 audio, AudioItem audioitem)
    {
        this$0 = audio;
        item = audioitem;
    }

    final Audio277712 this$0;
    final AudioItem item;

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 record the returned text. Every other code is ignored.
        if (i != -3 && i != -1)
            return;
        this$0.lastBadHtml = s;
        return;
    }

    @Override
    public final void onLoaded(StreamStats streamstats)
    {
        // Stats are shown for the item captured when this listener was created.
        this$0.showStreamTrackInfo(item, streamstats);
    }
}
