package com.quaririo.kicauburungmasteran;

/**
 * Keeps the stream URL that failed with status -3 or -1 on the owner; other error codes are
 * ignored and leave the previous value.
 */
final class Audio277698_TrackInfoLoadListener implements RemoteInfoTask.Listener {
    final Audio277698 owner;

    final AudioItem item;
    Audio277698_TrackInfoLoadListener(Audio277698 audio, AudioItem item)
    {
        this.owner = audio;

        this.item = item;
    }

    @Override
    public final void onLoaded(StreamStats result)
    {
        // The item captured at construction is passed on, so the dialog describes the item that
        // started the request.
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int status)
    {
        // Only these two codes record the URL; any other status drops it.
        if ((status == RemoteInfoTask.ERROR_HTTP) || (status == RemoteInfoTask.ERROR_NOT_STATS)) {
            // Each recorded URL replaces any earlier one.
            this.owner.lastBadHtml = url;
        }
    }
}
