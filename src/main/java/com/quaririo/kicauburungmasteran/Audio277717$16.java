package com.quaririo.kicauburungmasteran;

/**
 * Receives the stream stats of an item, or the page text together with an
 * error code when they could not be fetched. 
 */
final class Audio277717$16 implements StreamStatsFetcher.Listener {
	final Audio277717 activity;
	final AudioItem item;

	Audio277717$16(final Audio277717 activity, final AudioItem item) {
		this.activity=activity;
		this.item=item;
	}

	@Override
	public final void onStreamStats(StreamStats stats) {
		// The stats are passed on as received, together with the item this listener was built for.
		activity.showTrackInfo(item,stats);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 keep the page text on the activity. Any other code is ignored and
		// nothing is shown.
		switch(errorCode) {
		case -3:
		case -1:
			activity.lastBadHtml = html;
			break;
		}
	}

}
