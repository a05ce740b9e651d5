/*
 * Shows a list of audio tracks with transport controls and keeps both in step with a bound
 * AudioService. The playlist is either built directly from the Audio277701 resource arrays, or
 * produced by the Audio277701_PlaylistManager service, which loads, expands and saves it and
 * reports back through local broadcasts. The receivers registered in onStart react to the player's
 * and the manager's broadcasts only while they are registered, and onStop undoes every
 * registration and binding made in onStart. A context menu per track leads to sharing, a track
 * info dialog, cache actions, or setting the track as ringtone, notification or alarm sound behind
 * two permission steps. Shuffle and repeat choices are persisted in shared preferences and read
 * back from there each time they are needed.
 */
package com.quaririo.kicauburungmasteran;

import android.Manifest;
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
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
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
 * Serves as the click listener for every control button and as both listeners of the
 * PlaylistAdapter, which refreshPlaylistView builds with this activity in those roles.
 */
public class Audio277701 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * These three values are used at once as context menu group ids, as the pendingRequestCode
     * value and as runtime permission request codes, so onCreateTrackContextMenu,
     * onContextItemSelected, setSoundWithPermission and onRequestPermissionsResult all switch on
     * the same numbers and must stay in step.
     */
    private static final int REQUEST_SAVE_RINGTONE = 1;
    private static final int REQUEST_SAVE_NOTIFICATION = 2;
    private static final int REQUEST_SAVE_ALARM = 3;
    /**
     * Dialog ids go to showDialog, removeDialog, onCreateDialog and onPrepareDialog, which are
     * separate from request codes, so TRACK_INFO_DIALOG sharing the value 2 with
     * REQUEST_SAVE_NOTIFICATION causes no clash.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Request code for the system write settings screen, matched again in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * getEventName lowercases this and appends a suffix: "Audio" becomes "audio_event".
     */
    @NonNull
    private static final String ACTIVITY_CODE = "Audio";

    private static boolean defaultFlag = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it.
     */
    private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle, kept even when no title view exists. Several branches
     * compare it with the no_track string to decide whether to overwrite or blank the title, and
     * it is saved and restored through the instance bundle.
     */
    private String statusText;
    /**
     * Set when playerConnection connects and cleared in onDestroy; every use checks for null,
     * directly or through isCurrentPlaylistPlaying.
     */
    @Nullable
    private AudioService audioService;
    @Nullable
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection when it connects. The context menu cache actions fall back to
     * starting AudioCacheService with an intent when this is null, and CacheSyncTask does nothing
     * without it.
     */
    @Nullable
    private AudioCacheService audioCacheService;
    @Nullable
    private SetRingtoneReceiver setRingtoneReceiver;
    @Nullable
    private PlaylistManagerReceiver playlistManagerReceiver;
    @Nullable
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    @Nullable
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState reads its scroll position from here.
     */
    @Nullable
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text the info dialog shows. They are saved and restored
     * through the bundle so the dialog can be refilled after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched, set from the context menu before the progress dialog
     * is shown. It is cleared when the result arrives, fails or is cancelled, and when it is
     * restored from the bundle, onCreate treats the info as being shown.
     */
    @Nullable
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch, cancelled if the progress dialog is cancelled or the activity is
     * destroyed.
     */
    @Nullable
    MetadataTask trackInfoTask;
    /**
     * Volatile, so a write from one thread is visible to reads on another. isNewBadHtml compares
     * it against the URI of the next live stream, and it is saved under the key "LastBad7Html".
     */
    @Nullable
    volatile String lastBadHtml;
    /**
     * True when the track resources need expansion through the playlist manager. It decides
     * whether onRestart reloads and onStop saves, and it is carried through the bundle.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate. onServiceConnected and refreshPlaylistView play track 0 only while it
     * is true, then reset it.
     */
    private boolean playOnConnect;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    @Nullable
    protected RecyclerView recyclerView;
    @Nullable
    protected LinearLayoutManager layoutManager;
    @Nullable
    private MenuItem refreshMenuItem;
    /**
     * Remembers a requested refresh spinner while the menu item does not exist yet.
     * onCreateOptionsMenu starts it once the item is found, and it is saved as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True between showTrackInfo and the dialog's OK or cancel, and saved so the dialog state
     * survives recreation.
     */
    boolean showingTrackInfo;
    @Nullable
    private Playlist playlist;
    @Nullable
    private AudioCacheStatusListener cacheTask;
    @Nullable
    private SeekBar seekBar;
    @Nullable
    private TextView currentTimeView;
    @Nullable
    private TextView totalTimeView;
    @Nullable
    private TextView trackTitleView;
    @Nullable
    private ImageButton playButton;
    @Nullable
    private ImageButton pauseButton;
    /**
     * -1 means not yet set; onCreate fills it with the accent color.
     */
    int defaultColor = -1;
    /**
     * The pendingRequestCode and pendingItemIndex pair holds the sound request waiting on a
     * permission answer, with -1 meaning none. Every decline, cancel and result path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences in onStart.
     */
    @NonNull
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of stacking another.
     */
    @Nullable
    private Toast toast = null;
    /**
     * Both colors are recomputed by applyThemeColors; these initial values apply only until it
     * runs in onCreate.
     */
    @ColorInt
    private int activeColor = 0xdfffffff;
    @ColorInt
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBinding is set before bindService so onStart does not bind twice while a connection
     * is pending, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate which context menu items are added and whether their selections are acted
     * on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The visibility the next blink tick applies to the current time text.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on its thread, so Runnables posted here from task callbacks run
     * the dialog work there.
     */
    @NonNull
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 when absent. It is consumed once,
     * either on connection or in refreshPlaylistView.
     */
    private int autoPlayIndex = -1;

    /**
     * Receives the AudioService instance through the binder's serviceReference, then reconciles
     * this activity's playlist with the one the service already holds before any auto-play.
     */
    @NonNull
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Controls are refreshed first so the seek bar, times and buttons reflect the service at
        // once; playlist hand-over and auto-play follow.
        @Override
        public final void onServiceConnected(@NonNull final ComponentName componentName, @NonNull final IBinder iBinder) {
            final ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            refreshControls();

            final AudioService boundService = audioService;
            // If the service is paused on this activity's playlist, the time text starts blinking
            // to show the pause.
            if (boundService != null && isCurrentPlaylistPlaying()) {
                if (boundService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startTitleBlink();
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes this activity's playlist, starting from the
                // beginning and without restoring a saved position.
                if (servicePlaylist == null ||
                    servicePlaylist.size() == 0) {
                    audioService.setPlaylist(Audio277701.this.playlist);
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                } else {
                    // When the service already holds an equal playlist, the activity adopts the
                    // service's own instance, and the adapter is switched to it, so the current
                    // index and state changes are seen by both sides.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);

                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit auto-play index wins over playOnConnect, and both are cleared so
                // only one track starts per connection. For example, a launch with AutoPlayTrack=3
                // calls playTrack(3) and ignores playOnConnect.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    playOnConnect = false;
                } else {
                    if (playOnConnect) {
                        playTrack(0);
                        playOnConnect = false;
                    }
                }
            }

            // The indicators are redrawn from the stored preferences, not from the service's
            // playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared here; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(@NonNull final ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is stored and given two fixed file names: one becomes the
     * current file and the other is prefetched. On disconnect cacheTask is cleared together with
     * the bound flag.
     */
    @NonNull
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(@NonNull ComponentName componentName, @NonNull IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.prefetchFile("Audio277701_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(@NonNull ComponentName componentName) {
            cacheBound = false;
            cacheTask = null;
        }
    };

    // Toggles the current time text on and off while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        // Each tick flips the visibility: with blinkVisible false the text becomes invisible and
        // the flag turns true, so the next tick shows it again. Nothing happens until
        // setCurrentTimeText has found currentTimeView.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service's position once a second. It reposts itself only while the service is
     * playing, so the chain ends on pause or stop, and refreshControls starts it again. A position
     * of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio277701.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the analytics event name from ACTIVITY_CODE.
     */
    @NonNull
    private static String getEventName() {
        return ACTIVITY_CODE.toLowerCase() + "_event";
    }

    /**
     * Order matters: the controls layout is inflated before buttons are looked up, the bundle is
     * read before the playlist source is chosen because it changes the load's max age, and colors
     * are applied last once every view exists.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio277701_activity_title);

        // The controls come from a ViewStub. setInflatedId(NO_ID) keeps the id the inflated
        // layout's root already has instead of overriding it, and the stub is hidden if inflation
        // yields nothing.
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);
            final View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are also cached fields looked up lazily by
        // updatePlayPauseVisibility; the other buttons are only wired here.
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

        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        final ImageButton repeatIndicator = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler view is required; later code calls recyclerView.getAdapter() without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppDefaults.getAccentColor(this);
        }

        // This local shadows the field. It also turns true when an info fetch was pending, while
        // the field only takes the saved flag; either one being true selects a max age of 0 below.
        boolean showingTrackInfo = false;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState exactly, including
            // "LastBad7Html".
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The refresh spinner, the refresh action and expandability are restored before the
            // playlist is chosen, so a busy manager leaves the restored values in place.
            refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when no auto-play track was requested.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        playOnConnect = false;

        // While the manager is still loading or expanding, no new request is sent; its pending
        // broadcast will deliver the playlist.
        final boolean managerRunning = Audio277701_PlaylistManager.isLoadingOrExpanding(this);
        if (!managerRunning) {
            // An expandable playlist is requested from the manager, while any other is built here
            // synchronously from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio277701_track_types, R.array.Audio277701_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis;
                // The max age is 0 while track info is shown or pending, otherwise 24*60*60*1000 =
                // 86,400,000 ms, one day.
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAgeMillis = 0;
                } else {
                    maxAgeMillis = 24 * 60 * 60 * 1000;
                }

                loadPlaylist(maxAgeMillis);
            } else {
                // Shuffle and repeat come from the stored preferences, so the built playlist
                // starts in the user's last modes.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio277701/playlist_762656_633959_277701";
                final Playlist.PlaylistExpander filledExpander = expander.fromResources(this, R.array.Audio277701_track_files, R.array.Audio277701_track_titles, R.array.Audio277701_track_descriptions, R.array.Audio277701_track_types);
                filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                filledExpander.shuffleMode = getShuffleMode();
                filledExpander.repeatMode = getRepeatMode();
                // The class name records the owning screen. The id set above is what isSameAs
                // comparisons with the service's playlist rely on, so it must stay stable.
                filledExpander.ownerClassName = getClass().getName();
                this.playlist = filledExpander.build();
                refreshPlaylistView();
            }
        } else {
            // A fresh launch works out expandability itself; after recreation the restored values
            // are kept.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio277701_track_types, R.array.Audio277701_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Reflects an expansion already running in the manager with the refresh spinner.
            if (Audio277701_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load content ad
        final LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        final WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the text color from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * The pending pair is stored first because both the rationale dialog and the runtime
     * permission result finish asynchronously and need the type and index later. When storage
     * permission is missing, the type itself is the permission request code, so
     * onRequestPermissionsResult can pick the sound type. When it is granted, the type maps
     * straight to a RingtoneManager type: for example type 2 with index 5 calls setAsSound(5,
     * TYPE_NOTIFICATION).
     */
    private void setSoundWithPermission(int type, int itemIndex) {
        this.pendingRequestCode = type;
        this.pendingItemIndex = itemIndex;
        final int permissionCheck =
            android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String writeExternalStorageRequest = this.getString(R.string.file_save_permission_request);
                this.showConfirmDialog(writeExternalStorageRequest,
                    new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(@NonNull final DialogInterface dialog, int which) {
                        // OK requests the permission; the negative button and any other outcome
                        // drop the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingRequestCode still holds the type here, so the result
                                // arrives in the matching case of onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio277701.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(@NonNull DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                type);
            return;
        }

        switch (type) {
            case REQUEST_SAVE_RINGTONE:
                this.setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SAVE_NOTIFICATION:
                this.setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SAVE_ALARM:
                this.setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after a direct call; the permission paths above return early and leave the pair
        // for their callbacks.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Writing system settings is granted on a system settings screen, not through
     * requestPermissions, so OK opens that screen for this app's package. onActivityResult then
     * re-checks canWriteSettings and resumes with the stored pending pair.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        this.pendingRequestCode = type;
        this.pendingItemIndex = itemIndex;
        this.showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(@NonNull final DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.quaririo.kicauburungmasteran"));
                        Audio277701.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(@NonNull DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * The same click listener serves both buttons, so callers switch on the button constant; the
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the manager to load the saved JSON playlist no older than the given age; the result
     * returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.quaririo.kicauburungmasteran.Audio277701.PlaylistManager.action.LOAD", null, this, Audio277701_PlaylistManager.class);
        intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME", "Audio277701_playlist.json");
        intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Registered in onStart and unregistered in onStop. Every broadcast is ignored unless the
     * service holds this activity's playlist, so playback owned by another screen never changes
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(@NonNull final Context context, @NonNull final Intent intent) {
            final String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                if ("com.quaririo.kicauburungmasteran.broadcast.STATE_CHANGED".equals(action)) {
                    final String playerState = intent.getStringExtra("com.quaririo.kicauburungmasteran.extra.STATE");
                    intent.getIntExtra("com.quaririo.kicauburungmasteran.extra.PLAYER_TYPE", 0);
                    // The STATE extra must carry the exact name of a PlaybackState constant, since
                    // valueOf throws for a null or unknown name.
                    final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(playerState);
                    switch (newState) {
                        // A new track is loading: the service's now-playing text is shown, the
                        // pause button appears and position and time are reset.
                        case Preparing:
                            if (audioService != null) {
                                Audio277701.this.setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);
                            Audio277701.this.stopTitleBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            Audio277701.this.setCurrentTimeText("0:00");
                            break;
                        // Stopping blanks a real title but keeps the no_track placeholder: "Song
                        // A" becomes "", while the no_track text stays.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseVisibility(false);
                            Audio277701.this.stopTitleBlink();
                            if (statusText != null &&
                                !statusText.equals(
                                getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // refreshControls sets the seek bar maximum for the new track and restarts
                        // the once-a-second position polling.
                        case Playing:
                            Audio277701.this.refreshControls();
                            updatePlayPauseVisibility(true);
                            Audio277701.this.stopTitleBlink();
                            break;
                        case Paused:
                            updatePlayPauseVisibility(false);
                            Audio277701.this.startTitleBlink();
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so the list's current-track
                    // display follows the player.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.quaririo.kicauburungmasteran.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates that arrive before the seek bar has been found are dropped.
                    if (seekBar == null) {
                        return;
                    }
                    final int seekPosition = intent.getIntExtra(
                        "com.quaririo.kicauburungmasteran.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else if ("com.quaririo.kicauburungmasteran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String newText =
                        intent.getStringExtra(
                        "com.quaririo.kicauburungmasteran.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder, and while stopped a real title
                    // is blanked, matching the Stopped case above.
                    if (newText == null || newText.length() == 0) {
                        newText = getString(R.string.no_track);
                    } else {
                        if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(
                            getString(R.string.no_track))) {
                            newText = "";
                        }
                    }
                    setTrackTitle(newText);
                } else if ("com.quaririo.kicauburungmasteran.broadcast.ERROR".equals(action)) {
                    final String errorMsg =
                        intent.getStringExtra("com.quaririo.kicauburungmasteran.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(@NonNull Context context, @NonNull Intent intent) {
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces the current one, a
     * missing one triggers expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(@NonNull Context context, @NonNull Intent intent) {
            final String action = intent.getAction();
            if ("com.quaririo.kicauburungmasteran.Audio277701.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced. It is false when there is no
                // service, or when the service holds a different playlist; a service with no
                // playlist counts as true, so it receives the new one.
                boolean playlistIsPlaying = true;
                if (audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playlistIsPlaying = false;
                }

                // The stored modes override whatever the loaded playlist carried, so the user's
                // last choice wins.
                final Playlist.RepeatMode currentRepeatMode = Audio277701.this.getRepeatMode();
                final Playlist.ShuffleMode currentShuffleMode = Audio277701.this.getShuffleMode();

                final Playlist loadedPlaylist = Audio277701_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // restorePlaylist carries the service's current track and state over and hands
                    // the playlist to the service itself; the setPlaylist below repeats that only
                    // when this playlist was already playing.
                    restorePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded playlist is written back through the manager.
                    savePlaylist();
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshControls();

                    final AudioService boundService = audioService;
                    if (boundService != null && isCurrentPlaylistPlaying()) {
                        if (boundService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startTitleBlink();
                        }
                    }
                }
            } else if ("com.quaririo.kicauburungmasteran.Audio277701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resources.
                Audio277701.this.expandPlaylist();
            } else if ("com.quaririo.kicauburungmasteran.Audio277701.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsPlaying = true;
                if (audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playlistIsPlaying = false;
                }

                final Playlist.RepeatMode currentRepeatMode = Audio277701.this.getRepeatMode();
                final Playlist.ShuffleMode currentShuffleMode = Audio277701.this.getShuffleMode();

                final Playlist loadedPlaylist = Audio277701_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    restorePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                Audio277701.this.stopRefreshAnimation();
            } else if ("com.quaririo.kicauburungmasteran.Audio277701.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for names that are not PlaylistStatus constants.
                    final PlaylistStatus newStatus = PlaylistStatus.valueOf(status);
                    switch (newStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            Audio277701.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(@NonNull Context context, @NonNull Intent intent) {
            final String action = intent.getAction();
            if (!"com.quaririo.kicauburungmasteran.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.quaririo.kicauburungmasteran.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * The seek bar is looked up again on each call because onStop clears the field. With this
     * playlist in the service, the seek bar, times, title and buttons are taken from the player;
     * otherwise everything returns to the idle "no track" state.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // The maximum is the track's duration, so progress and getCurrentPosition share
                // units. The title is replaced only when no view is cached, no text was set, or
                // the placeholder is showing.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String currentTime = "0:00";
                    final int songPosition = audioService.getCurrentPosition();
                    if (songPosition != -1) {
                        seekBar.setProgress(songPosition);
                        currentTime = TimeFormatter.format(songPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTime);

                    String totalTime = "0:00";
                    final int duration = audioService.getDuration();
                    // A duration of -1 is shown as "0:00".
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(totalTime);

                    // Starts the polling chain in progressRunnable while the track plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Dragging seeks the player only while this playlist is in the service, but the
                // time label follows the thumb either way; changes made by code are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(@NonNull SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (Audio277701.this.isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                // Without this playlist in the service, the seek bar is disabled and the list
                // redrawn so no row appears current.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the sharing text for a track, wrapped in the listening_to format. Album, artist and
     * year that are present go in parentheses after the title, comma separated.
     */
    @NonNull
    private String describeTrack(@Nullable final AudioItem audioItem) {
        String trackInfo = "";

        if (audioItem != null) {
            final String trackTitle = audioItem.title;

            if (trackTitle != null &&
                trackTitle.length() > 0) {
                final String trackAlbum = audioItem.album;
                final String trackArtist = audioItem.artist;
                final String trackYear = audioItem.year;
                final boolean trackHasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                final boolean trackHasArtist = trackArtist != null && trackArtist.length() > 0;
                final boolean trackHasYear = trackYear != null && trackYear.length() > 0;
                final boolean trackHasAlbumArtistOrYear =
                        trackHasAlbum || trackHasArtist || trackHasYear;

                // For example title "Dawn", no album, artist "X" and year "1999" gives "Dawn (X,
                // 1999)"; a title alone is used as it is.
                if (trackHasAlbumArtistOrYear) {
                    trackInfo += trackTitle + " (";
                    if (trackHasAlbum) {
                        trackInfo += trackAlbum;
                        if (trackHasArtist) {
                            trackInfo += ", " + trackArtist;
                        }
                        if (trackHasYear) {
                            trackInfo += ", " + trackYear;
                        }
                    } else if (trackHasArtist) {
                        trackInfo += trackArtist;
                        if (trackHasYear) {
                            trackInfo += ", " + trackYear;
                        }
                    } else if (trackHasYear) {
                        trackInfo += trackYear;
                    }

                    trackInfo += ")";
                } else {
                    trackInfo = trackTitle;
                }

                // A shareable item gets its URI appended after a space, so the shared text carries
                // a link to the track.
                if (audioItem.isShareable()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }

                    trackInfo += audioItem.uri;
                }
            } else {
                // An item without a title is described by its URI alone, or by empty text when
                // that is empty too.
                final String trackUri = audioItem.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    trackInfo = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml.
     */
    private boolean isNewBadHtml(@Nullable final String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Needs the cache service, a non-empty file name and an existing file at the path the service
     * gives. It is called from CacheSyncTask's background thread.
     */
    private boolean cachedFileExists(@Nullable final String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Fills the dialog fields for a live stream. With statistics the song title goes under the
     * stream title after two line breaks, and the stream text lists status, current and unique
     * listeners, peak, maximum and bitrate one per line. Artist, album and year are emptied so
     * onPrepareDialog hides those rows.
     */
    private void applyStreamStats(@NonNull final AudioItem item, @Nullable final StreamStats stats) {
        final String shoutcastText;
        if (stats != null && stats != StreamStats.empty()) {
            final String newLine = System.getProperty("line.separator");
            trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + newLine + newLine + stats.getSongTitle() : item.title;
            shoutcastText = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newLine +
                getString(R.string.metadata_peak_listeners, stats.peakListeners) + newLine +
                getString(R.string.metadata_max_listeners, stats.maxListeners) + newLine +
                getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The task and pending item are cleared at once, so a later save or cancel no longer sees a
     * fetch. The dialog work is posted to handler so it runs on the activity's thread: the
     * progress dialog goes, the fields are filled, the scroll resets to the top and the info
     * dialog opens.
     */
    void showTrackInfo(@NonNull final AudioItem infoItem,
        @Nullable final StreamStats stats) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio277701.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                    applyStreamStats(infoItem, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio277701.this.showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(infoItem.uri);
                }
            });
        }
    }

    /**
     * Both this playlist and the service's are updated. Turning shuffle on shuffles this playlist,
     * and the service's is shuffled only when hasSameTracks does not report this playlist's
     * tracks. The mode is then committed synchronously under "PLAYLIST_MODE", which getShuffleMode
     * reads back. Menu paths pass no message, so only the button shows a toast.
     */
    private void setShuffleMode(@NonNull Playlist.ShuffleMode newMode, @Nullable String browseMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(newMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (browseMessage != null && browseMessage.length() > 0) {
            showToast(browseMessage);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and tints it inactive, while SHUFFLE keeps the current
     * drawable and tints it active; any other value is drawn as inactive and returns early.
     */
    private void updateShuffleIcon(@NonNull Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int shuffleColor = 0;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = inactiveColor;
                    break;
                case SHUFFLE:
                    shuffleColor = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the service first, then to this playlist, the icon and the "REPEAT_MODE"
     * preference, which getRepeatMode reads back.
     */
    private void setRepeatMode(@NonNull Playlist.RepeatMode repeatMode, @Nullable String browseMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (browseMessage != null && browseMessage.length() > 0) {
            showToast(browseMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active, and
     * ALL_TRACKS the plain icon active; the final color filter comes from repeatColor.
     */
    private void updateRepeatIcon(@NonNull Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int repeatColor = 0;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatColor = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatColor = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * statusText is recorded even before the view is found, so later comparisons and the saved
     * state still see the text.
     */
    private void setTrackTitle(@NonNull String text) {
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The view is looked up lazily because onStop clears some view fields and the controls may be
     * inflated after early calls.
     */
    private void setCurrentTimeText(@NonNull String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(@NonNull String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * After stopping, the time text is forced visible so it cannot stay hidden mid-blink; nothing
     * happens before currentTimeView has been found.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as the -1 a recycler view reports for a row with no position, are
     * ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        final String eventName = Audio277701.getEventName();
        final String contentId = Audio277701.this.getActivityTitleForAnalytics();
    }

    /**
     * Each item carries the track index as its item id and its action as its group id;
     * onContextItemSelected decodes both. The ringtone item needs a phone radio and each sound
     * item its enable flag, while the info item (group 6) is offered only when the index has an
     * item.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(REQUEST_SAVE_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(REQUEST_SAVE_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(REQUEST_SAVE_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An empty playlist carrying this screen's id, modes and owner class is handed to the manager
     * before the service starts, and the intent passes the resource ids of the track arrays. The
     * manager is asked to save after expanding, which is why the EXPANDED handler does not save.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.quaririo.kicauburungmasteran.Audio277701.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio277701_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio277701/playlist_762656_633959_277701";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio277701_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio277701_track_files);
        intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio277701_track_titles);
        intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio277701_track_descriptions);
        intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio277701_track_types);
        intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME", "Audio277701_playlist.json");
        intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(@Nullable String message) {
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

    /**
     * Checks run in order: mounted external storage, a playlist, a valid index, then the item's
     * type. For example choosing an alarm sound for a live stream shows unable_to_set_live_stream
     * filled with the "alarm sound" label. Only when every check passes is SetRingtoneService
     * started with the item, the playlist's folder and the RingtoneManager type.
     */
    private void setAsSound(int itemIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem clickedItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    clickedItem = playlist.getItem(itemIndex);
                }
                if (clickedItem != null) {
                    if (clickedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() &&
                        type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.quaririo.kicauburungmasteran.SetRingtoneService.AUDIO_ITEM", clickedItem);
                        intent.putExtra("com.quaririo.kicauburungmasteran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.quaririo.kicauburungmasteran.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only TYPE_ALARM, TYPE_NOTIFICATION and TYPE_RINGTONE are accepted; any other value throws
     * IllegalArgumentException.
     */
    @NonNull
    private String getRingtoneLabel(int ringtoneType) {
        int id = -1;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return this.getString(id);
    }

    /**
     * The index is set on this playlist first so the service receives it as current. The item is
     * read through the adapter, so the index is an adapter position, and nothing happens without
     * an item and a connected service. The play intent also serves to bind when no binding exists;
     * otherwise the controls are refreshed at once.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem clickedItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(itemIndex) : null;
        if (clickedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setRestorePosition(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.quaririo.kicauburungmasteran.extra.TRACK_INDEX", itemIndex);
            startService(intent);

            // Cleared so the next setTrackTitle looks the view up again.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    /**
     * Inflates this screen's layout when the base activity asks for content.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @NonNull
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio277701_activity_title);
    }

    @NonNull
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @NonNull
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the shared checker whether a parent screen can be reached for the "material" style.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio277701.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The returning settings screen's result code is not used; canWriteSettings is checked again.
     * With permission, a complete pending pair re-enters setSoundWithPermission to go on to the
     * storage permission step, and without it the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches on the clicked view's id. Previous and next go to the player only while it holds
     * this playlist; otherwise they just move this playlist's current index and redraw the list.
     */
    @Override
    public void onClick(@Nullable View button) {
        if (button != null) {
            final int id = button.getId();
            final String eventName;
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and starts at its current index, or
                    // 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(
                        "com.quaririo.kicauburungmasteran.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.quaririo.kicauburungmasteran.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    eventName = Audio277701.getEventName();
                    final String contentId = Audio277701.this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes, reading the current one from the
                // preferences.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The share item is pinned to the toolbar or removed, and the refresh item kept only for
     * expandable playlists. A spinner requested before the menu existed starts as soon as
     * refreshMenuItem is found.
     */
    @Override
    public boolean onCreateOptionsMenu(@NonNull final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Refresh stores the scroll position and current track before asking the manager to expand.
     * Repeat items act only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        boolean menuHandled = false;
        final int menuItemId = item.getItemId();

        if (menuItemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            menuHandled = true;
        } else if (menuItemId == R.id.refresh) {
            savePlaybackState();
            expandPlaylist();
            final String eventName = Audio277701.getEventName();
            final String contentId = Audio277701.this.getActivityTitleForAnalytics();
            menuHandled = true;
        } else if (menuItemId == R.id.repeat_mode_all) {
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                menuHandled = true;
            }
        } else if (menuItemId == R.id.repeat_mode_off) {
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                menuHandled = true;
            }
        } else if (menuItemId == R.id.repeat_mode_single) {
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                menuHandled = true;
            }
        } else if (menuItemId == R.id.share) {
            // Sharing prefers the player's now-playing text and shareable URI when the service is
            // prepared; otherwise it describes this playlist's current item, and with nothing to
            // describe it falls back to the app's name.
            String activeMediaDescription = "";
            if (audioService != null && audioService.isPrepared()) {
                final String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 &&
                    !trackTitle.equals(getString(R.string.no_track))) {
                    activeMediaDescription = getString(R.string.listening_to, trackTitle);
                }

                final AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isShareable()) {
                    if (activeMediaDescription.length() > 0) {
                        activeMediaDescription += " ";
                    }
                    activeMediaDescription += currentItem.uri;
                }
            } else if (playlist != null &&
                playlist.getCurrentIndex() != -1) {
                activeMediaDescription = describeTrack(playlist.getCurrentItem());
            }

            String shareText = activeMediaDescription;
            if (shareText.length() == 0) {
                String appName = AppDefaults.getAppName(this, defaultColor);
                shareText = getString(R.string.listening_to, appName);
            }

            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            menuHandled = true;
        } else if (menuItemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (menuItemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (menuItemId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            menuHandled = true;
        }

        if (!menuHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * The item id is the track index and the group id is the action, as set in
     * onCreateTrackContextMenu. An id of -1 goes straight to the base class, and handled groups
     * return true even when they did nothing.
     */
    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        final int menuItemGroupId = item.getGroupId();
        Intent intent;
        switch (menuItemGroupId) {
            // The three sound groups first check the write settings permission; without it the
            // request goes through the settings screen and resumes in onActivityResult.
            case REQUEST_SAVE_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SAVE_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SAVE_RINGTONE, index);
                    }
                }
                break;
            case REQUEST_SAVE_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SAVE_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SAVE_NOTIFICATION, index);
                    }
                }
                break;
            case REQUEST_SAVE_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SAVE_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SAVE_ALARM, index);
                    }
                }
                break;
            // Group 4 sends the track's description as plain text to any app that accepts
            // ACTION_SEND.
            case 4:
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        final AudioItem clickedItem = playlist.getItem(index);
                        if (clickedItem != null) {
                            String shareText = describeTrack(clickedItem);
                            if (shareText.length() == 0) {
                                final String appName = AppDefaults.getAppName(this, defaultColor);
                                shareText = getString(R.string.listening_to, appName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Group 6 only stores the item and opens the progress dialog; onPrepareDialog starts
            // the actual fetch.
            case 6:
                if (playlist != null) {
                    final AudioItem clickedItem = playlist.getItem(index);
                    if (clickedItem != null) {
                        clickedItem.type.isLiveStream();
                        pendingTrackInfoItem = clickedItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            // Downloads a cacheable, non-live track and plays it afterwards. The play intent is
            // wrapped in a PendingIntent with a fresh request code from IdGenerator, because with
            // flags 0 an equal intent under the same request code would return the existing
            // PendingIntent. It also carries a PendingIntent that reloads this screen's saved
            // playlist.
            case 11:
                if (playlist != null) {
                    final AudioItem streamItem = playlist.getItem(index);
                    if (streamItem != null && streamItem.isCacheable() && !streamItem.type.isLiveStream()) {
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = streamItem.title;
                        final Intent playIntent = new Intent(
                            "com.quaririo.kicauburungmasteran.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
                        playIntent.putExtra("com.quaririo.kicauburungmasteran.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.quaririo.kicauburungmasteran.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.quaririo.kicauburungmasteran.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra(
                            "com.quaririo.kicauburungmasteran.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio277701_PlaylistManager.getActionPrefix());
                        if (title != null &&
                            !title.isEmpty()) {
                            playIntent.putExtra("com.quaririo.kicauburungmasteran.extra.TITLE", title);
                        }

                        final Intent loadIntent = Audio277701_PlaylistManager.createLoadIntent(this, "Audio277701_playlist.json");

                        playIntent.putExtra(
                            "com.quaririo.kicauburungmasteran.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        final PendingIntent pendingPlayIntent = PendingIntent.getService(
                            this,
                            requestCode,
                            playIntent,
                            0);

                        // Returning true consumes the menu item even though the toast reports
                        // failure.
                        if (pendingPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service queues the download directly; otherwise the cache
                        // service is started with the URI and the autoplay intent.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(streamItem.uri, false, true, pendingPlayIntent);
                        } else {
                            intent = new Intent(
                                "com.quaririo.kicauburungmasteran.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.quaririo.kicauburungmasteran.extra.FROM_URI", streamItem.uri);
                            intent.putExtra("com.quaririo.kicauburungmasteran.extra.AUTOPLAY", true);
                            intent.putExtra("com.quaririo.kicauburungmasteran.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                            startService(intent);
                        }

                        final String eventName = Audio277701.getEventName();
                        final String contentId = Audio277701.this.getActivityTitleForAnalytics();
                    }
                }
                break;
            // Group 12 downloads a cacheable, non-live track without playing it.
            case 12:
                if (playlist != null) {
                    final AudioItem streamItem = playlist.getItem(index);
                    if (streamItem != null && streamItem.isCacheable() && !streamItem.type.isLiveStream()) {
                        final String uri = streamItem.uri;
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(uri);
                        } else {
                            intent = new Intent("com.quaririo.kicauburungmasteran.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra(
                                "com.quaririo.kicauburungmasteran.extra.FROM_URI",
                                uri);
                            intent.putExtra("com.quaririo.kicauburungmasteran.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Group 13 cancels a download only through a bound cache service.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15: {
                playTrack(index);
                final String eventName = Audio277701.getEventName();
                final String contentId = Audio277701.this.getActivityTitleForAnalytics();
                break;
            }
            // Groups 16 and 17 pause or stop only when the index is the current track of this
            // playlist in the service; other rows are ignored.
            case 16: {
                final boolean isCurrentTrack = audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (isCurrentTrack) {
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                final boolean isCurrentTrack = audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (isCurrentTrack) {
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Group 18 rewinds the current track of this playlist in the player and resets the
            // cached progress to 0; for other tracks only the cached progress is reset, which
            // needs a bound cache service.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean restarted = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        restarted = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        restarted = true;
                    }

                    if (restarted) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Group 19 deletes the cached copy through the bound service, or by starting the cache
            // service with a DELETE action.
            case 19:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        final String fromUri = audioItem.uri;
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(fromUri);
                        } else {
                            intent = new Intent(
                                "com.quaririo.kicauburungmasteran.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.quaririo.kicauburungmasteran.extra.FROM_URI", fromUri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Checks the submenu entry that matches the stored shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(@NonNull Menu menu) {
        final MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            final SubMenu shuffleModeSubmenu = shuffleModeMenu.getSubMenu();
            if (shuffleModeSubmenu != null) {
                final Playlist.ShuffleMode mode = getShuffleMode();

                int checkId = 0;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) checkId = R.id.shuffle_mode_off;
                else checkId = R.id.shuffle_mode_on;

                final MenuItem checkedItem = shuffleModeSubmenu.findItem(checkId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            final SubMenu repeatModeSubmenu = repeatModeMenu.getSubMenu();
            if (repeatModeSubmenu != null) {
                final Playlist.RepeatMode mode = getRepeatMode();

                int checkId = 0;
                if (mode == Playlist.RepeatMode.ONE_TRACK) checkId = R.id.repeat_mode_single;
                else if (mode == Playlist.RepeatMode.ALL_TRACKS) checkId = R.id.repeat_mode_all;
                else checkId = R.id.repeat_mode_off;

                final MenuItem checkedItem = repeatModeSubmenu.findItem(checkId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * An art color of -1 leaves the controls background unchanged; the text color then goes
     * through applyThemeColors either way.
     */
    @Override
    protected void onToolbarSwatchReady(int artColor, int textColor) {
        if (artColor != -1) {
            toolbarColor = artColor;
            final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Given -1, the active color is the primary text color of the toolbar theme, and without a
     * theme the previous activeColor stays. The inactive color is derived from the active one when
     * a toolbar theme exists, otherwise the two are equal.
     */
    private void applyThemeColors(@ColorInt int textColor) {
        if (textColor == -1) {
            final int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;

        final int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarThemeId),
                                         activeColor);
        }

        final ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }

        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        final ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // recolor them for the actual modes.
        final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * The first fully visible row is stored, with -1 (no row fully visible) stored as 0.
     * getPreferences is private to this activity, and refreshPlaylistView scrolls back to the
     * stored row.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The adapter is created once and later only given the new playlist, keeping the list's scroll
     * state. After scrolling to the saved row, an auto-play index or playOnConnect starts a track
     * only when the service is stopped, or paused on a different playlist. For example, a service
     * paused on this playlist with autoPlayIndex 2 plays nothing, and the index is still cleared.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio277701));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isCurrentPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() && !isCurrentPlaylistPlaying) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                if (!playOnConnect) {
                    return;
                }
                boolean isCurrentPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylistPlaying) {
                    playTrack(0);
                }
            }
            playOnConnect = false;
        }
    }

    /**
     * A named preferences file shared by every Audio activity instance, so shuffle and repeat
     * choices carry over between screens and launches.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.quaririo.kicauburungmasteran.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored mode defaults to OFF. valueOf either returns a constant or throws on an unknown
     * stored name, so the playlist and service fallbacks are reached only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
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

    /**
     * Works like getRepeatMode with SEQUENTIAL as the default and the "PLAYLIST_MODE" key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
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

    // Carries the service's current track and playback state over to the given playlist.
    private void restorePlaylist(@Nullable final Playlist toRestore) {
        // Nothing happens without a service or a playlist to restore. A service without a playlist
        // still receives toRestore at the end.
        if (audioService != null &&
            toRestore != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // The index is recovered only when the service's playlist differs from the current
                // field playlist but is the same playlist as toRestore; when neither holds, the
                // method returns without handing anything over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(toRestore)) {
                        return;
                    }
                    int serviceCurrentIndex = servicePlaylist.getCurrentIndex();
                    // If the service's index is unset or points at a different item than the one
                    // playing, the playing item is looked up in toRestore, first by item and then
                    // by URI. For example, the service is at index 4 but the track playing moved
                    // to position 7, so 7 is used.
                    if (serviceCurrentIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(serviceCurrentIndex), audioService.getCurrentItem())) {
                        final AudioItem restoredCurrentItem = audioService.getCurrentItem();
                        if (restoredCurrentItem != null) {
                            serviceCurrentIndex = toRestore.indexOf(restoredCurrentItem);
                            if (serviceCurrentIndex == -1) {
                                serviceCurrentIndex = toRestore.indexOfUri(restoredCurrentItem.uri);
                            }
                        } else {
                            serviceCurrentIndex = -1;
                        }
                    }
                    // An index that was not found (-1) leaves toRestore's current index as it was.
                    if (toRestore.isValidIndex(serviceCurrentIndex)) {
                        toRestore.setCurrentIndex(serviceCurrentIndex);
                    }
                }
                // The player's state is copied even when the index step was skipped because the
                // playlists matched.
                toRestore.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(toRestore);
            audioService.startPosition = 0;
        }
    }

    /**
     * The request code is the sound type stored by setSoundWithPermission, and the item comes from
     * pendingItemIndex. A denial or empty result does nothing, and every path clears the pending
     * pair afterwards.
     */
    @Override
    public void onRequestPermissionsResult(
        final int requestCode, @NonNull final String permissions[],
        @NonNull final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SAVE_RINGTONE: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case REQUEST_SAVE_NOTIFICATION: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case REQUEST_SAVE_ALARM: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return. An EXPANDED status re-runs the expansion,
     * SAVED reloads with a one-day max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            final PlaylistStatus status = Audio277701_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * The manager reads the static current playlist, so it is set before the service starts; the
     * playlist is saved under the same file name loadPlaylist reads.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.quaririo.kicauburungmasteran.Audio277701.PlaylistManager.action.SAVE", null, this, Audio277701_PlaylistManager.class);
        intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME", "Audio277701_playlist.json");
        Audio277701_PlaylistManager.setCurrentPlaylist(Audio277701.this.playlist);
        this.startService(intent);
    }

    /**
     * True whenever the service holds this playlist, whether it is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && this.playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) the write settings permission is treated as granted.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Only PHONE_TYPE_NONE reports no phone service; a missing TelephonyManager counts as having
     * one.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;
        TelephonyManager telephonyManager =
            (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            final int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasService = false;
            }
        }

        return hasService;
    }

    /**
     * The pause button shows only while playing this playlist and the play button otherwise, so
     * exactly one of the two is visible.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean playingCurrentTrack = false;
        if (isPlaying && isCurrentPlaylistPlaying()) {
            playingCurrentTrack = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrentTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingCurrentTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Without a menu item yet, the animation is remembered and started once the menu exists.
    private void startRefreshAnimation() {
        // Expanding the refresh item's action view is what shows the spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Clears the flag even without a menu item, so onCreateOptionsMenu will not start a stopped
     * spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Binding and receiver registration are undone in onStop. The null checks and binding flags
     * keep a repeated onStart from binding or registering twice, and the controls are refreshed
     * immediately to show the idle state until the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again on each start, so a change made elsewhere applies here.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.quaririo.kicauburungmasteran.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.quaririo.kicauburungmasteran.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // LocalBroadcastManager delivers only broadcasts sent within this process, so only this
        // app's services reach these receivers.
        if (audioServiceReceiver == null) {
            IntentFilter actionFilter = new IntentFilter("com.quaririo.kicauburungmasteran.broadcast.STATE_CHANGED");
            actionFilter.addAction("com.quaririo.kicauburungmasteran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            actionFilter.addAction("com.quaririo.kicauburungmasteran.broadcast.POSITION_CHANGED");
            actionFilter.addAction("com.quaririo.kicauburungmasteran.broadcast.TRACK_CHANGED");
            actionFilter.addAction("com.quaririo.kicauburungmasteran.broadcast.ERROR");
            actionFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, actionFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter actionFilter = new IntentFilter("com.quaririo.kicauburungmasteran.SetRingtoneService.RINGTONE_SET");
            actionFilter.addAction("com.quaririo.kicauburungmasteran.SetRingtoneService.ERROR");
            actionFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, actionFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter actionFilter = new IntentFilter("com.quaririo.kicauburungmasteran.Audio277701.PlaylistManager.broadcast.PLAYLIST_LOADED");
            actionFilter.addAction("com.quaririo.kicauburungmasteran.Audio277701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            actionFilter.addAction("com.quaririo.kicauburungmasteran.Audio277701.PlaylistManager.broadcast.PLAYLIST_SAVED");
            actionFilter.addAction("com.quaririo.kicauburungmasteran.Audio277701.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            actionFilter.addAction("com.quaririo.kicauburungmasteran.Audio277701.PlaylistManager.broadcast.ERROR");
            actionFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, actionFilter);
            }
        }

        refreshControls();
    }

    /**
     * Runs before each showing of a dialog. For the info dialog each row's heading, line and text
     * are shown only when that value is non-empty and hidden otherwise, and an empty title becomes
     * track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, @NonNull Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView dialogTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (dialogTextView != null) {
                    dialogTextView.setText(trackInfoTitle != null &&
                        trackInfoTitle.length() > 0 ?
                        trackInfoTitle :
                        getString(R.string.track_has_no_title));
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                dialogTextView =
                    (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null &&
                    trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (dialogTextView != null) {
                        dialogTextView.setText(trackInfoArtist);
                        dialogTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (dialogTextView != null) {
                        dialogTextView.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                dialogTextView =
                    (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null &&
                    trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (dialogTextView != null) {
                        dialogTextView.setText(trackInfoAlbum);
                        dialogTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (dialogTextView != null) {
                        dialogTextView.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                dialogTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (dialogTextView != null) {
                        dialogTextView.setText(trackInfoYear);
                        dialogTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (dialogTextView != null) {
                        dialogTextView.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                dialogTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (dialogTextView != null) {
                        dialogTextView.setText(trackInfoShoutcast);
                        dialogTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (dialogTextView != null) {
                        dialogTextView.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                dialogTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (dialogTextView != null) {
                        dialogTextView.setText(trackInfoDescription);
                        dialogTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out,
                        // restoring the position saved in onSaveInstanceState.
                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (dialogTextView != null) {
                        dialogTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Starts the fetch for the item chosen in the context menu. Live streams are asked for
            // statistics, assets are read from the APK, and other items have their remote metadata
            // fetched.
            final AudioItem audioInfoItem = pendingTrackInfoItem;
            if (audioInfoItem != null) {
                if (audioInfoItem.type.isLiveStream()) {
                    // A live stream whose URI equals lastBadHtml skips the request and shows the
                    // info without statistics.
                    if (isNewBadHtml(audioInfoItem.uri)) {
                        pendingTrackInfoItem = audioInfoItem;
                        final RemoteInfoTask.Listener statsListener = new Audio277701_TrackInfoLoadListener(this, audioInfoItem);
                        final RemoteInfoTask statsTask = new RemoteInfoTask(statsListener);
                        trackInfoTask = statsTask;
                        statsTask.execute(audioInfoItem.uri);
                        return;
                    }
                    showTrackInfo(audioInfoItem, StreamStats.empty());
                    return;
                }

                pendingTrackInfoItem = audioInfoItem;
                final TrackInfoCallback listener = new Audio277701_TrackInfoShowCallback(this, audioInfoItem);
                // Asset paths are prefixed with the playlist's folder: folder "sounds" and URI
                // "a.mp3" open "sounds/a.mp3". openFd throws IOException for an asset that is
                // missing or stored compressed, and the handler then posts a blank info dialog.
                if (audioInfoItem.isAsset()) {
                    final AssetMetadataTask assetInfoTask = new AssetMetadataTask(listener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String trackUri = audioInfoItem.uri;
                        final String playlistFolder = Audio277701.this.playlist != null
                            ? Audio277701.this.playlist.folder : null;
                        if (playlistFolder != null &&
                            !"".equals(playlistFolder)) {
                            trackUri = playlistFolder + "/" + trackUri;
                        }
                        AssetFileDescriptor fd = getAssets().openFd(trackUri);
                        assetInfoTask.execute(fd);
                    } catch (final IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio277701_ShowBlankTrackInfo(this, audioInfoItem));
                        }
                    }
                    return;
                }
                // Other items have their metadata fetched from the URI; the callback reaches
                // showTrackInfo through Audio277701_TrackInfoShowCallback.
                final RemoteMetadataTask metadataTask = new RemoteMetadataTask(listener);
                trackInfoTask = metadataTask;
                metadataTask.execute(audioInfoItem.uri);
                return;
            }
            // With no pending item (for example after recreation), the progress dialog is
            // removed, with a toast that no info can be had.
            if (handler != null) {
                handler.post(new Audio277701_TrackInfoErrorToast(this));
            }
        }
    }

    /**
     * The framework caches each created dialog until removeDialog is called. The info dialog keeps
     * its view in trackInfoView for onPrepareDialog to fill, and OK or cancel clears
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                final View infoLayout = inflater.inflate(R.layout.audio_track_info, null);
                trackInfoView = infoLayout;
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(infoLayout)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(@NonNull DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(@NonNull DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog =
                    new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch and removes the dialog,
                // so the next request creates a fresh one; with no task running the dialog simply
                // closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(@NonNull DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The list position and current track are stored on every pause, so they survive even if the
     * activity is destroyed afterwards.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Mirrors onStart: the binding and all three receivers are released, so nothing reaches this
     * activity while it is stopped. The cached seek bar and title views are cleared and looked up
     * again on the next refresh.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding, so it
        // doesn't interrupt a save or expansion.
        if (playlistExpandable &&
            !Audio277701_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even while a binding is still pending, so a connection that arrives later does
        // not reach a stopped activity.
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

        trackTitleView = null;
        seekBar = null;

        // Also clears refreshAnimating, so a spinner is not restarted by a later menu creation.
        stopRefreshAnimation();
    }

    /**
     * The pending fetch is cancelled and the service reference dropped before the base class
     * finishes destruction.
     */
    @Override
    protected void onDestroy() {
        // The blink timer keeps posting to the main thread until it is stopped.
        titleBlinker.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Loads the content ad into the same layout onCreate uses, after the base class's own delayed
     * ad handling.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Written with the keys onCreate reads. The scroll offset is saved only while the info dialog
     * is showing; otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);

        if (pendingTrackInfoItem != null) {
            saveState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        saveState.putString("LastBad7Html", lastBadHtml);
        saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo &&
            trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY =
                    scrollView.getScrollY();
                saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        saveState.putString("TrackInfoTitle", trackInfoTitle);
        saveState.putString("TrackInfoAlbum", trackInfoAlbum);
        saveState.putString("TrackInfoArtist", trackInfoArtist);
        saveState.putString("TrackInfoYear", trackInfoYear);
        saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveState.putString("TrackInfoDescription", trackInfoDescription);
        saveState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        saveState.putBoolean("NeedRefreshAction", needRefreshAction);
        saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        saveState.putString("StatusText", statusText);
    }

    /**
     * Marks that a retained instance was requested; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground dereferences it at once.
         */
        Audio277701 activity;

        /**
         * Runs off the main thread and reads the activity's fields directly. Both branches
         * reconcile each cached item with its file: a cached item whose file is gone, or whose
         * storage is unavailable, is unflagged, and a DOWNLOADED item is flagged when its file
         * exists or reset to NONE otherwise. With a service bound, queued downloads are also
         * restarted and play states fixed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                final boolean storageAvailable = NetworkPolicy.isStorageAvailable();
                final boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    // currentItem is an empty item when the service holds another playlist, so no
                    // track here counts as current.
                    final boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean isCurrent = audioItem.isSameAs(currentItem);
                            // Only items the cache service knows about are reconciled; unknown
                            // URIs are left as they are.
                            if (activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads resume only when downloads are allowed.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left unchanged when the
                            // player is neither.
                            if (playingThisPlaylist && isCurrent) {
                                final CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file reconciliation runs, with no play states
                    // touched.
                    final int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The boxed result reaches onPostExecute as the Object parameter.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread, and redraws the list only when something changed and the task
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            final Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
