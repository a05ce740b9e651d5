package com.quaririo.kicauburungmasteran;

/**
 * Receives the stream stats of an item, or the stream URL together with an
 * error code when they could not be fetched. 
 */
final class Audio277717_TrackInfoLoadListener implements RemoteInfoTask.Listener {
	/**
	 * Owner that receives the stats, or keeps the error text in lastBadHtml.
	 */
	final Audio277717 activity;
	final AudioItem item;

	Audio277717_TrackInfoLoadListener(final Audio277717 activity, final AudioItem item) {
		this.activity=activity;
		this.item=item;
	}

	@Override
	public final void onLoaded(StreamStats stats) {
		// The stats are passed on as received, together with the item this listener was built for.
		activity.showTrackInfo(item,stats);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only ERROR_HTTP and ERROR_NOT_STATS keep the stream URL on the activity. Any other code is
		// ignored here; the task follows up with onLoaded and empty stats either way.
		switch(errorCode) {
		case RemoteInfoTask.ERROR_HTTP:
		case RemoteInfoTask.ERROR_NOT_STATS:
			// Overwrites any earlier value. For other codes the previous lastBadHtml stays.
			activity.lastBadHtml = html;
			break;
		}
	}

}
