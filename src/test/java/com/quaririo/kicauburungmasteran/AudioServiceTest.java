/*
 * Tests AudioService under Robolectric's ShadowMediaPlayer, where every data source reports a 5000
 * ms duration and each created MediaPlayer is recorded in players. setUp creates the service and
 * takes the instance through the binder's service reference. It then hands the service a playlist
 * built from the Audio277752 track file and title arrays. Tests send play, pause and other actions
 * straight to onStartCommand, idle the main looper, and inspect the player count, the current item
 * and the play state.
 */
package com.quaririo.kicauburungmasteran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService driven as the screens drive it: bound, handed a playlist, sent its actions. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Every MediaPlayer created during a test, in creation order; the last one is the player for
     * the current track.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Duration 5000 ms and no preparation delay, so a prepare completes as soon as the
                // looper idles.
                return new ShadowMediaPlayer.MediaInfo(5000, 0);
            }
        });
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });

        Intent bind = new Intent("com.quaririo.kicauburungmasteran.audio.action.START", null,
                context, AudioService.class);
        service = Robolectric.buildService(AudioService.class, bind).create().get();
        ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(bind);
        // The service is taken from the binder's reference, so tests act on the same instance the
        // binder hands to screens.
        service = (AudioService) binder.serviceReference.get();
        playlist = new Playlist.PlaylistExpander("Audio277752/playlist_762656_633959_277752", null)
                .expand(context.getResources().getStringArray(R.array.Audio277752_track_files),
                        context.getResources().getStringArray(R.array.Audio277752_track_titles),
                        null, null).build();
        service.setPlaylist(playlist);
    }

    private static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private void send(String action, int index) {
        // The start id is always 1; pause passes index -1.
        service.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void finishTrack() {
        // Fires completion on the newest player only, as if its track played to the end.
        shadowOf(players.get(players.size() - 1)).invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playOfThePausedTrackRestartsItWhenItsPositionIsNotRestored() {
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -1);
        service.setRestorePosition(false);
        send(service.getPlayAction(), 0);
        // A second player means the paused track was opened again from its start rather than
        // resumed.
        assertEquals(2, players.size());
        assertTrue(service.isPlaying());
    }

    @Test
    public void trackEndAdvancesAsTheRepeatModeSays() {
        // Index 2 is the last track, so with the default repeat mode the end of the track stops
        // playback.
        send(service.getPlayAction(), 2);
        finishTrack();
        assertTrue("OFF stops after the last track", service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        finishTrack();
        assertEquals(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        finishTrack();
        // ALL_TRACKS wraps from the last track back to index 0.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackOfAPlaylistNotHeldIsPlayedOnceItsManagerLoadsIt() {
        Intent load = Audio277752_PlaylistManager.createLoadIntent(service, "Audio277752_playlist.json");
        // The play request names a playlist id the service does not hold and carries a
        // PendingIntent to the manager's load intent.
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "saved")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(service, 0,
                        load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        assertTrue(service.isStopped());
        // The service stays stopped and starts the load intent instead of playing.
        assertEquals(load.getAction(), shadowOf(service.getApplication()).getNextStartedService().getAction());

        playlist.id = "saved";
        // Simulates the manager finishing: once a playlist with the requested id is reported, the
        // pending play of track 2 runs.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals(playlist.getItem(2), service.getCurrentItem());
    }

    @Test
    public void aTrackThatCannotBeOpenedIsReportedAsAnError() {
        final List<String> errors = new ArrayList<String>();
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                errors.add(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
            }
        }, filter(AudioService.BROADCAST_ERROR));
        // A folder with no assets makes opening the track fail.
        playlist.folder = "no/such/folder";
        send(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        assertEquals(1, errors.size());
        // The failure leaves the service stopped and unprepared, with exactly one error broadcast.
        assertFalse(service.isPrepared());
    }
}
