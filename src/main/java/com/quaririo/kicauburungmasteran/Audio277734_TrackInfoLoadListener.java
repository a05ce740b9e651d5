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
    public final void onLoaded (final StreamStats stats)
    {
        // The item is passed with the stats, so the screen shows them for the item this request
        // was made for.
        this.owner.showTrackInfo (this.item, stats);
    }

    @Override
    public final void onError (final String html, final int error)
    {
        // Remember the received text for an HTTP error or a reply that is not statistics
        if (error == RemoteInfoTask.ERROR_HTTP || error == RemoteInfoTask.ERROR_NOT_STATS)
            this.owner.lastBadHtml = html;
    }
}
