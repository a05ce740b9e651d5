/*
 * Lists the tracks of one playlist in a RecyclerView and controls their playback through a bound
 * AudioService, with optional caching through an AudioCacheService. onCreate either builds the
 * playlist from resource arrays or asks Audio277717_PlaylistManager to load or expand it in the
 * background. onStart binds the player and registers local broadcast receivers, and the binding
 * callback then syncs the playlist and runs any pending autoplay. The receivers keep the seek bar,
 * buttons and title line in step with the service, and they swap in newly loaded playlists.
 * Shuffle and repeat choices persist in shared preferences, and the track-info dialog state
 * survives recreation through the saved-instance bundle.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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

/**
 * Activity that lists the tracks of a playlist and controls their playback.
 */
public class Audio277717 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Shows one row per playlist track. Other methods cast its adapter to PlaylistAdapter, so any
     * adapter set here must be of that type.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Ids for the managed dialogs passed to showDialog and removeDialog. onCreateDialog builds the
     * dialog for each id, and onPrepareDialog fills it in each time it is shown.
     */
    private static final int Dialog_TrackInfo = 2;
    private static final int Dialog_GettingTrackInfo = 3;
    /**
     * Context-menu actions. Each id is used as the menu group id, and the menu item id carries the
     * track position. The ringtone, notification and alarm ids also double as runtime-permission
     * request codes in setSoundWithPermission and onRequestPermissionsResult, so those three must
     * stay distinct.
     */
    private static final int Context_RingtoneMenuID = 1;
    private static final int Context_NotificationSoundMenuID = 2;
    private static final int Context_AlarmSoundMenuID = 3;
    private static final int Context_ShareMenuID = 4;
    private static final int Context_TrackInfoMenuID = 6;
    private static final int Context_QueueTrackMenuID = 11;
    private static final int Context_HoldTrackMenuID = 12;
    private static final int Context_RemoveFromQueueMenuID = 13;
    private static final int Context_ListenNowMenuID = 14;
    private static final int Context_ListenNowStoppingMenuID = 15;
    private static final int Context_PauseMenuID = 16;
    private static final int Context_StopMenuID = 17;
    private static final int Context_RestartMenuID = 18;
    private static final int Context_DeleteDownloadMenuID = 19;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It differs
     * from 1 to 3, which serve as the storage-permission request codes.
     */
    private static final int RequestWriteSettings = 50;

    private static boolean useDefault = true;

    /**
     * Set in onCreate and used to register the receivers in onStart and unregister them in onStop.
     * Only in-process local broadcasts reach them.
     */
    private LocalBroadcastManager broadcastManager;
    private Audio277717.CacheSyncTask cacheSyncTask;
    /**
     * Texts for the track-info dialog. They are written by showTrackInfo or restored in onCreate,
     * read by onPrepareDialog, and stored in onSaveInstanceState so an open dialog is redrawn
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * -1 means not yet chosen. onCreate replaces it with the app's accent colour, which is then
     * passed to AppDefaults.getAppName for the fallback share text.
     */
    int defaultColor = -1;
    /**
     * Both colours are overwritten by applyToolbarColors before the controls are tinted. The
     * normal colour tints play, pause, prev, next and the text views, and the active colour tints
     * shuffle and repeat while those modes are off.
     */
    private int normalIconColor = -536870913;
    private int activeIconColor = -536870913;

    /**
     * The metadata task that is running, or null. It is cancelled when the progress dialog is
     * cancelled or in onDestroy, and showTrackInfo clears it once a result arrives.
     */
    MetadataTask infoTask;
    /**
     * Static, so one checker serves every instance. isParentReachable uses it to decide whether
     * the parent screen can be reached.
     */
    private static AndromoActivity.NavigationChecker navigationChecker = new AndromoActivity.NavigationChecker();
    /**
     * Starts at -1 and holds the default display's rotation once onCreate has read it.
     */
    private int displayRotation = -1;
    /**
     * True while the track-info dialog is open. The dialog's OK and cancel handlers clear it, and
     * it is saved as "ShowingTrackInfo" so onCreate can tell the dialog was up.
     */
    boolean trackInfoShowing;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The playlist shown in the list. It stays null until it is built from resources or delivered
     * by the playlist manager. It is replaced by the service's own instance on binding when both
     * describe the same list, and by the manager's copy on PLAYLIST_LOADED or PLAYLIST_EXPANDED.
     */
    private Playlist playlist;
    private int toolbarColor;
    /**
     * Gate the share action and the context-menu entries. All start true, and none is reassigned
     * in this class.
     */
    private boolean shareActionEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    /**
     * Vertical scroll of the track-info dialog's description. onSaveInstanceState captures it from
     * the live view, onPrepareDialog reapplies it, and showTrackInfo resets it to 0 for each new
     * result.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched, or null. A non-null value means a fetch is in flight.
     * It is saved as a parcelable, so after recreation onCreate treats the info as pending and the
     * progress dialog starts the fetch again.
     */
    AudioItem trackInfoItem;
    /**
     * A live-stream URI for which no remote stream info is fetched: isNewHtml returns false for
     * it. It is saved and restored across recreation. Other threads may read it, hence volatile.
     */
    volatile String lastBadHtml;
    /**
     * Set when the refresh spinner was requested before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner once the item is created and the flag is set.
     */
    private boolean progressStartPending;
    /**
     * Whether the refresh menu item is kept. It is true only for playlists that the playlist
     * manager builds.
     */
    private boolean refreshNeeded;
    /**
     * True when the track arrays describe a playlist that Audio277717_PlaylistManager must expand
     * or load. False means the playlist is built synchronously from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once the playlist and the service are both available.
     * It is cleared after the attempt, whether or not playback started.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance when the activity is being recreated for a
     * configuration change, and cleared in onPause.
     */
    private boolean retainedInstance;

    private MenuItem refreshItem;
    private String statusText;
    private View trackInfoView;
    /**
     * The sound type (a context-menu id) and track index waiting on a permission answer. -1 means
     * nothing is pending. Each way out of the permission flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast so that a quick series of mode changes replaces the visible text instead
     * of stacking toasts.
     */
    private Toast toast = null;

    /**
     * serviceBound is true between onServiceConnected and a disconnect or onStop. bindRequested
     * marks a bindService call still in progress. Together they stop onStart from binding twice
     * and tell onStop whether to unbind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Cached by setTrackTitle. onStop and playTrackAt null it, and updatePlayerUi treats null as a
     * sign that the title must be rewritten from the service.
     */
    private TextView trackTitleView;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Flipped by the blink timer's runnable. It decides whether the next tick shows or hides the
     * current-time text.
     */
    private boolean titleBlinkOn = false;

    /**
     * Created while the activity is constructed, so it posts to the main thread. Task callbacks
     * use it to touch views and dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1. It is consumed once by
     * onServiceConnected or refreshList, whichever finds both the playlist and the service ready.
     */
    private int autoPlayTrack = -1;

    // Initialize servicePlayer connection
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Called when connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes from the binder's reference and may be null, which the checks
            // below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs first so the seek bar, buttons and title reflect the service's current state
            // before any playlist work.
            updatePlayerUi();

            // If this playlist is paused in the service, for example after the activity was
            // recreated, the current-time blink is resumed.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service already holds a non-empty playlist that isSameAs ours, the service's
            // instance is adopted so its current index and state are kept. If the service holds no
            // tracks, ours is pushed to it.
            if (playlist != null && audioService != null) {
                Playlist podcastPlaylist = audioService.getPlaylist();
                if (podcastPlaylist != null && podcastPlaylist.size() != 0) {
                    // Update current playlist with podcastPlaylist as needed to preserve playing track.
                    if (playlist.isSameAs(podcastPlaylist)) {
                        playlist = podcastPlaylist;
                        // Every hand-over of the playlist in this class resets the start position
                        // and turns off position restoring.
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(podcastPlaylist);
                        }
                    }
                }
                else {
                    // Sync the playlist to the service, if it isn't already.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                }

                // Autoplay waits for the binding because playTrackAt does nothing without
                // audioService. An explicit index takes priority over autoPlayPending, and both
                // are cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The shuffle and repeat icons are redrawn now that the service is known.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Called when connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder pattern as the player connection: the cache service is read from the
            // binder's reference.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Tells the cache service which file is current and asks it to prefetch this
            // activity's file. Both names are fixed strings.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.prefetchFile("Audio277717_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Any pending status listener is dropped along with the connection.
            pendingStatusTask = null;
        }
    };

    private AudioCacheStatusListener pendingStatusTask;

    /**
     * Each tick toggles the current-time text between visible and invisible, which makes it blink
     * while playback is paused. stopBlinking stops the timer and forces the text back to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            TextView timeView = currentTimeView;
            if (timeView != null) {
                if (titleBlinkOn){
                    timeView.setVisibility(View.VISIBLE);
                }
                else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Polls the service once a second. It reposts itself only while the service reports playing,
     * so the chain ends by itself on pause or stop, and updatePlayerUi must post it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                final SeekBar seekBar = Audio277717.this.seekBar;
                if (seekBar != null) {
                    // -1 from the service means the position is unknown. The text then shows
                    // "0:00" instead of a formatted time.
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posted through the seek bar, so the callbacks run on the main thread
                        // alongside that view.
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds e.g. "Title (Album, 1999, Artist) link"; without a title the URI alone is used, and an
     * empty item yields the template with an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Starts empty, so an item with neither a title nor a URI produces the template with an
        // empty name.
        String nowPlaying = "";

        if (audioItem != null) {
            String title = audioItem.title;
            // Without a title, the URI is the entire text, and the album, year, artist and share
            // link are skipped.
            if (title == null || title.length() <= 0) {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
            else {
                nowPlaying = title;
                String album = audioItem.album;
                String year = audioItem.year;
                String artist = audioItem.artist;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                // Present parts go in parentheses in the order album, year, artist, separated by
                // ", ". Example: title "Song", empty album, year "1999", artist "X" gives "Song
                // (1999, X)".
                if (hasAlbum || hasYear ||hasArtist) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                    }
                    else {
                        if (hasYear) {
                            nowPlaying += year;
                            if (hasArtist) {
                                nowPlaying += ", " + artist;
                            }
                        }
                        else if (hasArtist) {
                            nowPlaying += artist;
                        }
                    }
                    nowPlaying += ")";
                }

                // Shareable items get their URI appended after a space, for example "Song (1999,
                // X) http-uri".
                if (audioItem.isShareable()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Second step of setting a track as a ringtone, notification or alarm sound: external-storage
     * write access. The sound id and track are stored first because the answer arrives later, in
     * onRequestPermissionsResult or in the rationale dialog. The sound id is also used as the
     * request code, so the answer can be mapped back to a ringtone type.
     */
    private void setSoundWithPermission(int sound, int trackIndex) {
        this.pendingRequestCode = sound;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale check returns false on a first request, so the system prompt is shown
            // straight away. When it returns true, an explanation dialog is shown first and the
            // request follows only on OK.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        sound
                );
            }
            else {
                this.showConfirmDialog(
                        this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode rather than sound
                                        // because this listener runs later, after the dialog is
                                        // answered.
                                        ActivityCompat.requestPermissions(Audio277717.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode
                                        );
                                        break;

                                    // Cancel, and any other button, abandon the request so that no
                                    // stale values stay pending.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
        }
        else {
            // Maps the menu id to a RingtoneManager type. Any other value starts nothing, but the
            // pending values are still cleared below.
            switch (sound) {
                case Context_RingtoneMenuID:
                    this.startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case Context_NotificationSoundMenuID:
                    this.startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case Context_AlarmSoundMenuID:
                    this.startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAge is how old a saved
     * copy may be, in milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * at playlistReceiver, and the latter starts an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.quaririo.kicauburungmasteran.Audio277717.PlaylistManager.action.LOAD",
                null, this, Audio277717_PlaylistManager.class);
        intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME", "Audio277717_playlist.json");
        intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Receives a metadata result and shows it in the track-info dialog. The fetch state is cleared
     * at once, and the dialog work is posted to the main thread.
     */
    void showTrackInfo(final AudioItem aItem, final StreamStats loadResult) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removed rather than dismissed, so the progress dialog is dropped from the
                    // managed set and built fresh for the next fetch.
                    Audio277717.this.removeDialog(Dialog_GettingTrackInfo);

                    String shoutcastInfo = "";
                    String trackInfoTitle;
                    // StreamStats.empty() is compared by identity. It is the value passed when the
                    // stream fetch is skipped, and it gets the same handling as null.
                    if (loadResult != null && loadResult != StreamStats.empty()) {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = loadResult.getSongTitle();
                        // A song title from the stream is placed below the item title with a blank
                        // line between. Example: "Radio A" and "Tune" give "Radio A", an empty
                        // line, then "Tune".
                        if (trackInfoTitle.length() > 0) {
                            trackInfoTitle = aItem.title + separator + separator + loadResult.getSongTitle();
                        }
                        else {
                            trackInfoTitle = aItem.title;
                        }

                        // The stream block is built line by line: on or off line, current and
                        // unique listeners, peak, maximum, then bitrate. The last line has no
                        // trailing separator.
                        shoutcastInfo = Audio277717.this.getString(loadResult.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + separator;

                        shoutcastInfo += Audio277717.this.getString(
                                R.string.metadata_current_listeners, loadResult.currentListeners,
                                loadResult.uniqueListeners) + separator;

                        shoutcastInfo += Audio277717.this.getString(
                                R.string.metadata_peak_listeners, loadResult.peakListeners) + separator;

                        shoutcastInfo += Audio277717.this.getString(
                                R.string.metadata_max_listeners, loadResult.maxListeners) + separator;

                        shoutcastInfo += Audio277717.this.getString(
                                R.string.metadata_bitrate, loadResult.bitrate);
                    }
                    else {
                        trackInfoTitle = aItem.title;
                    }
                    Audio277717.this.trackInfoTitle = trackInfoTitle;
                    Audio277717.this.trackInfoShoutcast = shoutcastInfo;

                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those sections for any result from this method.
                    Audio277717.this.trackInfoArtist = "";
                    Audio277717.this.trackInfoAlbum = "";
                    Audio277717.this.trackInfoYear = "";
                    Audio277717.this.trackInfoDescription = aItem.description;

                    Audio277717.this.trackInfoScrollY = 0;
                    Audio277717.this.trackInfoShowing = true;
                    Audio277717.this.showDialog(Dialog_TrackInfo);
                    Audio277717.this.isNewHtml(aItem.uri);
                }
            });
        }
    }

    /**
     * Saves the first fully visible row as the scroll position. -1, when no row is fully visible,
     * is stored as 0, which refreshList later scrolls back to.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            savePlaybackStateAtIndex(index);
        }
    }

    private void savePlaybackStateAtIndex(int index) {
        // Uses this activity's private preferences, separate from the mode preferences in
        // getPrefs. The keys are listIndex, playerState and currentTrack.
        final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist.playerState.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before onPause returns.
                editor.commit();
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // When the delayed ad load fires, the content ad is loaded into the same layout that
        // onCreate uses.
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-built playlists react to a restart. The status saved by the manager decides
        // what happens: EXPANDED re-expands, SAVED reloads a copy up to one day old, and any other
        // status does nothing.
        if (this.playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio277717_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio277717_activity_title);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Handles the transport, shuffle and repeat buttons. Play and pause act only once the service
     * is bound. Prev and next go to the service only when it is playing this playlist; otherwise
     * they just move the local current index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                // The playlist is pushed to the service on every play press. The current index is
                // sent as the track, or 0 when there is no playlist.
                if (this.audioService != null) {
                    // Sync the playlist to the service, if it isn't already.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;

                    // Start playback with the current track
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.quaririo.kicauburungmasteran.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.quaririo.kicauburungmasteran.extra.PLAYER_TYPE", 0);
                    this.startService(intent);

                    // For Analytics
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(),
                            null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(),
                            null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes, and the repeat button cycles
                // OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. Each change shows a toast.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int detailColor) {
        // -1 means no primary colour was found, so the controls keep their background. The detail
        // colour is always passed on, and there -1 means the theme colour is used.
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;

            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(detailColor);
    }

    /**
     * Chooses the two icon colours and tints every control. With -1, the normal colour comes from
     * the toolbar theme's primary text colour; if that theme attribute is missing, the previous
     * value stays.
     */
    private void applyToolbarColors(int toolbarDetailColor) {
        if (toolbarDetailColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.normalIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        }
        else {
            this.normalIconColor = toolbarDetailColor;
        }

        // The active colour starts equal to the normal one and is replaced by the theme's inactive
        // variant of it when a toolbar theme exists.
        this.activeIconColor = this.normalIconColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.activeIconColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme),
                    this.normalIconColor);
        }

        // Each control is tinted only if present in the layout, so a layout without some controls
        // still works.
        ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) this.findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.normalIconColor);
        }
        TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.normalIconColor);
        }
        ImageView prev = (ImageView) this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.normalIconColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched before anything registers receivers, since onStart relies on it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio277717_activity_title);

        // Set up include layout onscreen buttons, etc.
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        // The control bar is inflated into the stub before the button lookups below, because the
        // buttons live in that inflated layout.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated view keeps the id from its own layout rather than taking
            // one from the stub.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The lookups reuse fields that are already set, and updatePlayPauseButtons fills them in
        // the same way.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) this.findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Set up the track list
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never change the list's own size, so RecyclerView can skip laying itself out
        // again on updates.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        // -1 means unset, so the accent colour is read only once per instance.
        if (this.defaultColor == -1) {
            this.defaultColor = AppDefaults.getAccentColor(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // Starts as the saved "track info showing" state and becomes true if a track info
            // fetch was in progress.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.trackInfoShowing = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // An in-flight fetch at save time makes the info pending, which forces an up-to-date
            // playlist load below.
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                trackInfoPending = true;
            }

            // These keys must match the ones written in onSaveInstanceState.
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown before the service connects, so the title line does not go
            // blank during recreation.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 by default, meaning no autoplay was requested.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;

        // Create playlist if needed.
        if (!Audio277717_PlaylistManager.isLoading(this)) {
            // The track type and file arrays decide whether the playlist needs expanding. If it
            // does, it is loaded asynchronously and the list fills in when PLAYLIST_LOADED
            // arrives. If not, it is built here from four parallel resource arrays.
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio277717_track_types,
                    R.array.Audio277717_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;

                // Accept a playlist up to a day old on a fresh start, but always get the latest one
                // while track info is shown or being fetched.
                long maxAge = !this.trackInfoShowing && !trackInfoPending ? 86400000L : 0L;
                this.loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.id = "Audio277717/playlist_762656_633959_277717";
                Playlist.PlaylistExpander expander = pe.fromResources(this,
                        R.array.Audio277717_track_files,
                        R.array.Audio277717_track_titles,
                        R.array.Audio277717_track_descriptions,
                        R.array.Audio277717_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from the saved preferences, so the user's last choice applies to a
                // newly built playlist.
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                // Records which activity class owns the playlist.
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();

                this.refreshList();
            }
        }
        else {
            // Without a saved state nothing was restored, so the flags are computed here. With
            // one, they already came from the bundle.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio277717_track_types,
                        R.array.Audio277717_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            if (Audio277717_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // Save initial display rotation
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // Tints the controls from the theme right away, before any toolbar swatch arrives.
        this.applyToolbarColors(-1);
    }

    /**
     * Shows the current playlist, restores the saved scroll position and tries any pending
     * autoplay. The adapter is created on the first call and only given the new playlist
     * afterwards.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                        R.layout.audio_list_row_audio277717));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // Restores the row saved by savePlaybackStateAtIndex, or row 0 if none was saved.
            final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            // Autoplay needs both the playlist and the service. It runs only when the service is
            // stopped, or paused on another playlist, so a playing track or a paused track of this
            // playlist is not interrupted. Either way the request is cleared. Example:
            // autoPlayTrack 3 while another playlist plays, so nothing starts and the index
            // becomes -1.
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean playingCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() ||
                            ((this.audioService.isPaused() && !playingCurrent))) {
                        this.playTrackAt(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                    this.autoPlayPending = false;
                }
                else if (this.autoPlayPending) {
                    boolean playingCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() ||
                            ((this.audioService.isPaused() && !playingCurrent))) {
                        this.playTrackAt(0);
                    }
                    this.autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Starts a full rebuild of the playlist by the manager service and shows the refresh spinner.
     * The result arrives as PLAYLIST_EXPANDED, or as an ERROR broadcast with ERROR_EXPANDING, and
     * both stop the spinner.
     */
    private void expandPlaylist() {
        // Start expanding playlist
        Intent intent = new Intent("com.quaririo.kicauburungmasteran.Audio277717.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio277717_PlaylistManager.class);
        // The starting playlist carries only the id, source, modes and owner. It reaches the
        // manager through the static setCurrentPlaylist, since only resource ids and names travel
        // in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio277717/playlist_762656_633959_277717";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Playlist currentPlaylist = expander.build();
        Audio277717_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio277717_track_files);
        intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio277717_track_titles);
        intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio277717_track_descriptions);
        intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio277717_track_types);
        intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME", "Audio277717_playlist.json");
        // Asks the manager to save the expanded playlist to the same JSON file that loadPlaylist
        // reads.
        intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        this.startRefreshAnimation();
    }

    /**
     * Both buttons share one click listener, which switches on the button id. Back or an outside
     * tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        if (id == Dialog_TrackInfo) {
            // The inflated view is kept so that onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Audio277717.this.trackInfoShowing = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Audio277717.this.trackInfoShowing = false;
                        }
                    })
                    .create();
        }
        else if (id == Dialog_GettingTrackInfo) {
            // An indeterminate progress dialog shown while metadata is fetched. The fetch itself
            // is started in onPrepareDialog.
            ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
            gettingTrackInfoDialog.setMessage(this.getString(R.string.getting_track_info));
            gettingTrackInfoDialog.setIndeterminate(true);
            // Cancelling interrupts the task and forgets the item, so it is not fetched again
            // after recreation. The dialog is removed so the next request builds a fresh one.
            // Nothing happens if no task is set.
            gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (Audio277717.this.infoTask != null) {
                        Audio277717.this.infoTask.cancel(true);
                        Audio277717.this.infoTask = null;
                        Audio277717.this.trackInfoItem = null;
                        Audio277717.this.removeDialog(Dialog_GettingTrackInfo);
                    }
                }
            });
            dialog = gettingTrackInfoDialog;
        }
        else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Called on every showDialog, including the re-show after recreation, so it both fills the
     * info dialog and starts fetches.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == Dialog_TrackInfo) {
            // Each section shows its heading, divider and text only when its string is non-empty,
            // and hides all three otherwise. An empty title shows a "no title" message instead.
            if (this.trackInfoShowing && this.trackInfoView != null) {
                TextView titleText =
                        (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading =
                        this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine =
                        this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText =
                        (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading =
                        this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine =
                        this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText =
                        (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading =
                        this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine =
                        this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText =
                        (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading =
                        this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine =
                        this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                        (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading =
                        this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                        this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                        (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position of the description
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio277717.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == Dialog_GettingTrackInfo) {
            // Starts a fetch for trackInfoItem. Live streams query the stream's status unless
            // their URI is the one in lastBadHtml, in which case the dialog shows right away with
            // empty stats. Other tracks read tag metadata, either from an asset file or from a
            // remote URI.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        RemoteInfoTask remoteTask = new RemoteInfoTask(new Audio277717_TrackInfoLoadListener(this, item));
                        this.infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                    else {
                        this.showTrackInfo(item, StreamStats.empty());
                    }
                }
                else {
                    this.trackInfoItem = item;
                    TrackInfoCallback listener = new Audio277717_TrackInfoShowCallback(this, item);
                    // The asset path is prefixed with the playlist's folder when there is one.
                    // Example: folder "music" and URI "a.mp3" give "music/a.mp3"; an empty or
                    // missing folder leaves the URI as it is.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        this.infoTask = assetTask;
                        try {
                            String uriString = item.uri;
                            String dirName = this.playlist != null ? this.playlist.folder : null;
                            if (dirName != null && !"".equals(dirName)) {
                                uriString = dirName + "/" + uriString;
                            }
                            AssetFileDescriptor fd = this.getAssets().openFd(uriString);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        }
                        catch (IOException ex) {
                            // An asset that cannot be opened still gets the info dialog, with
                            // what the item itself holds.
                            ex.printStackTrace();
                            this.infoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio277717_ShowBlankTrackInfo(this, item));
                            }
                        }
                    }
                    else {
                        // Remote tracks are read straight from their URI. The result comes back
                        // through the callback, which ends in showTrackInfo.
                        RemoteMetadataTask streamTask = new RemoteMetadataTask(listener);
                        this.infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // With no item to fetch, the progress dialog is dismissed instead of spinning
                // forever, with a toast that the track info could not be had.
                if (this.handler != null) {
                    this.handler.post(new Audio277717_TrackInfoErrorToast(this));
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item is forced into the toolbar with its icon.
        // Otherwise it is removed from the menu.
        if (this.shareActionEnabled) {
            // Make sure the "Share Now Playing" icon appears in the top bar.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for manager-built playlists. A spinner requested earlier
        // starts now that the item exists.
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressStartPending) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the sub-menu entry matching the saved shuffle and repeat modes
        // is checked.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                MenuItem checkedItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The shuffle entries leave handled false, so the base class also receives these
            // items.
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat choices apply only when a playlist exists; otherwise the base class handles
            // the item.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the scroll position and current track before rebuilding, so the list can
            // return to them.
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                // For Analytics
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;

            case R.id.share:
                String nowPlaying = "";
                // Prefers the service's now-playing text, unless it is the "no track" placeholder,
                // and adds the track's URI when shareable. Without a prepared service, the local
                // current item is used instead.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();

                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        nowPlaying = this.getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlaying = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                // If neither source gave text, a generic message with the app's name is shared.
                if (nowPlaying.length() == 0) {
                    nowPlaying = this.getString(R.string.listening_to,
                            AppDefaults.getAppName(this, this.defaultColor));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
        }

        // Items not handled here go to the base class.
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is being kept across a configuration change.
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save which track is playing as well as list scroll position
        this.savePlaybackState();

        // The retained flag only lasts until the next pause.
        retainedInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only when a fetch was running, so its presence in the bundle marks an unfinished
        // fetch.
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
        // The scroll offset is read from the live view only while the dialog is open. Otherwise no
        // offset is written, and onCreate falls back to 0.
        if (this.trackInfoShowing && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        // Keys here must match the ones read in onCreate.
        outState.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reread on each start, so a changed preference applies when the screen returns.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!this.serviceBound && !this.bindRequested) {
            // Marked before binding, so a second onStart before the connection completes does not
            // bind again. BIND_AUTO_CREATE starts the service if it is not running.
            this.bindRequested = true;
            Intent intent = new Intent("com.quaririo.kicauburungmasteran.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.quaririo.kicauburungmasteran.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered on each start because onStop unregisters them.
        this.initializeReceivers();

        // Before the connection completes this shows the idle state: disabled seek bar, "0:00"
        // times and the "no track" title.
        this.updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Manager-built playlists are saved on stop, unless the manager is already saving or
        // expanding and will write the file itself.
        if (this.playlistExpandable) {
            // Save the playlist if not already being saved after changing
            if (!Audio277717_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylist();
            }
        }

        // The cache sync task reads activity fields, so it is cancelled before the services are
        // released.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinds even if the connection never completed, because a bind request was made and must
        // be released.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        // Receivers are unregistered and nulled, so initializeReceivers registers new ones on the
        // next start.
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Views cached in fields are dropped, so the next lookup reads them from the layout again.
        this.trackTitleView = null;
        this.seekBar = null;

        this.stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // The blink timer keeps posting to the main thread until it is stopped.
        blinkTimer.stop();
        // A running metadata task is cancelled, so its result does not arrive after destruction.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    protected boolean isParentReachable() {
        // "material" is passed as the second argument to the checker.
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Empty override, so the base class's handling is not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text is still saved and
        // restored.
        this.statusText = title;
        TextView view = this.trackTitleView;
        // The view is looked up once and cached. onStop and playTrackAt clear the cache.
        if (view == null) {
            view = (TextView) this.findViewById(R.id.track_title);
            this.trackTitleView = view;
        }

        if (view != null) {
            view.setText(title);
        }
    }

    /**
     * Same lazy lookup and caching as setTrackTitle, for the current-time text.
     */
    private void setCurrentTimeText(String time) {
        TextView view = this.currentTimeView;
        if (view == null) {
            view = (TextView) this.findViewById(R.id.time_current);
            this.currentTimeView = view;
        }

        if (view != null) {
            view.setText(time);
        }
    }

    /**
     * Same lazy lookup and caching, for the total-time text.
     */
    private void setTotalTimeText(String time) {
        TextView view = this.totalTimeView;
        if (view == null) {
            view = (TextView) this.findViewById(R.id.time_total);
            this.totalTimeView = view;
        }

        if (view != null) {
            view.setText(time);
        }
    }

    @Override
    public void onItemClick(final int index) {
        // A negative index, such as a row with no adapter position, is ignored.
        if (index >= 0) {
            this.playTrackAt(index);

            // For Analytics
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry carries the action as its group id and
     * the row position as its item id, which onContextItemSelected decodes.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int pos) {
        // Invalid positions get no menu entries at all.
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem currentItem = this.playlist.getItem(pos);
            if (currentItem != null) {
                menu.setHeaderTitle(currentItem.title);
                menu.add(Context_TrackInfoMenuID, pos, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with telephony, matching the check in
            // startSetRingtone.
            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                menu.add(Context_RingtoneMenuID, pos, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(Context_NotificationSoundMenuID, pos, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(Context_AlarmSoundMenuID, pos, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(Context_ShareMenuID, pos, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private boolean canWriteSettings() {
        boolean hasPermission = true;
        // Before Android M, changing system settings needs no runtime grant, so this always
        // returns true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    private boolean hasTelephony() {
        TelephonyManager mgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony. Only an explicit PHONE_TYPE_NONE
        // returns false.
        return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * First step of setting a sound when the app may not change system settings. After OK, the
     * system screen for this package opens, and its result returns to onActivityResult with the
     * stored sound id and track still pending.
     */
    private void requestWriteSettingsPermission(final int soundType, int trackIndex) {
        this.pendingRequestCode = soundType;
        this.pendingTrackIndex = trackIndex;

        this.showConfirmDialog(
            this.getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.quaririo.kicauburungmasteran"));
                            Audio277717.this.startActivityForResult(intent, RequestWriteSettings);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            Audio277717.this.pendingRequestCode = -1;
                            Audio277717.this.pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Audio277717.this.pendingRequestCode = -1;
                    Audio277717.this.pendingTrackIndex = -1;
                }
            }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RequestWriteSettings) {
            // The permission is checked again rather than trusting the result code. If it was
            // granted and a request is pending, the storage-permission step runs next; otherwise
            // the request is dropped.
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the sound id that setSoundWithPermission used. An empty result, as
        // from an interrupted request, counts as denied.
        switch (requestCode) {
            case Context_RingtoneMenuID:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case Context_NotificationSoundMenuID:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case Context_AlarmSoundMenuID:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared after startSetRingtone has read pendingTrackIndex, and on denial as well.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The track position is stored as the menu item id and the action as the group id, as set
        // up in onCreateTrackContextMenu.
        int trackIndex = item.getItemId();

        // -1 means the item was not made by onCreateTrackContextMenu, so the base class handles
        // it.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int contextMenuId = item.getGroupId();

        // Shows the progress dialog. Its onPrepareDialog starts the fetch for trackInfoItem.
        if (contextMenuId == Context_TrackInfoMenuID) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(trackIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.trackInfoItem = audioItem;
                    this.showDialog(Dialog_GettingTrackInfo);
                }
            }
            return true;
        }

        switch (contextMenuId) {
            // The three sound types follow the same chain: write-settings permission first, then
            // storage permission, then SetRingtoneService.
            case Context_RingtoneMenuID:
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(Context_RingtoneMenuID, trackIndex);
                    }
                    else {
                        this.requestWriteSettingsPermission(Context_RingtoneMenuID, trackIndex);
                    }
                    return true;
                }
                break;

            case Context_NotificationSoundMenuID:
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(Context_NotificationSoundMenuID, trackIndex);
                    }
                    else {
                        this.requestWriteSettingsPermission(Context_NotificationSoundMenuID, trackIndex);
                    }
                    return true;
                }
                break;

            case Context_AlarmSoundMenuID:
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(Context_AlarmSoundMenuID, trackIndex);
                    }
                    else {
                        this.requestWriteSettingsPermission(Context_AlarmSoundMenuID, trackIndex);
                    }
                    return true;
                }
                break;

            case Context_ShareMenuID:
                if (this.shareMenuEnabled) {
                    Intent intent = null;

                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String nowPlaying = this.buildNowPlayingText(audioItem);
                            // Uses the same text as the share action, and falls back to a generic
                            // message with the app's name.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = this.getString(R.string.listening_to,
                                        AppDefaults.getAppName(this, this.defaultColor));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case Context_QueueTrackMenuID:
                // Download the track and play it once it is cached
                if (this.playlist != null) {
                    // Only cacheable, non-live tracks can be queued.
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code for each queue action keeps the play PendingIntents
                        // apart. PendingIntents with the same request code and an equal intent
                        // would otherwise be merged.
                        final int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;

                        // Built now and fired later by the cache service once the download
                        // finishes. It names the track, playlist id and prefs prefix, so playback
                        // can resume without this activity.
                        Intent serviceIntent = new Intent("com.quaririo.kicauburungmasteran.audio.action.PLAY",
                                null, this, AudioService.class);
                        serviceIntent.putExtra("com.quaririo.kicauburungmasteran.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.quaririo.kicauburungmasteran.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            serviceIntent.putExtra("com.quaririo.kicauburungmasteran.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        serviceIntent.putExtra("com.quaririo.kicauburungmasteran.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio277717_PlaylistManager.getPrefsName());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.quaririo.kicauburungmasteran.extra.TITLE", title);
                        }
                        // Also handed over is an intent that reloads the saved playlist, wrapped
                        // in its own PendingIntent with another fresh request code.
                        Intent saveLoadIntent = Audio277717_PlaylistManager.createLoadIntent(this,
                                "Audio277717_playlist.json");
                        PendingIntent saveLoadPendingIntent =
                                PendingIntent.getService(this, IdGenerator.next(),
                                        saveLoadIntent, 0);
                        serviceIntent.putExtra("com.quaririo.kicauburungmasteran.extra.PLAYLIST_LOAD_INTENT",
                                saveLoadPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                serviceIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound, the download is queued directly.
                            // Otherwise the service is started with a DOWNLOAD action that carries
                            // the URI and the autoplay intent.
                            if (this.cacheService != null) {
                                this.cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent cacheServiceIntent = new Intent("com.quaririo.kicauburungmasteran.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.quaririo.kicauburungmasteran.extra.FROM_URI", audioItem.uri);
                                cacheServiceIntent.putExtra("com.quaririo.kicauburungmasteran.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra("com.quaririo.kicauburungmasteran.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(cacheServiceIntent);
                            }

                            // For Analytics
                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                        // A null PendingIntent means playback could not be scheduled, which is
                        // reported in a toast.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case Context_HoldTrackMenuID:
                // Download the track without playing it
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Same as queueing, but with AUTOPLAY false and no play intent: the track
                        // is only downloaded.
                        if (this.cacheService != null) {
                            this.cacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent fetchCacheItem = new Intent("com.quaririo.kicauburungmasteran.AudioCache.action.DOWNLOAD",
                                null, this.getApplicationContext(), AudioCacheService.class);
                        fetchCacheItem.putExtra("com.quaririo.kicauburungmasteran.extra.FROM_URI", audioItem.uri);
                        fetchCacheItem.putExtra("com.quaririo.kicauburungmasteran.extra.AUTOPLAY", false);
                        this.startService(fetchCacheItem);
                        return true;
                    }
                }
                break;

            case Context_RemoveFromQueueMenuID:
                // Cancelling needs the bound cache service. Without it the item falls through.
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            case Context_ListenNowMenuID:
            case Context_ListenNowStoppingMenuID:
                this.playTrackAt(trackIndex);

                // For Analytics
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;

            case Context_PauseMenuID:
                // Pause and stop act only on the row that is the current track of the playlist the
                // service is playing.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setRestorePosition(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass()));
                    return true;
                }
                break;

            case Context_StopMenuID:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setRestorePosition(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                    return true;
                }
                break;

            case Context_RestartMenuID:
                // Reset the saved position of the track
                if (this.audioService != null && this.playlist != null) {
                    boolean handled = false;
                    // For the playing track, playback seeks to 0 and the cached progress is reset.
                    // For any other track, only the cached progress is reset, and that needs the
                    // cache service.
                    if (this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setRestorePosition(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                        }
                        handled = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                        handled = true;
                    }

                    // Rows are redrawn so the reset progress shows.
                    if (handled) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case Context_DeleteDownloadMenuID:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Deletes through the bound service when available, otherwise by starting
                        // it with a DELETE action.
                        if (this.cacheService != null) {
                            this.cacheService.deleteCached(audioItem.uri);
                            return true;
                        }
                        Intent deleteFileIntent = new Intent("com.quaririo.kicauburungmasteran.AudioCache.action.DELETE",
                                null, this.getApplicationContext(), AudioCacheService.class);
                        deleteFileIntent.putExtra("com.quaririo.kicauburungmasteran.extra.FROM_URI", audioItem.uri);
                        this.startService(deleteFileIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Cases that break out of the switch still report the item as handled.
        return true;
    }

    private void playTrackAt(int trackIndex) {
        // Get the track for this listing id
        if (this.playlist != null) {
            // The current index is set even without a service, so the highlighted row follows the
            // choice.
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // Without a bound service nothing starts. This is why autoplay waits for
        // onServiceConnected.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && this.audioService != null) {
            // Sync the playlist to the service, if it isn't already.
            this.audioService.setPlaylist(this.playlist);
            // The playlist is pushed before the play intent, so the index refers to the list the
            // service holds.
            this.audioService.startPosition = 0;
            this.audioService.setRestorePosition(false);

            // Set the current track
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.quaririo.kicauburungmasteran.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);

            // Forces updatePlayerUi to rewrite the title from the service.
            this.trackTitleView = null;

            // If not bound to the service, bind to it and jump to current track when it's bound.
            // Otherwise, just jump to current track.
            if (!this.serviceBound) {
                // The same play intent is used for binding, and onServiceConnected then syncs the
                // playlist and UI.
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updatePlayerUi();
            }
        }
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Does nothing until the current-time view has been looked up.
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updatePlayerUi() {
        // Look up the seek bar
        this.seekBar = (SeekBar) this.findViewById(
                R.id.seekbar);
        // The seek bar is looked up again on each call. It is enabled only while the service plays
        // this playlist.
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                // Check if media player has been created or not
                if (this.audioService.isPrepared()) {
                    // The bar's maximum is the track duration, so progress and seeks use the same
                    // unit as the service's positions.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is rewritten from the service when the view is not cached, when no
                    // text is set, or when the placeholder is shown.
                    if (this.trackTitleView == null || statusText == null
                            || statusText.equals(this.getString(R.string.no_track))) {
                        String title = this.audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    // -1 for position or duration is shown as "0:00".
                    int currentPlayPosition = this.audioService.getCurrentPosition();
                    if (currentPlayPosition != -1) {
                        this.seekBar.setProgress(currentPlayPosition);
                        String progressText = TimeFormatter.format(currentPlayPosition);
                        setCurrentTimeText(progressText);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    String durationText;
                    if (duration != -1) {
                        durationText = TimeFormatter.format(duration);
                    }
                    else {
                        durationText = "0:00";
                    }
                    setTotalTimeText(durationText);

                    // Check if media player is already playing an audio or not
                    if (this.audioService.isPlaying()) {
                        // Update seekBar playback progress
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }

                }
                else {
                    // An unprepared player keeps the bar enabled at 0.
                    this.seekBar.setProgress(0);
                }

                // Listener for updating playback position when user drags the seek bar.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                        int progress, boolean fromUser) {
                        // When user drags seekbar to a specific position, update playback position.
                        if (fromUser && Audio277717.this.audioService != null) {
                            if (Audio277717.this.isPlayingCurrentPlaylist()) {
                                // Set current playback position
                                Audio277717.this.audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                // The buttons follow the service's playing flag, which updatePlayPauseButtons also
                // checks against the current playlist.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                // Idle state: bar disabled, both times "0:00", the "no track" title, blinking
                // stopped and rows redrawn.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(this.getString(R.string.no_track));

                this.stopBlinking();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service is playing this playlist. Exactly one of
        // the two buttons is visible after each call.
        isPlaying = isPlaying && this.isPlayingCurrentPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void initializeReceivers() {
        // Register for the track changed event from the service
        if (this.audioServiceReceiver == null) {
            // Playback updates from AudioService: state, now-playing text, position, track change
            // and errors.
            IntentFilter filter = new IntentFilter("com.quaririo.kicauburungmasteran.broadcast.STATE_CHANGED");
            filter.addAction("com.quaririo.kicauburungmasteran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.quaririo.kicauburungmasteran.broadcast.POSITION_CHANGED");
            filter.addAction("com.quaririo.kicauburungmasteran.broadcast.TRACK_CHANGED");
            filter.addAction("com.quaririo.kicauburungmasteran.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Each receiver is created and registered only when its field is null, so repeated
            // onStart calls do not register twice.
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        // Register for setting ringtones from the service
        if (this.ringtoneReceiver == null) {
            // Success and error results from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.quaririo.kicauburungmasteran.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.quaririo.kicauburungmasteran.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        // Register for storing playlists from the service
        if (this.playlistReceiver == null) {
            // Results from the playlist manager: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter("com.quaririo.kicauburungmasteran.Audio277717.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.quaririo.kicauburungmasteran.Audio277717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.quaririo.kicauburungmasteran.Audio277717.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.quaririo.kicauburungmasteran.Audio277717.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.quaririo.kicauburungmasteran.Audio277717.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.quaririo.kicauburungmasteran.Audio277717.PlaylistManager.action.SAVE",
                null, this, Audio277717_PlaylistManager.class);
        intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME", "Audio277717_playlist.json");
        // The playlist reaches the manager through the static setter. The intent carries only the
        // file name.
        Audio277717_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startRefreshAnimation() {
        boolean pending;
        // Without the menu item the start is deferred: progressStartPending makes
        // onCreateOptionsMenu start it.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        }
        else {
            // Start it once the menu item exists
            pending = true;
        }
        this.progressStartPending = pending;
    }

    /**
     * Also clears the deferred flag, so a later menu creation does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressStartPending = false;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            // Read from the shared mode preferences, defaulting to SEQUENTIAL. valueOf throws
            // IllegalArgumentException for an unknown stored name, and never returns null.
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // Because valueOf never yields null, these fallbacks are reached only when no preferences
        // object is returned.
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same scheme as getShuffleMode, with the "REPEAT_MODE" key and OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * A named preferences file, separate from the activity-private file that
     * savePlaybackStateAtIndex uses.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.quaririo.kicauburungmasteran.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the icon and the saved
     * preferences, then shows the toast if one is given. Menu selections pass null, so they show
     * no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = this.audioService != null ?
                this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled only when it does not hold the same tracks as
            // the local one, or when there is no local playlist.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (this.playlist != null ? !servicePlaylist.hasSameTracks(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * Same order as setShuffleMode: service, local playlist, icon, preferences, then an optional
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIcon(repeatMode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // Shuffle toggles on/off icon display as needed
        ImageButton shuffleIndicator =
                (ImageButton) this.findViewById(R.id.indicator_shuffle);
        // The normal colour marks shuffle as on. When shuffle is on the drawable is left as it is;
        // otherwise the shuffle drawable is set with the active colour.
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator =
                (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                // ONE_TRACK has its own drawable, and both repeat-on modes use the normal colour.
                // OFF and unknown modes use the active colour.
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(
                            this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        boolean isPlayingCurrentPlaylist = false;

        // False while the service or the playlist is missing. Otherwise true when the service's
        // playlist isSameAs the local one.
        if (audioService != null && this.playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            isPlayingCurrentPlaylist = this.playlist.isSameAs(servicePlaylist);
        }

        return isPlayingCurrentPlaylist;
    }

    // Hands the new playlist to the service, keeping the track the service is on.
    private void replacePlaylist(Playlist newPlaylist) {
        // Returns without touching the service when its playlist differs from both the local one
        // and the new one.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The playlist class is initialised before the comparisons below.
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept only when it still points at the item
                    // the service is playing. Otherwise the new playlist is searched by item, then
                    // by URI. Example: the service plays URI "b", which sits at index 2 in the new
                    // list, so index 2 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the playback state so the playlist's recorded state matches the service.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * False without a cache service or a file name. Otherwise the file at the path the service
     * reports must exist on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    private boolean isNewHtml(String uri) {
        // A null URI is never new. While lastBadHtml is null, every other URI is.
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Final step of setting a sound. It needs mounted external storage and a valid track. Live
     * streams and ringtones on devices without telephony are refused with a toast. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                                this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra(
                                "com.quaririo.kicauburungmasteran.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        setRingtoneIntent.putExtra(
                                "com.quaririo.kicauburungmasteran.SetRingtoneService.AUDIO_FOLDER",
                                this.playlist.folder);
                        setRingtoneIntent.putExtra(
                                "com.quaririo.kicauburungmasteran.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        this.startService(setRingtoneIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                    this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeText;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeText = this.getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeText = this.getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeText = this.getString(R.string.ringtone);
                break;

            // Callers pass only the three RingtoneManager types; any other value throws.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneTypeText;
    }

    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            // One toast object is created lazily and reused, with its text replaced each time.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toastText);
                this.toast.show();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Keeps the controls in step with the service. Every broadcast is ignored unless the
         * service is playing this playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getAction();

            if (!Audio277717.this.isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.quaririo.kicauburungmasteran.broadcast.STATE_CHANGED".equals(status)) {
                String stateName = intent.getStringExtra("com.quaririo.kicauburungmasteran.extra.STATE");
                intent.getIntExtra("com.quaririo.kicauburungmasteran.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState name, since valueOf throws on anything
                // else.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the bar and time, shows play, stops blinking, and blanks the
                    // title unless the placeholder is shown.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing runs a full updatePlayerUi, which also restarts the one-second
                    // progress polling.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows play and makes the current time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after each state change, so the per-track indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.quaririo.kicauburungmasteran.broadcast.POSITION_CHANGED".equals(status)) {
                if (seekBar != null) {
                    final int progress = intent.getIntExtra("com.quaririo.kicauburungmasteran.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
            else if ("com.quaririo.kicauburungmasteran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(status)) {
                String nowPlayingText = intent.getStringExtra("com.quaririo.kicauburungmasteran.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. While stopped with a real title showing, the
                // title is blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            (statusText != null &&
                             !statusText.equals(getString(R.string.no_track)))) {
                        // Display empty string while stopped
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.quaririo.kicauburungmasteran.broadcast.TRACK_CHANGED".equals(status)) {
                // Intentionally do nothing
            }
            else if ("com.quaririo.kicauburungmasteran.broadcast.ERROR".equals(status)) {
                // Errors are shown in the title line. A missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.quaririo.kicauburungmasteran.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getAction();
            // Checked before the swap: true when the service has no playlist or is on the one
            // being replaced. In that case the new list is pushed to the service below.
            if ("com.quaririo.kicauburungmasteran.Audio277717.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(status)) {
                // Update current playlist with podcastPlaylist as needed to preserve playing track.
                boolean isCurrentPlaylistPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(Audio277717.this.playlist));

                // The saved modes are reapplied, since the loaded playlist carries its own.
                Playlist.RepeatMode savedRepeatMode = Audio277717.this.getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = Audio277717.this.getShuffleMode();

                // The manager hands the playlist over through the same static slot that
                // savePlaylist and expandPlaylist fill.
                Playlist currentPlaylist = Audio277717_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio277717.this.playlist = currentPlaylist;
                    Audio277717.this.playlist.repeatMode = savedRepeatMode;
                    Audio277717.this.playlist.shuffleMode = savedShuffleMode;

                    Audio277717.this.replacePlaylist(Audio277717.this.playlist);
                    Audio277717.this.refreshList();
                    Audio277717.this.updateModeIcons();
                    // The adopted playlist is saved again at once.
                    Audio277717.this.savePlaylist();

                    if (isCurrentPlaylistPlaying) {
                        Audio277717.this.audioService.setPlaylist(Audio277717.this.playlist);
                        Audio277717.this.audioService.startPosition = 0;
                    }

                    // The controls are refreshed, and blinking resumes if this playlist is paused.
                    Audio277717.this.updatePlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.quaririo.kicauburungmasteran.Audio277717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(status)) {
                // No usable saved copy, so the playlist is rebuilt from the resources.
                Audio277717.this.expandPlaylist();
            }
            else if ("com.quaririo.kicauburungmasteran.Audio277717.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(status)) {
                // Update current playlist with podcastPlaylist as needed to preserve playing track.
                boolean isCurrentPlaylistPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(Audio277717.this.playlist));

                Playlist.RepeatMode savedRepeatMode = Audio277717.this.getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = Audio277717.this.getShuffleMode();

                Playlist currentPlaylist = Audio277717_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio277717.this.playlist = currentPlaylist;
                    Audio277717.this.playlist.repeatMode = savedRepeatMode;
                    Audio277717.this.playlist.shuffleMode = savedShuffleMode;

                    // Same swap as for PLAYLIST_LOADED, but without saving, since the expansion
                    // was asked to save its own result.
                    Audio277717.this.replacePlaylist(Audio277717.this.playlist);
                    Audio277717.this.refreshList();
                    Audio277717.this.updateModeIcons();

                    if (isCurrentPlaylistPlaying) {
                        Audio277717.this.audioService.setPlaylist(Audio277717.this.playlist);
                        Audio277717.this.audioService.startPosition = 0;
                    }
                }

                // The spinner stops even if the manager returned no playlist.
                Audio277717.this.stopRefreshAnimation();
            }
            else if ("com.quaririo.kicauburungmasteran.Audio277717.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(status)) {
                // Nothing to do once the playlist is saved
            }
            else if ("com.quaririo.kicauburungmasteran.Audio277717.PlaylistManager.broadcast.ERROR".equals(status)) {
                String statusText = intent.getStringExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The STATUS extra must hold a PlaylistStatus name. Only an expansion error
                    // needs action: it stops the spinner.
                    PlaylistStatus playStatus = PlaylistStatus.valueOf(statusText);
                    switch (playStatus) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            Audio277717.this.stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getAction();
            boolean ringtoneSet = false;
            boolean ringtoneSetErrorOccurred = false;
            if ("com.quaririo.kicauburungmasteran.SetRingtoneService.RINGTONE_SET".equals(status)) {
                ringtoneSet = true;
            }
            else if ("com.quaririo.kicauburungmasteran.SetRingtoneService.ERROR".equals(status)) {
                ringtoneSetErrorOccurred = true;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Brings the cache states of the playlist's tracks in line with the player and the cached files.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before the task runs, since doInBackground reads its fields directly.
         */
        Audio277717 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a worker thread and returns TRUE when any cache entry changed.
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both policies are read once per run and used for every track.
                boolean storageAvailable = NetworkPolicy.isStorageAvailable();
                boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();

                // With a player bound, the pass also updates playing states and starts queued
                // downloads. Without one, it only reconciles cached flags with the files on disk.
                if (activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, an empty item is compared instead. Both
                    // later checks also test isPlayingCurrentPlaylist, so this never marks a track
                    // as playing.
                    AudioItem playingItem = isPlayingCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // The loop ends early once the task is cancelled, which onStop does.
                    for (int trackIndex = 0; trackIndex < trackCount && !this.isCancelled(); ++trackIndex) {
                        AudioItem currentItem = activity.playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            String uri = currentItem.uri;
                            boolean isPlayingCurrentTrack = currentItem.isSameAs(playingItem);

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A cached flag whose file is gone, or whose storage is
                                // unavailable, is cleared.
                                if (cacheItem.cached) {
                                    // Drop the flag if the cached file is gone
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download that is not yet flagged is flagged when
                                    // its file exists, and reset to NONE otherwise. Both count as
                                    // a change.
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                // Start queued downloads or stop items that are no longer playing
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only when the policy allows it
                                // and the track can be cached and is not live.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(currentItem.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                          cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingCurrentPlaylist || !isPlayingCurrentTrack)) {
                                    // An entry still marked as playing or streaming, but no longer
                                    // the current track, is set to STOPPED.
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // Update status for the currently playing item
                            if (isPlayingCurrentPlaylist && isPlayingCurrentTrack) {
                                // The current track's entry records STREAMING, PLAYING or PAUSED
                                // from the service.
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        // A current track that is neither playing nor paused keeps
                                        // its entry as it is.
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemState(uri, cacheState);
                                result = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player only the two disk checks apply, and entries that need no
                    // change skip the result flag.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !this.isCancelled(); ++trackIndex) {
                        AudioItem currentItem = activity.playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            String uri = currentItem.uri;

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.cacheService;
            }

            // The Boolean is unboxed again in onPostExecute.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean anyChanges = (Boolean) result;
            // Runs on the main thread. Rows are redrawn only if the task was not cancelled and
            // something changed.
            if (!this.isCancelled() && anyChanges && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
