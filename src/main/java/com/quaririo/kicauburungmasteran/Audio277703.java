/*
 * Shows one fixed playlist of audio tracks, binds to a playback service and a cache service, and
 * mirrors their state in a control bar with a seek bar, play/pause, previous/next and
 * shuffle/repeat indicators. The playlist is either built at once from resource arrays or, when it
 * is expandable, loaded and expanded by a playlist manager service whose results come back as
 * local broadcasts. Playback changes also come back as local broadcasts and drive the title,
 * buttons, seek bar and list rows. Repeat and shuffle modes live in shared preferences and are
 * pushed both to the local playlist and to the service's playlist. Bindings and receivers are set
 * up in onStart and released in onStop, so the screen only tracks the service while it is visible.
 */
package com.quaririo.kicauburungmasteran;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio277703 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean retainState = true;
    /**
     * Static, so it is shared by every instance of this screen; isParentReachable is the only
     * reader shown here.
     */
    private static AndromoActivity.NavigationChecker navigationChecker = new AndromoActivity.NavigationChecker();
    /**
     * Swatch colour received in onToolbarSwatchReady and painted as the background of the
     * music_controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved and
     * restored with the instance state and compared against the no_track string to decide whether
     * a new title may overwrite it.
     */
    private String statusText;
    /**
     * Null until playerConnection connects and set back to null in onDestroy, so nearly every use
     * is null-checked.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so a sync pass does not outlive the visible screen.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and re-applied after
     * the description is laid out in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo fields are filled by fillTrackInfo, read by onPrepareDialog for dialog 2 and
     * saved across recreation; an empty or null field hides its whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is running; non-null while progress dialog 3 is up, and saved as a
     * parcelable so a recreated screen knows a lookup was in progress.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Lookup task for dialog 3; cancelled when the progress dialog is cancelled or the screen is
     * destroyed.
     */
    MetadataTask trackInfoTask;
    /**
     * URI compared by isNewBadHtml before a live-stream lookup; saved under the key
     * "LastBad7Html", which onCreate must read back with the same spelling.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist the manager service must expand; it
     * switches load/save/expand handling in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Read and cleared in onServiceConnected and refreshPlaylistAdapter to start track 0 once the
     * service and playlist are both ready.
     */
    private boolean startPlaybackPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null whenever the refresh action is removed from the menu; the spinner helpers check it
     * before expanding or collapsing its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a refresh spinner was requested before the options menu existed, so
     * onCreateOptionsMenu can start it later; it is also saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh action stays in the options menu; set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; both dialog buttons and cancel
     * reset it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheStatusListener pendingCacheCallback;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not read yet; onCreate fills it from AppDefaults once and keeps it across later
     * calls.
     */
    int defaultAccentColor = -1;
    /**
     * Pending sound action (1 ringtone, 2 notification, 3 alarm) and its track, kept while the
     * user answers a permission prompt or the write-settings screen; -1 in either means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast so a new message replaces the text of the previous one instead
     * of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Starting colours for controls and mode indicators until applyThemeColors replaces them from
     * the swatch or toolbar theme.
     */
    private int controlColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * serviceBinding is raised before bindService returns and serviceBound once connected; onStop
     * unbinds if either is set, so a bind still in flight is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches that gate both the context menu entries and the matching actions in
     * onContextItemSelected.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Visibility phase flipped by each tick of titleBlinker.
     */
    private boolean titleVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted from lookup callbacks
     * run on the main thread and may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
     * reset to -1 once used so a track auto-plays at most once.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs on connection: takes the service instance from the binder, refreshes the controls,
        // then reconciles playlists and starts any pending auto-play.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            // A service paused on this screen's playlist restarts the time blink so the paused
            // state shows after rebinding.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            // If the service already plays a playlist equal to ours, the screen adopts the
            // service's object so both share one current index and state; position restore is
            // turned off so playback continues from 0 rather than a stored offset.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist or an empty one is handed ours instead.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                }

                // An explicit auto-play index wins over startPlaybackPending; both flags are
                // cleared so neither path can start playback a second time on a later reconnect.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            // Indicators are read from the saved modes, not from the service, so they match the
            // preferences.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.prefetchFile("Audio277703_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingCacheCallback = null;
        }
    };
    /**
     * Each tick flips currentTimeView between visible and invisible, making the elapsed time blink
     * while playback is paused; ticks before the view exists do nothing.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Reads the service position into the seek bar and elapsed label, then reposts itself every
     * 1000 ms only while the service is playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 means the service has no position; the label falls back to "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Background pass that reconciles the cache service's per-URI records with the files on
     * storage and with what the player is doing, returning Boolean true when any record changed;
     * onPostExecute then refreshes the list rows. The activity field must be set before execute
     * because doInBackground reads it at once.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio277703 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;

            // Nothing is reconciled without both a playlist and a bound cache service; result
            // stays false.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageReady = NetworkPolicy.isStorageAvailable();
                boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();

                if (activity.audioService != null) {
                    // When the service plays another playlist, playerItem is the empty sentinel so
                    // no row counts as current.
                    boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playerItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    result = false;
                    // The loop checks isCancelled on each pass so onStop's cancel ends the scan
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(playerItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A record flagged cached whose file is gone, or whose storage is
                                // unavailable, loses the flag.
                                if (cacheItem.cached) {
                                    if (!(storageReady && activity.isCachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed
                                // and the item is cacheable and not a live stream; a PLAYING or
                                // STREAMING record that is not the service's current track is
                                // marked STOPPED.
                                if (downloadAllowed && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!isPlayingPlaylist || !isCurrent)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current track of the playing playlist gets STREAMING, PLAYING or
                            // PAUSED from the service; a service that is neither playing nor
                            // paused leaves the record untouched.
                            if (isPlayingPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemState(uri, newState);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the cached flags are checked against the
                    // files; play states are not touched.
                    int count = activity.playlist.size();
                    result = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReady && activity.isCachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed so onPostExecute can unbox it as a Boolean.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcasts from the playback service; every action is ignored unless the service is playing
     * this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // Enum.valueOf throws if the STATE extra is null or names no PlaybackState constant,
            // so the service must always send a valid name.
            if ("com.quaririo.kicauburungmasteran.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.quaririo.kicauburungmasteran.extra.STATE");
                intent.getIntExtra("com.quaririo.kicauburungmasteran.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button, stops the blink and resets progress to 0
                    // before the new track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped clears the title unless it already shows the no_track text, and
                    // leaves the play button visible.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused swaps to the play button and starts the elapsed-time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after each state change so the per-track play indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Seek updates move the bar and elapsed label directly, without waiting for
            // progressUpdater.
            if ("com.quaririo.kicauburungmasteran.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.quaririo.kicauburungmasteran.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }

            // An empty or missing text becomes no_track; a non-empty text is blanked when the
            // service is stopped and the title is not no_track. Example: stopped with title "Song
            // A", new text "Song B" gives an empty title.
            if ("com.quaririo.kicauburungmasteran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.quaririo.kicauburungmasteran.extra.NOW_PLAYING_TEXT");
                if (titleText != null && titleText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        titleText = "";
                    }
                } else {
                    titleText = getString(R.string.no_track);
                }

                setTrackTitle(titleText);
                return;
            }

            // The condition reduces to the ERROR action, so TRACK_CHANGED and any other action end
            // here with no effect.
            if (!"com.quaririo.kicauburungmasteran.broadcast.TRACK_CHANGED".equals(action) && "com.quaririo.kicauburungmasteran.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.quaririo.kicauburungmasteran.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.quaririo.kicauburungmasteran.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.quaririo.kicauburungmasteran.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Results from the playlist manager service: loaded or expanded playlists replace this
     * screen's playlist, a failed load triggers an expand, and an expansion error stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean syncService = true;
            if ("com.quaririo.kicauburungmasteran.Audio277703.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is later given the new playlist only when it exists and either has
                // no playlist or has one equal to ours; a service busy with another playlist is
                // left alone.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    syncService = false;
                }
                // Repeat and shuffle modes come from preferences, overriding whatever the loaded
                // playlist carried.
                Playlist.RepeatMode oldRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio277703_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // The service is resynced before the adapter refresh so its current index is
                    // carried over to the new object first.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // A loaded playlist is written back through the manager so the saved copy
                    // matches what is shown.
                    savePlaylist();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    // Restores the paused blink, since updatePlayerUi stops it only through other
                    // paths.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
                return;
            }

            // A playlist that could not be loaded is rebuilt by expanding the resources.
            if ("com.quaririo.kicauburungmasteran.Audio277703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Same replacement as PLAYLIST_LOADED without saving or refreshing the controls; the
            // spinner stops even when no playlist arrived.
            if ("com.quaririo.kicauburungmasteran.Audio277703.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode oldRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio277703_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshSpinner();
                return;
            }

            // The condition reduces to the ERROR action; PlaylistStatus.valueOf throws on an
            // unknown status name.
            if (!"com.quaririo.kicauburungmasteran.Audio277703.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.quaririo.kicauburungmasteran.Audio277703.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only an expansion error needs UI work: it stops the spinner that
                        // expandPlaylist started.
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Builds "audio_event" from the lower-cased type name.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio277703_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int swatchTitleTextColor) {
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(swatchTitleTextColor);
    }

    /**
     * Mode preferences file shared by all readers of REPEAT_MODE and PLAYLIST_MODE; it is a
     * different file from the getPreferences store used for scroll and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.quaririo.kicauburungmasteran.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        // Defaults to OFF when nothing is saved; Enum.valueOf throws if the stored name is no
        // longer a RepeatMode constant. The fallback chain below only runs when getPrefs returns
        // null.
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        // Same pattern as getSavedRepeatMode, with SEQUENTIAL as the default stored under
        // PLAYLIST_MODE.
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio277703_activity_title);
        // The controls are inflated from a stub. View.NO_ID keeps the id given by the inflated
        // layout's root.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflation yields no view the stub is hidden so no empty space is left.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows are assumed not to change the recycler's own size, letting it skip relayout on item
        // changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultAccentColor == -1) {
            defaultAccentColor = AppDefaults.getAccentColor(this);
        }
        boolean restoringTrackInfo;
        // Restores the track info dialog state, status title and spinner/menu flags saved by
        // onSaveInstanceState; keys must match that method exactly.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // An unfinished lookup also counts as restoring track info, which later makes
            // loadPlaylist use a max age of 0.
            if (gettingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the screen was not asked to auto-play a track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;
        // When the manager is not already loading or expanding, an expandable playlist is loaded
        // asynchronously and any other is built right away from the resource arrays. Otherwise
        // the manager's result arrives through PlaylistManagerReceiver.
        if (!Audio277703_PlaylistManager.isLoadingOrExpanding(this)) {
            // Rechecked on every create that is not waiting on the manager, overriding the
            // restored flag.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio277703_track_types, R.array.Audio277703_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours (24 × 60 × 60 × 1000); while a track info dialog is
                // showing or being restored, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Built synchronously from the track arrays; the id string must match the one in
                // expandPlaylist so the two playlists compare equal.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio277703/playlist_762656_633959_277703";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio277703_track_files,
                        R.array.Audio277703_track_titles,
                        R.array.Audio277703_track_descriptions,
                        R.array.Audio277703_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // A fresh start while the manager is busy recomputes the flags; a recreated screen
            // keeps the restored ones.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio277703_track_types, R.array.Audio277703_track_files);
            }
            // Reflects an expand that is still running in the manager so that the spinner stays
            // on.
            if (Audio277703_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is the window manager service name.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 tells applyThemeColors to read the colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    startStorageAction(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone entry only appears on devices reported as having phone service.
            if (canSetRingtone && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (canSetNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        // The info action only records the track and shows progress dialog 3; onPrepareDialog
        // starts the actual lookup.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    gettingTrackInfoItem = item;
                    showDialog(3);
                }
            }
            return true;
        }

        Intent intent;
        switch (groupId) {
            // Sound actions first need the write-settings permission, then storage permission
            // through startStorageAction.
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        startStorageAction(1, itemId);
                    } else {
                        startWriteSettingsAction(1, itemId);
                    }

                    return true;
                }
                break;
            case 2:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        startStorageAction(2, itemId);
                    } else {
                        startWriteSettingsAction(2, itemId);
                    }

                    return true;
                }
                break;
            case 3:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        startStorageAction(3, itemId);
                    } else {
                        startWriteSettingsAction(3, itemId);
                    }

                    return true;
                }
                break;
            case 4:
                // The shared text comes from buildTrackLabel, with the app name as a fallback; a
                // missing item or playlist shows a toast and nothing is shared.
                if (canShare) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String currentTrackMessage = buildTrackLabel(item);
                            if (currentTrackMessage.length() == 0) {
                                currentTrackMessage = getString(R.string.listening_to, AppDefaults.getAppName(this, defaultAccentColor));
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", currentTrackMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 11:
                // Queues a download that starts playback when done: the play PendingIntent carries
                // the track, playlist id, manager prefix and a PendingIntent for reloading the
                // saved playlist. It goes through the bound cache service when there is one,
                // otherwise through a started-service intent.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Distinct request codes from IdGenerator.next() keep the play and load
                        // PendingIntents from being merged into one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.quaririo.kicauburungmasteran.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.quaririo.kicauburungmasteran.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.quaririo.kicauburungmasteran.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.quaririo.kicauburungmasteran.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.quaririo.kicauburungmasteran.extra.PLAYLIST_MANAGER_PREFIX", Audio277703_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.quaririo.kicauburungmasteran.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio277703_PlaylistManager.createLoadIntent(this, "Audio277703_playlist.json");
                        playIntent.putExtra("com.quaririo.kicauburungmasteran.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(item.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.quaririo.kicauburungmasteran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.quaririo.kicauburungmasteran.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.quaririo.kicauburungmasteran.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.quaririo.kicauburungmasteran.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Download without auto-play, through the bound cache service or a started-service
            // intent.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(item.uri);
                            return true;
                        }

                        intent = new Intent("com.quaririo.kicauburungmasteran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.quaririo.kicauburungmasteran.extra.FROM_URI", item.uri);
                        intent.putExtra("com.quaririo.kicauburungmasteran.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; without one the case falls through to
                // return true.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            case 14:
            // Both play actions start the track through playTrack.
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop apply only to the service's current track of this playlist.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 18:
                // Restarts a track from 0: the service seeks if it is the current track, and the
                // cache record's stored progress is reset so rows redraw at 0.
                if (audioService != null && playlist != null) {
                    boolean needReload = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }

                        needReload = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        needReload = true;
                    }

                    if (needReload) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(item.uri);
                            return true;
                        }

                        // Without a bound cache service the delete request goes through a
                        // started-service intent.
                        intent = new Intent("com.quaririo.kicauburungmasteran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.quaririo.kicauburungmasteran.extra.FROM_URI", item.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        // A case that breaks out (feature off or nothing found) still reports the item as handled.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item reference is captured so the spinner can be shown on it; a spinner
        // requested before the menu existed starts now.
        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistAdapter can
                // scroll back to it.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                // Prefers the service's now-playing text plus the shareable URI. Example: text
                // "Song A" and URI "u" give listening_to("Song A") + " u". Without a prepared
                // service the playlist's current item is used, and an empty result falls back to
                // the app name.
                String message = "";

                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildTrackLabel(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppDefaults.getAppName(this, defaultAccentColor));
                }

                final Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", message);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                // The shuffle items leave handled false, so the superclass is also offered the
                // item after the mode is set.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Sets the shuffle mode on the local playlist and the service's playlist, updates the
     * indicator, saves the mode and shows the optional toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is not shuffled again when hasSameTracks matches the local
                // playlist that was just shuffled; with no local playlist it is shuffled on its
                // own.
                if (playlist != null) {
                    if (!servicePlaylist.hasSameTracks(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", newMode.name());
                // commit writes synchronously so getSavedShuffleMode reads the new value right
                // away.
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Pushes the repeat mode to the service and local playlist, updates the indicator, saves it
     * under REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", newMode.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast is created once and its text
     * replaced.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            final SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleSubMenu != null) {
                final MenuItem menuItem = shuffleSubMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            final SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem menuItem = repeatSubMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            TextView textView;
            View divider;
            View header;
            // The dialog is filled only while it is meant to be showing and its view exists; each
            // section below shows its heading, divider and text only when its field is non-empty.
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String itemText;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        itemText = trackInfoTitle;
                    } else {
                        itemText = getString(R.string.track_has_no_title);
                    }

                    textView.setText(itemText);
                }

                header = trackInfoView.findViewById(R.id.artist_heading);
                divider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out and
                        // the saved offset can be reached.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                // A live stream is queried for remote stream info only when its URI differs from
                // lastBadHtml; a matching URI shows the dialog at once with empty stats.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        RemoteInfoTask streamTask = new RemoteInfoTask(new Audio277703_TrackInfoLoadListener(this, item));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfoDialog(item, StreamStats.empty());
                    return;
                }

                gettingTrackInfoItem = item;
                TrackInfoCallback listener = new Audio277703_TrackInfoShowCallback(this, item);

                // An asset is read from the app's assets under the playlist folder. Example:
                // folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null or empty folder gives
                // "a.mp3".
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String assetFileName = item.uri;
                        String folderName = playlist != null ? playlist.folder : null;
                        String assetPath = folderName != null && !"".equals(folderName) ? folderName + "/" + assetFileName : assetFileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio277703_ShowBlankTrackInfo(this, item));
                        }
                        return;
                    }
                }

                // Any other item is looked up remotely by its URI.
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            // With no item to look up, the progress dialog is removed on the next loop pass, with
            // a toast that no track info can be had.
            if (handler != null) {
                handler.post(new Audio277703_TrackInfoErrorToast(this));
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog, so the next showDialog(3)
                // creates it afresh and runs onPrepareDialog again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus playlistStatus = Audio277703_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            // Raised before binding so onStop unbinds even if the connection has not arrived yet.
            serviceBinding = true;
            Intent bindIntent = new Intent("com.quaririo.kicauburungmasteran.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.quaririo.kicauburungmasteran.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quaririo.kicauburungmasteran.broadcast.STATE_CHANGED");
            filter.addAction("com.quaririo.kicauburungmasteran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.quaririo.kicauburungmasteran.broadcast.POSITION_CHANGED");
            filter.addAction("com.quaririo.kicauburungmasteran.broadcast.TRACK_CHANGED");
            filter.addAction("com.quaririo.kicauburungmasteran.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quaririo.kicauburungmasteran.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.quaririo.kicauburungmasteran.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quaririo.kicauburungmasteran.Audio277703.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.quaririo.kicauburungmasteran.Audio277703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.quaririo.kicauburungmasteran.Audio277703.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.quaririo.kicauburungmasteran.Audio277703.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.quaririo.kicauburungmasteran.Audio277703.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        this.savePlaybackState();

        this.retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio277703_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so setTrackTitle and updatePlayerUi look them up again on the
        // next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's current scroll offset is only known while it is showing; otherwise the last
        // stored value is not rewritten.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onDestroy() {
        // The blink timer keeps posting to the main thread until it is stopped.
        titleBlinker.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    private void savePlaybackState() {
        // Stores the first fully visible row (0 when none is fully visible) plus the playlist's
        // player state and current index in this activity's getPreferences file, not the mode
        // preferences.
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and starts its current index, or 0 when
                // there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.quaririo.kicauburungmasteran.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.quaririo.kicauburungmasteran.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else {
                if (id == R.id.prev) {
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        // Moving the local cursor only changes which row is marked; rows are
                        // redrawn to show it.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.next) {
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.indicator_shuffle) {
                    // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not the
                    // playlist's own field.
                    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                } else if (id == R.id.indicator_repeat) {
                    // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from the saved mode.
                    Playlist.RepeatMode mode = getSavedRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int trackIndex) {
        // Moves the local cursor, then starts the track on the service only when the adapter
        // returns an item for that index and the service exists.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setRestorePosition(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.quaririo.kicauburungmasteran.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Cleared so the next setTrackTitle finds the view again.
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind, and the
            // controls refresh when the connection arrives.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private String buildTrackLabel(AudioItem item) {
        // Builds the share text: title, then album, artist and year in brackets when present.
        // Example: title "T", album "A", artist "R", year "Y" give "T (A, R, Y)"; only a year
        // gives "T (Y)". A shareable item adds " " plus its URI; with no title the URI alone is
        // used. The result is wrapped in listening_to.
        String shareText = "";
        if (item != null) {
            String trackLabel = item.title;
            if (trackLabel != null && trackLabel.length() > 0) {
                String albumName = item.album;
                String artistName = item.artist;
                String yearName = item.year;
                boolean gotAlbumName = albumName != null && albumName.length() > 0;
                boolean gotArtistName = artistName != null && artistName.length() > 0;
                boolean gotYearName = yearName != null && yearName.length() > 0;
                if (gotAlbumName || gotArtistName || gotYearName) {
                    String extraInfo = trackLabel + " (";
                    if (gotAlbumName) {
                        extraInfo = extraInfo + albumName;
                        if (gotArtistName) {
                            extraInfo = extraInfo + ", " + artistName;
                        }

                        if (gotYearName) {
                            extraInfo = extraInfo + ", " + yearName;
                        }
                    } else if (!gotArtistName) {
                        if (gotYearName) {
                            extraInfo = extraInfo + yearName;
                        }
                    } else {
                        extraInfo = extraInfo + artistName;
                        if (gotYearName) {
                            extraInfo = extraInfo + ", " + yearName;
                        }
                    }

                    trackLabel = extraInfo + ")";
                }

                shareText = item.isShareable() ? (trackLabel.length() > 0 ? trackLabel + " " : trackLabel) + item.uri : trackLabel;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    shareText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, shareText);
    }

    private void updatePlayPauseButtons(final boolean showPauseButton) {
        // Pause is shown only when asked for and the service plays this playlist; exactly one of
        // the two buttons is visible afterwards.
        final boolean showPause = showPauseButton && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updatePlayerUi() {
        // The seek bar is looked up on every call because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Active case: enable seeking, set the max to the service duration, show title and
            // times, and start progressUpdater while playing. Otherwise the controls return to an
            // idle no_track state.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the current one only when no title view is
                    // cached, nothing was shown yet, or no_track is shown.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String currentTimeText;
                    final int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTimeText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTime(currentTimeText);
                    int totalTime = audioService.getDuration();
                    // A duration of -1 shows as "0:00".
                    setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this playlist; the
                        // label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void refreshPlaylistAdapter() {
        // Creates or updates the adapter, scrolls back to the saved row, then runs any pending
        // auto-play once the service is bound.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio277703));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist; a service paused on this playlist is not restarted. Either way
                // autoPlayTrack is cleared.
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatches) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!startPlaybackPending) {
                    return;
                }
                final boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatches) {
                    playTrack(0);
                }
            }

            startPlaybackPending = false;
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound and its playlist equals this screen's, per isSameAs.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // From Android 6.0 (M) writing system settings needs a runtime grant; older versions
        // always allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    void showTrackInfoDialog(final AudioItem item, final StreamStats stats) {
        // May be called from lookup callbacks, so the dialog work is posted to the main thread:
        // the progress dialog is removed, the fields filled, the scroll reset and the info dialog
        // shown.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, StreamStats stats) {
        // Non-empty stream stats add the song title and a block of status, listener and bitrate
        // lines; artist, album and year are always cleared, so their sections stay hidden for
        // these items.
        String shoutcastInfo;
        if (stats != null && stats != StreamStats.empty()) {
            String newline = System.getProperty("line.separator");
            // Example: item title "Station" and song "Song" give "Station", two line separators,
            // then "Song"; an empty song title leaves just "Station".
            trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + newline + newline + stats.getSongTitle() : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isCachedFileExists(String fileName) {
        // False without a bound cache service or a non-empty name; otherwise the file at the
        // service's path for that name must exist.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Moves the service onto the new playlist, keeping its current track where it can be found.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // If the service still holds the current playlist object itself, its index is
                // kept as is.
                if (!servicePlaylist.matches(playlist)) {
                    // When the service holds neither the current object nor an equal playlist, it
                    // is left untouched and is not given the new playlist.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the track being played;
                    // otherwise the new playlist is searched for that track, first as an item and
                    // then by URI.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = newPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index that is not valid, such as -1 when the track is missing, leaves the
                    // new playlist's own index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIndicators() {
        // Both indicators follow the saved preferences.
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    private void resetProgress() {
        // Looks up the seek bar if needed and resets progress and the elapsed label to 0.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the saved playlist file; maxAgeMillis is passed through, and
        // the result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent loadIntent = new Intent("com.quaririo.kicauburungmasteran.Audio277703.PlaylistManager.action.LOAD", null, this, Audio277703_PlaylistManager.class);
        loadIntent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME", "Audio277703_playlist.json");
        loadIntent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylist() {
        // The playlist is handed to the manager through its static setter before the save intent
        // starts, so the manager has it when the request runs.
        final Intent saveIntent = new Intent("com.quaririo.kicauburungmasteran.Audio277703.PlaylistManager.action.SAVE", null, this, Audio277703_PlaylistManager.class);
        saveIntent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME", "Audio277703_playlist.json");
        Audio277703_PlaylistManager.setLoadedPlaylist(playlist);
        this.startService(saveIntent);
    }

    private void expandPlaylist() {
        // Seeds the manager with a playlist that carries only the id, source and saved modes,
        // passes the track resource ids and asks it to save after expanding; the spinner runs
        // until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        final Intent expandIntent = new Intent("com.quaririo.kicauburungmasteran.Audio277703.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio277703_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio277703/playlist_762656_633959_277703";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getSavedShuffleMode();
        expander.repeatMode = this.getSavedRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio277703_PlaylistManager.setLoadedPlaylist(expander.build());
        expandIntent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio277703_track_files);
        expandIntent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio277703_track_titles);
        expandIntent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio277703_track_descriptions);
        expandIntent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio277703_track_types);
        expandIntent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME", "Audio277703_playlist.json");
        expandIntent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshSpinner();
    }

    private void startStorageAction(int requestCode, int trackIndex) {
        // The action and track are recorded first so the permission result can resume them; with
        // storage permission already granted the sound is set at once.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // A non-zero result means not granted; when a rationale is due the user confirms before
        // the system prompt, which answers in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any answer other than positive drops the pending action.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio277703.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // Request code 3 maps to sound type 4, matching onRequestPermissionsResult.
        switch (requestCode) {
            case 1:
                setTrackAsSound(trackIndex, 1);
                break;
            case 2:
                setTrackAsSound(trackIndex, 2);
                break;
            case 3:
                setTrackAsSound(trackIndex, 4);
                break;
            default:
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    private void startWriteSettingsAction(final int requestCode, int trackIndex) {
        // Records the pending action and asks before opening the system write-settings screen for
        // this package; onActivityResult with code 50 resumes it.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        writeSettingsIntent.setData(Uri.parse("package:com.quaririo.kicauburungmasteran"));
                        startActivityForResult(writeSettingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private boolean hasPhoneService() {
        // The ringtone option counts as available unless the device reports PHONE_TYPE_NONE.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having phone service.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setTrackAsSound(int trackIndex, int soundType) {
        // Needs mounted external storage, a valid index and an item that is not a live stream; a
        // ringtone on a device without phone service is refused. Anything else hands the item, its
        // folder and the sound type to SetRingtoneService, and each failure shows a toast.
        String toastMessage;
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        toastMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(soundType));
                        Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.quaririo.kicauburungmasteran.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.quaririo.kicauburungmasteran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.quaririo.kicauburungmasteran.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(ringtoneIntent);
                    }
                } else {
                    toastMessage = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                }
            } else {
                toastMessage = getString(R.string.error_no_playlist);
                Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
            }
        } else {
            toastMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(soundType));
            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int soundType) {
        // Only types 4, 2 and 1 have names; any other value throws IllegalArgumentException.
        int resId;
        switch (soundType) {
            case 4:
                resId = R.string.alarm_sound;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 1:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void startTitleBlink() {
        // Starts the elapsed-time blink driven by titleBlinker.
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void stopTitleBlink() {
        // Stops the blink and forces the elapsed label visible so it is never left hidden
        // mid-blink; without a label view nothing is stopped.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing so it can be saved and compared
        // later.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        // Lazy lookup; the view reference survives onStop, unlike the title view.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        // Lazy lookup, like setCurrentTime.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SEQUENTIAL shows the shuffle icon in the dim indicator colour; SHUFFLE keeps the current
        // icon and uses the control colour to mark the mode as on.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = controlColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void applyThemeColors(int toolbarTitleTextColor) {
        // A colour of -1 is replaced by the toolbar theme's primary text colour when a toolbar
        // theme exists; without one, controlColor keeps its earlier value.
        if (toolbarTitleTextColor == -1) {
            int toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                toolbarTitleTextColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeRes));
                controlColor = toolbarTitleTextColor;
            }
        } else {
            controlColor = toolbarTitleTextColor;
        }

        indicatorColor = controlColor;
        int toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            // Indicators default to the control colour and use the theme's inactive (secondary
            // text) colour when a toolbar theme exists.
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarThemeRes), controlColor);
        }

        // Controls and time labels use controlColor; only the shuffle and repeat indicators start
        // in indicatorColor until their mode is drawn.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF shows the plain repeat icon in the dim colour, ONE_TRACK the repeat-one icon in the
        // control colour, and ALL_TRACKS the plain icon with the control colour applied last.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = controlColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void startRefreshSpinner() {
        // Expands the refresh action view when the menu item exists; otherwise progressWhenReady
        // is set so onCreateOptionsMenu starts the spinner later.
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        progressWhenReady = startWhenReady;
    }

    private void stopRefreshSpinner() {
        // Collapses the action view if present and always clears the deferred request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private boolean isNewBadHtml(final String html) {
        // True for a non-null value that differs from lastBadHtml; null always gives false.
        return html != null && !html.equals(lastBadHtml);
    }
}
