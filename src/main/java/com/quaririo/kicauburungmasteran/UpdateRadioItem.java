package com.quaririo.kicauburungmasteran;

/** Listener that passes the remote stream info of an audio item to the activity. */
	final class UpdateRadioItem implements RemoteInfoTask.Listener {

		// the owning activity
		private final Audio277694 audio;
		// the radio item to be checked
		private final AudioItem item;


		UpdateRadioItem(Audio277694 audio, AudioItem audioItem) {
			this.audio = audio;
			this.item = audioItem;
		}

		@Override
		public final void onLoaded(StreamStats stats) {
			// Success always forwards the stats for this item; no other state is touched here.
			audio.showTrackInfo(item, stats);
		}

		@Override
		public final void onError(String html, int errorCode) {
			// only error codes -3 and -1 keep the received html
			switch (errorCode) {
				// Other error codes drop the html and leave the previous lastBadHtml in place.
				case -3:
				case -1:
					audio.lastBadHtml = html;
					break;
			}
		}
	}
