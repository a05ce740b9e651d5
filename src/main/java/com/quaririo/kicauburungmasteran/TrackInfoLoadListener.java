package com.quaririo.kicauburungmasteran;

/**
 * Listener that receives loaded track information.
 */
final class TrackInfoLoadListener implements RemoteInfoTask.Listener {

    /** The original item, used to provide some extra info. */
    final AudioItem item;
    
    /** The activity that receives the results. */
    final Audio277752 owner;
    
    /**
     * Constructor.
     * @param listenerActivity The activity
     * @param playlistItem The playlist item of which to get the info
     */
    TrackInfoLoadListener(
        final Audio277752 listenerActivity,
        final AudioItem playlistItem
    ) {
        owner = listenerActivity;
        item = playlistItem;
    }
    
    @Override
    public final void onLoaded(final StreamStats streamStats) {
        // Shown by the activity with this item and the loaded stream stats.
        this.owner.showTrackInfo(this.item, streamStats);
    }

    @Override
    public final void onError(final String html, final int error) {
        // Only ERROR_HTTP and ERROR_NOT_STATS keep the returned HTML on the activity; other errors
        // are ignored here.
        switch (error) {
        case RemoteInfoTask.ERROR_HTTP:
        case RemoteInfoTask.ERROR_NOT_STATS:
            this.owner.lastBadHtml = html;
            break;
        }
    }
}
