package com.quaririo.kicauburungmasteran;

/**
 * Passes a stream's statistics for one item on to the owning Audio277734 screen.
 */
final class Audio277734_TrackInfoLoadListener implements RemoteInfoTask.Listener
{
    final Audio277734 owner;
    final AudioItem item;

    Audio277734_TrackInfoLoadListener (final Audio277734 audio, final AudioItem audioItem)
    {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded (final StreamStats tuner)
    {
        this.owner.showTrackInfo (this.item, tuner);
    }

    @Override
    public final void onError (final String string, final int n)
    {
        // Remember the received text for the results -3 and -1
        if (n == -3 || n == -1)
            this.owner.lastBadHtml = string;
    }
}
