package com.quaririo.kicauburungmasteran;

/** Runnable that shows the track info dialog with only the item's title and description. */
	final class ShowRadioInfoRunnable implements Runnable {

		// the owning activity
		private final Audio277694 audio;
		// the radio item
		private final AudioItem item;


		ShowRadioInfoRunnable(Audio277694 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public void run() {

			// dismiss "operation in progress" dialog
			audio.removeDialog(3);

			// initialize track information fields
			audio.resetTrackInfoState();
			// Visibility is applied here before the flag is set, unlike the shoutcast callback.
			audio.applyTrackInfoVisibility();
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;

			// display track information
			audio.applyTrackInfoHeader();
			audio.showingTrackInfo = true;
			// Only title and description are filled; all other track fields stay blank.
			audio.showDialog(2);
		}
	}
