/*
 * Listener for a RemoteInfoTask: loaded stream stats go with the item to the owner's
 * showTrackInfo, and some errors keep their text.
 */
package com.quaririo.kicauburungmasteran;

final class Audio277699_TrackInfoLoadListener implements RemoteInfoTask.Listener {
    final Audio277699 owner;

    final AudioItem item;
    Audio277699_TrackInfoLoadListener(Audio277699 audio, AudioItem item)
    {
        this.owner = audio;

        this.item = item;
    }

    @Override
    public final void onLoaded(StreamStats result)
    {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int status)
    {
        // Codes -3 and -1 store the text; any other code leaves lastBadHtml unchanged.
        if ((status == -3) || (status == -1)) {
            this.owner.lastBadHtml = html;
        }
    }
}
