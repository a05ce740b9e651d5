/*
 * RemoteInfoTask listener bound to one item: loaded stats go with the item to the owner's
 * showTrackInfoDialog, and errors are sorted by code in onError.
 */
package com.quaririo.kicauburungmasteran;

final class Audio277703_TrackInfoLoadListener implements RemoteInfoTask.Listener
{

    Audio277703_TrackInfoLoadListener(Audio277703 audio277703, AudioItem audioItem)
    {
        super();
        owner = audio277703;
        item = audioItem;
    }

    @Override
    public final void onLoaded(StreamStats stats)
    {
        // The stats object is passed on as received, without checks here.
        owner.showTrackInfoDialog(item, stats);
    }

    @Override
    public final void onError(String html, int error)
    {
        // ERROR_NOT_STATS and ERROR_HTTP keep the failing text in lastBadHtml; ERROR_NETWORK and any
        // other code are dropped without notice.
        switch (error)
        {
            // ERROR_NETWORK shares the default branch, so a network failure leaves lastBadHtml
            // unchanged.
            case RemoteInfoTask.ERROR_NETWORK: 
            default:
                break;

            case RemoteInfoTask.ERROR_HTTP: 
            case RemoteInfoTask.ERROR_NOT_STATS: 
                owner.lastBadHtml = html;
                break;
        }
    }

    private final Audio277703 owner;
    private final AudioItem item;
}
