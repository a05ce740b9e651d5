/*
 * Keeps one MediaPlayer at a time and rebuilds it for each track, moving through Stopped,
 * Preparing, Playing and Paused. prepare starts an asynchronous load, onPrepared starts playback,
 * and onCompletion or onError move to the next track or stop. Every state change goes through
 * setState, which copies the state into the playlist, broadcasts it, restarts the once-a-second
 * position broadcasts and keeps the foreground notification in step. The static instance lets
 * onPlaylistLoaded reach the running service, so a PLAY for a playlist it does not hold yet can
 * wait until that playlist arrives.
 */
package com.quaririo.kicauburungmasteran;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a screen's playlist: its asset tracks from the playlist's folder, remote files and
 * streams from their URLs. The screens bind to it, hand it their playlist and drive it with the
 * intents of its actions; it tells them its state, position and track by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * prepare sets Preparing, onPrepared sets Playing, pause sets Paused and stop sets Stopped, so
     * player is non-null whenever the state is Playing or Paused.
     */
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String PREFIX = "com.quaririo.kicauburungmasteran.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;
    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /** The running service, if any. */
    private static volatile AudioService instance;

    /** Where the next prepared track starts, in milliseconds. */
    public int startPosition;

    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * One play call uses this and then sets it back to true, so a false value affects only the
     * next PLAY.
     */
    private boolean restorePosition = true;
    /**
     * Set, together with pendingIndex, when a PLAY names a playlist that is not loaded; cleared
     * once that playlist arrives or its load intent is cancelled.
     */
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler();
    /**
     * Each run posts itself again, and setState removes any queued run before posting a new one,
     * so only one chain runs; the state check ends the chain as soon as playback leaves Playing.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcastPosition(getCurrentPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /**
     * A playlist manager has loaded a playlist: the service plays it if it was asked to play a
     * track of that playlist before it had it.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        // The volatile field is read once so that the checks and the calls below all use the same
        // service object.
        AudioService service = instance;
        // Both ids must match and the playlist must have tracks. With pending id "birds" and a
        // loaded "birds" of three tracks, pendingIndex is played, and -1 falls back to the current
        // track or the first.
        if (service != null && loaded != null && loaded.size() > 0
                && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
            // Cleared before playing, so loading the same playlist again does not restart it.
            service.pendingPlaylistId = null;
            service.setPlaylist(loaded);
            service.play(service.pendingIndex);
        }
    }

    /** A playlist manager has expanded the given playlist; handled as a load. */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether a PLAY of the paused track resumes it where it was paused (the default). */
    public void setRestorePosition(boolean restorePosition) {
        this.restorePosition = restorePosition;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether a track is ready: playing or paused. */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** Whether the current track comes from the network. */
    public boolean isStreaming() {
        return !isStopped() && currentItem != null && currentItem.type != AudioItem.Type.ASSET;
    }

    /** The current track's length in milliseconds, or -1. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** The position in the current track in milliseconds, or -1. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            // The new position is broadcast at once instead of waiting up to a second for the next
            // position update.
            broadcastPosition(position);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        stop();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without an action falls through every branch and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // The playlist is fetched only when the service lacks it or holds a different one;
            // otherwise the track plays at once.
            if (playlistId != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.id))) {
                // The playlist is loaded first; onPlaylistLoaded then plays the track.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // Without a load there is nothing to wait for, so the pending id is dropped
                    // and nothing plays.
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // The playlist moves even while stopped; skip then prepares the new track only if the
            // player was not stopped.
            skip(playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL));
        } else if (ACTION_PREVIOUS.equals(action)) {
            skip(playlist != null && playlist.previous());
        }
        return START_NOT_STICKY;
    }

    /** Plays the playlist's track at the index, or its current track for -1. */
    private void play(int index) {
        // The flag is read and reset before the early return, so a PLAY on an empty playlist still
        // uses it up.
        boolean resume = restorePosition;
        restorePosition = true;
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // With five tracks, index 2 is played; index 7 or -1 keeps the current track, and if that
        // is invalid too, such as -1, the first track is chosen.
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
            playlist.setCurrentIndex(0);
        }
        // The comparison is by object, so after a playlist is replaced by a newly loaded one the
        // track is prepared again instead of resumed.
        if (resume && state == PlaybackState.Paused && currentItem == playlist.getCurrentItem()) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            prepare(playlist.getCurrentItem());
        }
    }

    private void pause() {
        // A pause while Preparing has no effect, and onPrepared still starts the track.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // Stopping twice broadcasts only once.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    /** After next or previous: plays the new current track unless the player is stopped. */
    private void skip(boolean moved) {
        if (moved && state != PlaybackState.Stopped) {
            prepare(playlist.getCurrentItem());
        }
    }

    private void prepare(AudioItem item) {
        // The old player is released first so that its callbacks cannot reach this service for a
        // track that is no longer current.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.type == AudioItem.Type.ASSET) {
                // With folder "birds" and uri "a.mp3" the asset is "birds/a.mp3"; a null or empty
                // folder uses the uri as the path.
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                // returns.
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // fail stops and broadcasts ERROR; the return skips the track broadcasts and the
            // Preparing state.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
            return;
        }
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        setState(PlaybackState.Preparing);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // startPosition is used by one track only: it is reset to 0 whether or not it was used.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // TRACK_ENDED lets ONE_TRACK replay the same track; when next finds no track the service
        // stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            prepare(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("Playback error " + what + "/" + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail(String message) {
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the player's state, so code that holds only the playlist can
            // read it.
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal()));
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            handler.post(positionUpdater);
        }
        if (newState == PlaybackState.Stopped) {
            // Every state other than Stopped, Paused included, keeps the service in the
            // foreground, and each change rebuilds the notification so its title follows the
            // track.
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private void broadcastPosition(int position) {
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
    }

    private void broadcast(Intent intent) {
        // LocalBroadcastManager matches by IntentFilter, so each receiver's filter must list the
        // default category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** The player's notification: its icon and the now-playing title. */
    private Notification buildNotification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel that already exists leaves it as it is, so this runs on every
        // notification.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        // The notification is ongoing only while a track is loading or playing.
        boolean playing = state == PlaybackState.Playing || state == PlaybackState.Preparing;
        return new Notification.Builder(this, CHANNEL_ID).setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(playing)
                .build();
    }
}
