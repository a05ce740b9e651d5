package com.quaririo.kicauburungmasteran;

/**
 * Listener for a remote info request about one item. It keeps the activity and the item for its
 * callbacks.
 */
final class Audio277724$16 implements RemoteInfoTask.Listener {
    final Audio277724 activity;
    final AudioItem val$item;

    Audio277724$16(Audio277724 audio277724, AudioItem audiositem) {
        activity = audio277724;
        val$item = audiositem;
    }

    @Override
    public final void onError(String cause, int errorCode) {
        // Only error codes -3 and -1 store the cause on the activity; all other errors are
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            activity.lastBadHtml = cause;
        }
    }

    @Override
    public final void onLoaded(StreamStats stats) {
        activity.updateWebContent(val$item, stats);
    }
}
