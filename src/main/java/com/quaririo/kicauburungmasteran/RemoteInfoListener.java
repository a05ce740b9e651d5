/*
 * Passes RemoteInfoTask results to Audio277705: loaded stats are shown through showTrackInfo. The
 * HTML text is kept in audio.lastBadHtml for HTTP and not-stats errors, and other errors are
 * ignored.
 */
package com.quaririo.kicauburungmasteran;

final class RemoteInfoListener implements RemoteInfoTask.Listener {

    private final Audio277705 audio;
    private final AudioItem item;

    RemoteInfoListener(Audio277705 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    // RemoteInfoTask.Listener
    @Override
    public final void onLoaded(StreamStats stats) {
        audio.showTrackInfo(item, stats);
    }

    // RemoteInfoTask.Listener
    @Override
    public final void onError(String html, int error) {
        // Only these two error codes remember the text.
        switch (error) {
        case RemoteInfoTask.ERROR_HTTP:
        case RemoteInfoTask.ERROR_NOT_STATS:
            this.audio.lastBadHtml = html;

            break;
        }
    }
}
