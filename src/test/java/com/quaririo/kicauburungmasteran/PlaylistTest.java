/*
 * Tests Playlist and its PlaylistExpander without Android: how files, titles, descriptions and
 * type names become items, that a cancelled expander adds nothing, and how next, previous and
 * shuffle follow the repeat and shuffle modes.
 */
package com.quaririo.kicauburungmasteran;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlaylistTest {

    @Test
    public void expanderMapsTrackTypesAndLeavesMissingValuesEmpty() {
        // Five files meet three titles, one description and three types, so later items take null
        // for what is missing.
        Playlist playlist = new Playlist.PlaylistExpander("Audio1/list", "list").expand(
                new String[] {"a.ogg", "http://host/b.mp3", "http://host/live", "c.ogg", "http://host/d.mp3"},
                new String[] {"A", "B", "C"},
                new String[] {"about A"},
                new String[] {"asset", "file", "stream"}).build();

        assertEquals(5, playlist.size());
        assertEquals(AudioItem.Type.ASSET, playlist.getItem(0).type);
        assertEquals(AudioItem.Type.REMOTE_FILE, playlist.getItem(1).type);
        assertEquals(AudioItem.Type.STREAM, playlist.getItem(2).type);
        // Items 3 and 4 have no type name, yet come out ASSET for the plain name and REMOTE_FILE
        // for the http URI.
        assertEquals(AudioItem.Type.ASSET, playlist.getItem(3).type);
        assertEquals(AudioItem.Type.REMOTE_FILE, playlist.getItem(4).type);
        assertEquals("C", playlist.getItem(2).title);
        assertEquals(null, playlist.getItem(3).title);
        assertEquals(null, playlist.getItem(1).description);
        assertEquals("Audio1/list", playlist.folder);
    }

    @Test
    public void cancelledExpanderAddsNoTracks() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        expander.cancel();
        assertEquals(0, expander.expand(new String[] {"a.ogg"}, null, null, null).build().size());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatAndShuffleModes() {
        Playlist playlist = new Playlist.PlaylistExpander("id", "name")
                .expand(new String[] {"a", "b", "c"}, null, null, null).build();
        playlist.setCurrentIndex(2);
        // At the last of three items with repeat OFF, a manual next returns false.
        assertEquals(false, playlist.next(Playlist.AdvanceReason.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the ended track, so the index stays at 2.
        assertEquals(true, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        // A manual next under ONE_TRACK at the last item still returns false.
        assertEquals(false, playlist.next(Playlist.AdvanceReason.MANUAL));

        playlist.setCurrentIndex(0);
        assertEquals(false, playlist.previous());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps previous from index 0 to the last index, 2.
        assertEquals(true, playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        AudioItem current = playlist.getCurrentItem();
        playlist.shuffle();
        // Shuffling moves the current item to position 0 and sets the index to 0.
        assertEquals(current, playlist.getItem(0));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // From index 2 with shuffle and ALL_TRACKS, the end of the track wraps to 0 and the size
        // stays 3.
        assertEquals(true, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(3, playlist.size());
    }
}
