package com.quaririo.kicauburungmasteran;

/**
 * Passes a stream's statistics for one item on to the owning Audio277734 screen.
 */
final class Audio277734$16 implements RemoteInfoTask.Listener
{
    final Audio277734 this$0;
    final AudioItem val$item;

    Audio277734$16 (final Audio277734 audio, final AudioItem audioItem)
    {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onLoaded (final StreamStats tuner)
    {
        this.this$0.showTrackInfo (this.val$item, tuner);
    }

    @Override
    public final void onError (final String string, final int n)
    {
        // Remember the received text for the results -3 and -1
        if (n == -3 || n == -1)
            this.this$0.lastBadHtml = string;
    }
}
