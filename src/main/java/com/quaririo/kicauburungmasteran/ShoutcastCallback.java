package com.quaririo.kicauburungmasteran;

/** Callback that shows the track info dialog once the track information of an item is received. */
	final class ShoutcastCallback implements TrackInfoCallback {

		// the owning activity
		private final Audio277694 audio;
		// the radio item
		private final AudioItem item;


		ShoutcastCallback(Audio277694 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {

			// dismiss "operation in progress" dialog
			audio.removeDialog(3);

			// initialize track information fields
			audio.resetTrackInfoState();
			// The title always comes from the item, even when track info arrives.
			audio.trackInfoTitle = item.title;
			// A null result still shows the dialog, with blank artist, album and year.
			if (trackInfo != null) {
				audio.trackInfoArtist = trackInfo.artist;
				audio.trackInfoAlbum = trackInfo.album;
				audio.trackInfoYear = trackInfo.year;
			} else {
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}
			// Always blank for this callback.
			audio.trackInfoShoutcast = "";
			// The description comes from the item, not from the track info.
			audio.trackInfoDescription = item.description;

			// display track information
			audio.applyTrackInfoHeader();
			// The flag is set before visibility is applied, which presumably reads it.
			audio.showingTrackInfo = true;
			audio.applyTrackInfoVisibility();
			// Shown last so the dialog sees fields that are already filled.
			audio.showDialog(2);
		}
	}
