package com.quaririo.kicauburungmasteran;

/**
 * Listener for a remote info request about one item. It keeps the activity and the item for its
 * callbacks.
 */
final class Audio277724_TrackInfoLoadListener implements RemoteInfoTask.Listener {
    final Audio277724 activity;
    final AudioItem item;

    Audio277724_TrackInfoLoadListener(Audio277724 audio277724, AudioItem audioItem) {
        activity = audio277724;
        item = audioItem;
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only ERROR_HTTP and ERROR_NOT_STATS store the URL on the activity; all other errors are
        // ignored.
        if (errorCode == RemoteInfoTask.ERROR_HTTP || errorCode == RemoteInfoTask.ERROR_NOT_STATS) {
            activity.lastBadHtml = url;
        }
    }

    @Override
    public final void onLoaded(StreamStats stats) {
        // The stats go to the activity together with this listener's item, so each request updates
        // the item it was made for.
        activity.updateWebContent(item, stats);
    }
}
