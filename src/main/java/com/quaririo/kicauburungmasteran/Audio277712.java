/*
 * Runs a screen that lists a playlist of audio tracks in a RecyclerView, with transport controls,
 * a seek bar and per-track context actions such as track info, sharing, downloads and setting a
 * track as a ringtone, notification or alarm sound. Playback is done by a bound AudioService that
 * receives commands as startService intents, and downloads go to AudioCacheService. Local
 * broadcasts report back from the audio service, the ringtone service and the playlist manager.
 * onCreate either builds the playlist straight from resource arrays or, when it is expandable,
 * asks Audio277712_PlaylistManager to load or expand it; PlaylistManagerReceiver then installs the
 * result, merges it into the service and redraws the list. The playlist field, the audioService
 * reference and the shuffle and repeat modes stored in SharedPreferences are the state that nearly
 * every method reads, and onStart and onStop pair the binding and the receiver registration.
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
 * Acts as the click listener for the control buttons and as the item-click and context-menu
 * listener for PlaylistAdapter rows, so all user input on the screen ends up in this class.
 */
public class Audio277712 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	// CONSTANTS
	private static final String KEY_PREFIX = "Audio277712/";
	/**
	 * Dialog ids for the managed-dialog calls showDialog, onCreateDialog and onPrepareDialog. The
	 * progress dialog with id 3 starts the metadata fetch when it is prepared, and the info dialog
	 * with id 2 shows the fetched fields.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;
	/**
	 * Playlist file name passed to the playlist manager for load, save and expand, and to
	 * createLoadIntent for the download-then-play path.
	 */
	private static final String PLAYLIST_FILE = "Audio277712_playlist.json";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which is 24 hours and fits easily in an int. onRestart
	 * passes it as the maximum cache age, and onCreate uses the same value as a long literal.
	 */
	private static final int PLAYLIST_CACHE_MILLISECS = 1000 * 60 * 60 * 24; // 24 hours
	/**
	 * File the cache service is told to prefetch as soon as it connects.
	 */
	private static final String CACHE_FILE = "Audio277712_cache.dat";
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult. It is kept
	 * apart from the values 1 to 3, which serve as runtime-permission request codes.
	 */
	private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
	/**
	 * Shared preferences file that holds the repeat and shuffle modes, each stored by enum name
	 * under the two keys below.
	 */
	private static final String PREFS_NAME = "com.quaririo.kicauburungmasteran.AudioActivity";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * These action values serve as runtime-permission request codes, and
	 * onRequestPermissionsResult switches on them. They also equal the context menu group ids 1 to
	 * 3, which pick ringtone, notification and alarm in onContextItemSelected.
	 */
	private static final int ACTION_RINGTONE = 1;
	private static final int ACTION_NOTIFICATION_SOUND = 2;
	private static final int ACTION_ALARM_SOUND = 3;
	/**
	 * Returned as the analytics activity type and lowercased into the event name, giving
	 * "audio_event".
	 */
	private static final String EVENT_PREFIX = "Audio";

	// STATIC VARIABLES
	private static boolean logEnabled = true;
	/**
	 * Static, so one checker serves every instance of this screen; isParentReachable asks it about
	 * the parent screen.
	 */
	private static NavigationChecker navigationChecker = new NavigationChecker();

	// MEMBER VARIABLES
	private int toolbarColor;
	/**
	 * Text last put in the track title view. It is saved with the instance state and compared
	 * against the no_track string to decide whether the title may be replaced.
	 */
	private String statusText;
	/**
	 * Taken from the binder on connection and cleared in onDestroy. The reference can be null, so
	 * every use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Cache service state, set by cacheServiceConnection. Code that touches audioCacheService
	 * falls back to intents sent to AudioCacheService when it is null.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistLoadedReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Background reconciliation of cache states; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Root view of the track info dialog. onPrepareDialog fills it, and onSaveInstanceState reads
	 * its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Fields shown by the track info dialog. They are filled by setStreamTrackInfo or by the
	 * metadata callbacks, and are saved in the instance state so the dialog can be rebuilt after a
	 * restart.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched; non-null means a fetch is in progress. It is saved as
	 * a parcelable, and onCreate treats a restored value as pending track info.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata task. Cancelling the progress dialog or destroying the activity cancels it.
	 */
	MetadataTask pendingTask;
	/**
	 * A stream uri that differsFromLastBad compares against, so the remote stats request is
	 * skipped for that uri. It is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays must be expanded by the playlist manager. It switches
	 * onCreate, onRestart and onStop onto the load, expand and save paths.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, a service connection or refreshList starts track 0. Both reset it so that
	 * playback starts once.
	 */
	private boolean refreshOnResume;
	private boolean retainedForConfigChange;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until the options menu exists, or when the refresh item was removed.
	 * startRefreshAnimation expands its action view to show progress.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh-animation request made before the menu existed, so onCreateOptionsMenu
	 * can replay it. It is saved with the instance state.
	 */
	private boolean progressWhenActionReady;
	/**
	 * Decides whether the refresh item stays in the options menu; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog should be showing; restored in onCreate and cleared by the
	 * dialog's OK or cancel.
	 */
	boolean showingTrackInfo;
	/**
	 * The playlist this screen shows. It can be replaced by the service's instance or by one the
	 * playlist manager delivers.
	 */
	private Playlist playlist;
	private AudioCacheStatusListener playbackTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not loaded yet; onCreate fills it from AppDefaults once.
	 */
	int accentColor = -1;
	/**
	 * -1 means no request is waiting. These two carry the chosen sound action and track index
	 * through the write-settings screen and the permission prompts.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast reused by showToast, so rapid mode changes replace its text instead of queueing
	 * toasts.
	 */
	private Toast toast = null;
	/**
	 * Tints for active and inactive control icons. These are defaults that applyToolbarTheme
	 * replaces from the theme or the swatch text colour.
	 */
	private int iconColorOn = 0xDFFFFFFF;
	private int iconColorOff = 0xDFFFFFFF;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives. onStart checks both so it does not bind twice, and onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on each blink tick to alternate the time label between visible and invisible.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Created with the thread that constructs the activity, the main thread, so posted runnables
	 * can touch views and dialogs.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once,
	 * by the service connection or by refreshList.
	 */
	private int autoPlayTrackIndex = -1;

	// EVENTS
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Runs when the bind from onStart or playTrack completes: it stores the service, refreshes
		// the controls, and reconciles the service's playlist with the local one before any
		// autoplay.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			Audio277712 My = Audio277712.this;
			// The binder must be a ServiceBinder. Its reference can yield null, which is why the
			// code below checks audioService before every use.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			// Marked bound before the control update below, because that update only enables the
			// seek bar when the service is known.
			serviceBound = true;

			updateSeekBarAndControls();
			if (audioService != null) {
				// Paused on this screen's playlist, so the time label starts flashing.
				if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					startTitleBlink();
				}
			}
			// in case we haven't loaded the playlist yet-- typically just after creation.
			if (My.playlist != null && audioService != null) {
				Playlist playlist = audioService.getPlaylist();
				// A service with no tracks receives this screen's playlist and starts from the
				// beginning instead of restoring a saved position.
				if (playlist == null || playlist.size() == 0) {
					audioService.setPlaylist(My.playlist);
					audioService.startPosition = 0;
					audioService.setRestorePosition(false);
				} else if (My.playlist.isSameAs(playlist)) {
					My.playlist = playlist;
					audioService.startPosition = 0;
					audioService.setRestorePosition(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}
				// An autoplay index wins over refreshOnResume. Both are reset here so a later
				// reconnection does not start playback again.
				if (My.autoPlayTrackIndex >= 0) {
					My.playTrack(My.autoPlayTrackIndex);
					My.autoPlayTrackIndex = -1;
					My.refreshOnResume = false;
				} else if (My.refreshOnResume) {
					My.playTrack(0);
					My.refreshOnResume = false;
				}
			}
			My.updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to the download cache service; on connect it sets the current file name and
	 * prefetches CACHE_FILE.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.prefetchFile(CACHE_FILE);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Losing the cache service also drops playbackTask.
			cacheServiceBound = false;
			playbackTask = null;
		}
	};

	/**
	 * Timer callback that toggles the current-time label, so the time flashes while playback is
	 * paused; startTitleBlink and stopTitleBlink drive it.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Reads the position once per run and reposts itself one second later only while the service
	 * is playing, so the loop ends by itself on pause or stop. A position of -1 leaves the label
	 * at "0:00".
	 */
	private Runnable seekBarUpdater = new Runnable()
	{
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekBarUpdater, 1000L);
				}
			}
		}
	};

	// ALL EVENT HANDLERS GO HERE

	@Override
	public void onClick(View v) {
		// Dispatches on the view id of the control that was tapped; a null view does nothing.
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// make sure the audioService has our playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Playback resumes at the playlist's current row, or index 0 without a
					// playlist; the player type extra is always 0 here.
					int defaultIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.quaririo.kicauburungmasteran.extra.TRACK_INDEX", defaultIndex);
					intent.putExtra("com.quaririo.kicauburungmasteran.extra.PLAYER_TYPE", 0);
					startService(intent);

					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					// Pause and stop are sent as service actions through startService, so the
					// service handles them as commands rather than through a direct call.
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// If the service is playing this playlist it moves to the previous track itself;
				// otherwise only the local cursor moves and the list redraws to show the new row.
				if (isPlayingCurrentPlaylist()) {
					// send a message to the audio service
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					// send a message to the audio service
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						// MANUAL tells the playlist that the user, not track completion, moved the
						// cursor.
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button toggles
				// between the two.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each step.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indexes are ignored, so no track change and no playback happen for them.
		if (index < 0) {
			return;
		}

		playTrack(index);

		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
			// Back from the system write-settings screen: when the grant took effect and a request
			// is waiting, it goes on to the storage permission step; otherwise the waiting request
			// is dropped.
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
					requestStoragePermissionFor(pendingPermissionType, pendingPermissionIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Sets up views, restores saved state, then either builds the playlist now or starts the
	 * manager on it; service binding happens later in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must exist before onStart registers the three receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio277712_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated controls keep the id from their own layout instead of taking
			// the stub's.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons may already be cached by updatePlayPauseButtons; either way
		// they get this activity as their click listener.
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
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// use this setting to improve performance if you know that changes in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The accent colour is loaded only while it still has the -1 placeholder.
		if (accentColor == -1) {
			accentColor = AppDefaults.getAccentColor(this);
		}
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			// Restores the dialog and menu state written by onSaveInstanceState; every key here
			// must match the key used there.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending item means a fetch was cut off, so it counts as pending track
			// info just like a showing dialog.
			if (pendingTrackItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A saved title is shown at once so the controls do not flash the default text.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		// read the autoPlay and fromNotification extras
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track was requested; the service connection or refreshList plays it
			// once.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		refreshOnResume = false;
		// When the manager is already loading or expanding, no new request is started; the flags
		// are restored and progress is shown if an expansion is under way.
		boolean isExpandingPlaylist = Audio277712_PlaylistManager.isLoadingOrExpanding(this);
		if (!isExpandingPlaylist) {
			// check to see if the playlist is expandable so we can take appropriate action
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio277712_track_types, R.array.Audio277712_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// While track info is showing or pending the cache age is 0; otherwise 86,400,000
				// ms, which is 24 hours. The result arrives as a PLAYLIST_LOADED or
				// PLAYLIST_NOT_LOADED broadcast.
				long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
				loadPlaylist(maxAge);
			} else {
				// A playlist that needs no expansion is built at once from the four resource
				// arrays, with the saved shuffle and repeat modes, and shown.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = KEY_PREFIX + "playlist_762656_633959_277712";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio277712_track_files, R.array.Audio277712_track_titles, R.array.Audio277712_track_descriptions, R.array.Audio277712_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			// After a restart the flags came from the bundle, so they are worked out only on a
			// fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio277712_track_types, R.array.Audio277712_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio277712_PlaylistManager.isExpanding(this)) {
				// show the progress indicator
				startRefreshAnimation();
			}
		}

		// Hardware volume keys act on the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// get display rotation
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyToolbarTheme to take the text colour from the theme.
		applyToolbarTheme(-1);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		int contextItemIndex = item.getItemId();
		if (contextItemIndex != -1) {
			switch (item.getGroupId()) {
				// Group 16 pauses, but only when the chosen row is the current track of the
				// playlist the service holds; the saved start position is cleared first.
				case 16:
					if (audioService != null) {
						if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextItemIndex)) {
							audioService.startPosition = 0;
							audioService.setRestorePosition(false);

							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					return true;
				// Group 17 stops under the same current-track check as pause.
				case 17:
					if (audioService != null) {
						if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextItemIndex)) {
							audioService.startPosition = 0;
							audioService.setRestorePosition(false);

							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					return true;
				case 18:
					// Group 18 rewinds: the current track seeks to 0 and its cached progress is
					// reset, while any other track only has its cached progress reset. The list
					// redraws only when something changed.
					if (audioService != null && playlist != null) {
						boolean saveCacheState = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextItemIndex)) {
							audioService.startPosition = 0;
							audioService.setRestorePosition(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(contextItemIndex), 0);
							}
							saveCacheState = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(contextItemIndex), 0);
								saveCacheState = true;
							}
						}
						if (saveCacheState) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(contextItemIndex);
						if (audioItem != null) {
							if (audioCacheService != null) {
								// Group 19 deletes the cached copy directly when the cache service
								// is bound, or else by sending the DELETE action to
								// AudioCacheService.
								audioCacheService.deleteCached(audioItem.uri);
							} else {
								intent = new Intent("com.quaririo.kicauburungmasteran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.quaririo.kicauburungmasteran.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					return true;
				case 11:
					// Group 11 downloads the track and then plays it: the play intent carries the
					// index, playlist id, manager prefix, title and a pending intent that reloads
					// the playlist file.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(contextItemIndex);
						if (audioItem != null) {
							// Only cacheable items that are not live streams can be downloaded.
							if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
								// Each PendingIntent gets a fresh request code from IdGenerator;
								// PendingIntents that differ only in extras would otherwise be
								// treated as one and share extras.
								int requestId = IdGenerator.next();
								Playlist playlist = this.playlist;
								String title = audioItem.title;

								// get Intent to play the item
								Intent playIntent = new Intent("com.quaririo.kicauburungmasteran.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.quaririo.kicauburungmasteran.extra.TRACK_INDEX", contextItemIndex);
								playIntent.putExtra("com.quaririo.kicauburungmasteran.extra.PLAYER_TYPE", 0);
								if (playlist != null) {
									playIntent.putExtra("com.quaririo.kicauburungmasteran.extra.PLAYLIST_ID", playlist.id);
								}
								playIntent.putExtra("com.quaririo.kicauburungmasteran.extra.PLAYLIST_MANAGER_PREFIX", Audio277712_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.quaririo.kicauburungmasteran.extra.TITLE", title);
								}
								Intent playlistLoadIntent = Audio277712_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
								playIntent.putExtra("com.quaririo.kicauburungmasteran.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

								PendingIntent play = PendingIntent.getService(this, requestId, playIntent, 0);
								if (play != null) {
									if (audioCacheService != null) {
										audioCacheService.enqueueDownload(audioItem.uri, false, true, play);
									} else {
										// start the download using an intent service
										intent = new Intent("com.quaririo.kicauburungmasteran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.quaririo.kicauburungmasteran.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.quaririo.kicauburungmasteran.extra.AUTOPLAY", true);
										intent.putExtra("com.quaririo.kicauburungmasteran.extra.AUTOPLAY_INTENT", play);
										startService(intent);
									}
									analyticsEventName();
									getActivityTitleForAnalytics();
								} else {
									// unable to start audio service
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					return true;
				case 12:
					// Group 12 downloads without autoplay, either directly or through a DOWNLOAD
					// intent with AUTOPLAY false.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(contextItemIndex);
						if (audioItem != null) {
							if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.downloadFile(audioItem.uri);
								} else {
									// start the download using an intent service
									intent = new Intent("com.quaririo.kicauburungmasteran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.quaririo.kicauburungmasteran.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.quaririo.kicauburungmasteran.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					return true;
				case 13:
					// Group 13 cancels a download, which needs the bound cache service.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(contextItemIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					return true;
				// Groups 14 and 15 both just play the chosen track.
				case 14:
				case 15:
					playTrack(contextItemIndex);

					analyticsEventName();
					getActivityTitleForAnalytics();
					return true;
				case 6:
					// show track info
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(contextItemIndex);
						if (trackItem != null) {
							trackItem.type.isLiveStream();
							pendingTrackItem = trackItem;
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					return true;
				case 4:
					// Group 4 shares a text description of the track through a chooser-less
					// ACTION_SEND; with no playlist or item, a toast appears instead.
					if (shareEnabled) {
						intent = null;
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(contextItemIndex);
							if (trackItem != null) {
								String des = describeTrack(trackItem);
								if (des.length() == 0) {
									des = getString(R.string.listening_to, AppDefaults.getAppName(this, accentColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, des);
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
					return true;
				case 3:
					// Groups 3, 2 and 1 first need WRITE_SETTINGS; once granted, the storage
					// permission step follows and then the sound is set.
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionFor(ACTION_ALARM_SOUND, contextItemIndex);
						} else {
							requestWriteSettingsPermission(ACTION_ALARM_SOUND, contextItemIndex);
						}
					}
					return true;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionFor(ACTION_NOTIFICATION_SOUND, contextItemIndex);
						} else {
							requestWriteSettingsPermission(ACTION_NOTIFICATION_SOUND, contextItemIndex);
						}
					}
					return true;
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionFor(ACTION_RINGTONE, contextItemIndex);
						} else {
							requestWriteSettingsPermission(ACTION_RINGTONE, contextItemIndex);
						}
					}
					return true;
				default:
					return super.onContextItemSelected(item);
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_GET_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and forgets the item, so no
				// result dialog follows.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			case DIALOG_TRACK_INFO:
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the child
				// views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// Both OK and cancel clear the flag, so a closed dialog is not
							// restored after a restart.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenActionReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stops timers and the metadata task before the activity goes away, and drops the service
	 * reference.
	 */
	@Override
	protected void onDestroy() {
		// The blink timer keeps posting to the main thread until it is stopped.
		titleBlinker.stop();
		if (pendingTask != null) {
			// cancel the metadata task
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.refresh:
				// The scroll position is saved before the refresh, so refreshList can return to
				// the same row afterward.
				savePlaybackState();
				expandPlaylist();

				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;
			case R.id.share:
				String des = "";
				// The share text prefers what the service reports as now playing, skipping the
				// no_track placeholder, and adds the uri for shareable items; without a prepared
				// service it describes the playlist's current track, and as a last resort names
				// the app.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						des = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareable()) {
						if (des.length() > 0) {
							des += " ";
						}
						des += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					des = describeTrack(playlist.getCurrentItem());
				}
				if (des.length() == 0) {
					des = getString(R.string.listening_to, AppDefaults.getAppName(this, accentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, des);
				startActivity(intent);
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffleMode, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffleMode, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			default:
				handled = false;
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();
		retainedForConfigChange = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						// An empty or null title shows the track_has_no_title string instead.
						TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (textView != null) {
							textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
						}
						// Artist, album, year, shoutcast and description each have a heading, a
						// divider and a text view that are shown together when the field is
						// non-empty and hidden together otherwise.
						View heading = trackInfoView.findViewById(R.id.artist_heading);
						View line = trackInfoView.findViewById(R.id.artist_line);
						textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE); 
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE); 
							}
						}
						heading = trackInfoView.findViewById(R.id.album_heading);
						line = trackInfoView.findViewById(R.id.album_line);
						textView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE); 
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE); 
							}
						}
						heading = trackInfoView.findViewById(R.id.year_heading);
						line = trackInfoView.findViewById(R.id.year_line);
						textView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE); 
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE); 
							}
						}
						heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						line = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (textView != null) {
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE); 
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE); 
							}
						}
						heading = trackInfoView.findViewById(R.id.description_heading);
						line = trackInfoView.findViewById(R.id.description_line);
						textView = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							ScrollView scrollView = null;
							if (textView != null) {
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);
								scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									final ScrollView tempScrollView = scrollView;
									// The scroll is posted so it runs after the dialog lays out
									// its content; the offset comes from the saved
									// trackInfoScrollY.
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											tempScrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (textView != null) {
								textView.setVisibility(View.GONE); 
							}
						}
					}
				}
				break;
			case DIALOG_GET_TRACK_INFO:
				// This prepare step starts the metadata fetch for pendingTrackItem. Each result
				// path removes this dialog and, for a pending item, shows DIALOG_TRACK_INFO.
				final AudioItem trackItem = pendingTrackItem;
				if (trackItem != null) {
					// Live streams ask RemoteInfoTask for stream stats, unless the uri equals
					// lastBadHtml, in which case the dialog shows only the item's own fields.
					if (trackItem.type.isLiveStream()) {
						if (differsFromLastBad(trackItem.uri)) {
							pendingTrackItem = trackItem;
							// The listener class receives the stats and goes on to the result
							// dialog for this item.
							RemoteInfoTask statsTask = new RemoteInfoTask(new Audio277712_TrackInfoLoadListener(this, trackItem));
							pendingTask = statsTask;
							statsTask.execute(new String[] {trackItem.uri});
						} else {
							// this stream failed before, show what we have without asking again
							showStreamTrackInfo(trackItem, StreamStats.empty());
						}
						break;
					}
					// Non-stream items read their tags: assets through an AssetFileDescriptor,
					// anything else through RemoteMetadataTask on the uri.
					pendingTrackItem = trackItem;
					TrackInfoCallback fileCallback = new Audio277712_TrackInfoShowCallback(this, trackItem);
					if (trackItem.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(fileCallback);
						pendingTask = assetTask;
						try {
							String fileName = trackItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The asset path joins the playlist folder and the file when the
							// folder is non-empty, so folder "tracks" and uri "a.mp3" open
							// "tracks/a.mp3", while an empty folder opens "a.mp3".
							String fileSystemPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(fileSystemPath)});
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingTrackItem = null;
							// The info that the item itself holds is posted rather than shown
							// inline, because this code runs while the same dialog is being
							// prepared.
							if (handler != null) {
								handler.post(new Audio277712_ShowBlankTrackInfo(this, trackItem));
							}
						}
						break;
					}
					RemoteMetadataTask remoteTask = new RemoteMetadataTask(fileCallback);
					pendingTask = remoteTask;
					remoteTask.execute(new String[] {trackItem.uri});
				} else {
					// With nothing to fetch, the progress dialog is dismissed on the next loop
					// pass, with a toast that no track info can be had.
					if (handler != null) {
						handler.post(new Audio277712_TrackInfoErrorToast(this));
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		MenuItem subItem;

		SubMenu shuffleSubMenu;
		Playlist.ShuffleMode shuffleMode;

		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			shuffleSubMenu = item.getSubMenu();
			if (shuffleSubMenu != null) {
				shuffleMode = getShuffleMode();
				subItem = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? shuffleSubMenu.findItem(R.id.shuffle_mode_off) : shuffleSubMenu.findItem(R.id.shuffle_mode_on);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatSubMenu = item.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				subItem = repeatSubMenu.findItem(itemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case ACTION_RINGTONE:
				// if the user just granted permission, try to set the ringtone.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case ACTION_NOTIFICATION_SOUND:
				// if the user just granted permission, try to set the notification sound
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ACTION_ALARM_SOUND:
				// if the user just granted permission, try to set the alarm sound.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio277712_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_CACHE_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marked only when the instance is being kept across a configuration change; onPause
		// clears it.
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog is showing; otherwise the last
		// saved offset is written unchanged.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The bind intent uses the START action with player type 0, and BIND_AUTO_CREATE
			// creates the service if it is not already running.
			Intent intent = new Intent("com.quaririo.kicauburungmasteran.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.quaririo.kicauburungmasteran.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// register for receivers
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
		if (playlistLoadedReceiver == null) {
			IntentFilter filter = new IntentFilter("com.quaririo.kicauburungmasteran.Audio277712.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.quaririo.kicauburungmasteran.Audio277712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.quaririo.kicauburungmasteran.Audio277712.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.quaririo.kicauburungmasteran.Audio277712.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.quaririo.kicauburungmasteran.Audio277712.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistLoadedReceiver = new PlaylistManagerReceiver();
			if (playlistLoadedReceiver != null) {
				localBroadcastManager.registerReceiver(playlistLoadedReceiver, filter);
			}
		}
		// Runs before the connection may have arrived; onServiceConnected refreshes the controls
		// again once audioService is set.
		updateSeekBarAndControls();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio277712_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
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
		if (playlistLoadedReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistLoadedReceiver);
			playlistLoadedReceiver = null;
		}
		// Cached views are dropped so setTrackTitle and updateSeekBarAndControls look them up
		// afresh next time.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	// PROTECTED EVENTS
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// A colour of -1 means no swatch colour, and the controls keep their background; the text
		// colour is still applied, with -1 meaning the theme's colour.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// STATIC METHODS

	private static String analyticsEventName() {
		return EVENT_PREFIX.toLowerCase() + "_event";
	}

	// PROTECTED & PRIVATE METHODS

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio277712_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return EVENT_PREFIX;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker whether the parent screen can be reached, passing the key
		// "material".
		return navigationChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private boolean hasTelephony() {
		// A missing TelephonyManager counts as having telephony; only a phone type of NONE reports
		// false.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void requestStoragePermissionFor(int action, int index) {
		// Records the action and index first, since the permission result or the dialog buttons
		// need them later.
		pendingPermissionType = action;
		pendingPermissionIndex = index;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// prompt for permission
								ActivityCompat.requestPermissions(Audio277712.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							default:
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
			}
		} else {
			// we have permission...
			switch (action) {
				case ACTION_RINGTONE:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case ACTION_NOTIFICATION_SOUND:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ACTION_ALARM_SOUND:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionIndex = -1;
		}
	}

	private void clearPlaybackDisplay() {
		// Resets the bar and time label to zero; the seek bar is looked up here if onStop dropped
		// it.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private String describeTrack(AudioItem item) {
		// Builds "listening to" text from the title and any artist, album and year in parentheses,
		// plus the uri for shareable items. For example, title "Song", artist "A", no album and
		// year "1999" give "Song (A, 1999)". Without a title the uri alone is used.
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
							if (hasYear) {
								title += ", " + year;
							}
						} else {
							if (hasYear) {
								title += ", " + year;
							}
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isShareable()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				description = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					description = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	private void setStreamTrackInfo(AudioItem item, StreamStats stats) {
		// The stats are compared with StreamStats.empty() by identity, so only that exact
		// placeholder counts as no stats.
		String shoutcast;
		if (stats != null && stats != StreamStats.empty()) {
			String lineEnd = System.getProperty("line.separator");
			// A non-empty stream song title goes below the item title after two line separators.
			trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + lineEnd + lineEnd + stats.getSongTitle() : item.title;
			// A non-zero status means online; then listener counts, the peak, the maximum and the
			// bitrate follow, one per line.
			shoutcast = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			shoutcast += lineEnd + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
			shoutcast += lineEnd + getString(R.string.metadata_peak_listeners, stats.peakListeners);
			shoutcast += lineEnd + getString(R.string.metadata_max_listeners, stats.maxListeners);
			shoutcast += lineEnd + getString(R.string.metadata_bitrate, stats.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are emptied so the dialog hides their rows for streams.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showStreamTrackInfo(final AudioItem item, final StreamStats stats) {
		// The waiting fields are cleared at once, so a cancel arriving now has no task to cancel;
		// the dialog swap is posted to the main thread.
		pendingTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					setStreamTrackInfo(item, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastBad(item.uri);
				}
			});
		}
	}

	private boolean isCachedFilePresent(String path) {
		// A path counts as present only when the cache service is bound and the file it maps the
		// path to exists on disk.
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
	}

	private boolean differsFromLastBad(String uri) {
		// A null uri never differs; any other uri differs unless it equals lastBadHtml, so a null
		// lastBadHtml lets every non-null uri through.
		return uri != null && !uri.equals(lastBadHtml);
	}

	private void expandPlaylist() {
		// expand the list unconditionally
		Intent intent = new Intent("com.quaririo.kicauburungmasteran.Audio277712.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio277712_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = KEY_PREFIX + "playlist_762656_633959_277712";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio277712_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio277712_track_files);
		intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio277712_track_titles);
		intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio277712_track_descriptions);
		intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio277712_track_types);
		intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Preferences come first, with OFF as the default; a stored name that is not a RepeatMode
		// constant makes valueOf throw. The playlist and the service are consulted only when there
		// are no preferences.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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

	private Playlist.ShuffleMode getShuffleMode() {
		// Same lookup order as getRepeatMode, with SEQUENTIAL as the default and fallback.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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

	private boolean canWriteSettings() {
		// Below Android M, WRITE_SETTINGS needs no runtime grant, so this reports true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private void loadPlaylist(long maxAgeMillis) {
		// Asks the manager to load the saved file no older than maxAgeMillis; the answer is a
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to an expansion.
		Intent intent = new Intent("com.quaririo.kicauburungmasteran.Audio277712.PlaylistManager.action.LOAD", null, this, Audio277712_PlaylistManager.class);
		intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	// carry the service's current track and playback state over to a newly loaded playlist
	private void mergePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// If the service's playlist matches neither the current one nor the new one, the
				// service is left as it is.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// When the service's own index does not point at what it is playing, the
					// playing item is looked up in the new playlist, first as an item and then by
					// uri; a current item found at 3 after reordering becomes index 3.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's playback state and replaces the
				// service's playlist.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void refreshList() {
		// Creates the adapter on first use and otherwise swaps in the current playlist, then
		// scrolls to the row saved under "listIndex".
		if (recyclerView == null) {
			return;
		}
		PlaylistAdapter adapter;
		if (recyclerView.getAdapter() == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio277712);
			recyclerView.setAdapter(adapter);
		} else {
			adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int idx = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(idx);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean sameAsCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Playback is started only when the service is stopped, or when it is paused on a
				// different playlist.
				if (audioService.isStopped() || audioService.isPaused() && !sameAsCurrentPlaylist) {
					playTrack(autoPlayTrackIndex);
				}
				// The autoplay index is used once, whether or not it played.
				autoPlayTrackIndex = -1;
			} else {
				// Without autoplay or refreshOnResume there is nothing to start, and the method
				// returns early.
				if (!refreshOnResume) {
					return;
				}
				boolean sameAsCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameAsCurrentPlaylist) {
					playTrack(0);
				}
			}
			refreshOnResume = false;
		}
	}

	private void savePlaylist() {
		// The manager reads the playlist from its static current-playlist slot, so the slot is set
		// before the SAVE service call starts.
		Intent intent = new Intent("com.quaririo.kicauburungmasteran.Audio277712.PlaylistManager.action.SAVE", null, this, Audio277712_PlaylistManager.class);
		intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		// need to make sure playlist is set
		Audio277712_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void applyToolbarTheme(int textColor) {
		// load theme colors
		if (textColor == -1) {
			int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				Context themedContext = ThemeUtils.createThemedContext(this, resId);
				iconColorOn = ThemeUtils.getPrimaryTextColor(themedContext);
			}
		} else {
			iconColorOn = textColor;
		}
		iconColorOff = iconColorOn;

		int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			Context themedContext = ThemeUtils.createThemedContext(this, resId);
			iconColorOff = ThemeUtils.getInactiveColor(themedContext, iconColorOn);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(iconColorOn, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(iconColorOn, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(iconColorOn);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(iconColorOn);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(iconColorOn, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(iconColorOn, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start with the inactive tint; the indicator updates later tint them
		// by mode.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(iconColorOff, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(iconColorOff, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(iconColorOn);
		}
	}

	private void requestWriteSettingsPermission(int action, int index) {
		// Records the waiting request, then offers the system write-settings page for this
		// package; its result comes back to onActivityResult under REQUEST_MANAGE_WRITE_SETTINGS.
		pendingPermissionType = action;
		pendingPermissionIndex = index;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// prompt for permission
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + "com.quaririo.kicauburungmasteran"));
						startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
						break;
					default:
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	private void savePlaybackState() {
		// Stores the first fully visible row, or 0 when there is none, plus the player state and
		// current track, in this activity's own preferences; refreshList reads the row back.
		if (layoutManager == null) {
			return;
		}
		int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (idx == -1) {
			idx = 0;
		}
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", idx);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the values are on disk before the activity can
				// be killed after onPause.
				editor.commit();
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when both the service and the playlist exist and the service holds the same
		// playlist.
		return audioService != null && playlist != null ? playlist.isSameAs(audioService.getPlaylist()) : false;
	}

	private void setCurrentTimeText(String time) {
		// Looks the time view up lazily and keeps it; the blink timer and stopTitleBlink use the
		// same cached view.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
		// The local playlist is reshuffled whenever SHUFFLE is chosen, while the service's copy is
		// reshuffled only when its tracks differ from the local one, so a shared playlist is not
		// shuffled twice.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// only reshuffle if the service doesn't already have the same tracks as the local playlist.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (this.playlist != null ? !playlist.hasSameTracks(this.playlist) : true) {
					playlist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		// The mode is stored by name so getShuffleMode returns it on the next start.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	private void playTrack(int index) {
		// Moves the cursor, takes the item from the adapter at the same index, hands the playlist
		// to the service and sends PLAY with that index.
		PlaylistAdapter adapter;

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			// make sure the audioService has our playlist.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setRestorePosition(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.quaririo.kicauburungmasteran.extra.TRACK_INDEX", index);
			startService(intent);
			// if service is not already bound, we have to bind now
			trackTitleView = null;
			// Without a binding yet, the same play intent is used to bind; when bound, the
			// controls are refreshed at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBarAndControls();
			}
		}
	}

	private void setAsSound(int index, int type) {
		// save the track as the selected ringtone
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// no external storage, so we can't set the ringtone
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasTelephony()) {
			if (type == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}
		}
		// SetRingtoneService does the copying; it answers with RINGTONE_SET or ERROR broadcasts.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.quaririo.kicauburungmasteran.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.quaririo.kicauburungmasteran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.quaririo.kicauburungmasteran.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	private String getRingtoneTypeName(int type) {
		// Maps the three RingtoneManager types to display names; any other type throws
		// IllegalArgumentException.
		int resourceId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resourceId);
	}

	private void setTotalTimeText(String time) {
		// Same lazy lookup as the current-time view, for the total-duration label.
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		// The mode goes to the service, the local playlist, the indicator and preferences, in that
		// order; a null or empty toast text shows nothing.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is kept even when the view is missing, so it is saved and shown after the
		// next lookup.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void showToast(String text) {
		// Empty text is ignored; otherwise the single toast's text is replaced and shown again.
		if (text != null && text.length() > 0) {
			// reuse existing toasts
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private SharedPreferences getPrefs() {
		// Mode 0 is the private mode for the PREFS_NAME file, shared by every instance of this
		// screen.
		return getSharedPreferences(PREFS_NAME, 0);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener handles OK and cancel, and tells them apart by the button id it
		// receives.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void startRefreshAnimation() {
		// If the refresh item does not exist yet, the request is remembered in
		// progressWhenActionReady so onCreateOptionsMenu can replay it.
		boolean notReady = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			notReady = false;
		}
		progressWhenActionReady = notReady;
	}

	private void stopRefreshAnimation() {
		// Collapses the refresh action view and forgets any remembered request.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenActionReady = false;
	}

	private void startTitleBlink() {
		// Starts the timer that flashes the time label.
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}

	private void stopTitleBlink() {
		// Stops flashing and leaves the label visible; this needs the time view to have been
		// looked up already.
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators() {
		// Repaints both indicators from the modes in preferences.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void updateSeekBarAndControls() {
		// The seek bar is always looked up again, since onStop may have dropped it.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			String text;
			// The controls are live only when the service plays this playlist; otherwise
			// everything resets to zero, the no_track title and a stopped look.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					// we have a track with duration information, so update
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// The now-playing text replaces the title only when there is no title yet or
					// it still shows no_track, so error text set by a broadcast is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					// A position or duration of -1 is shown as "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						text = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);
					duration = audioService.getDuration();
					if (duration != -1) {
						text = TimeFormatter.format(duration);
					} else {
						text = "0:00";
					}
					setTotalTimeText(text);
					if (audioService.isPlaying()) {
						// update every second
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only on this playlist; the label follows the
						// drag either way.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// disable the seek bar
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				text = "0:00";
				setCurrentTimeText(text);
				setTotalTimeText(text);
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only when playing and the service holds this playlist; in every other
		// case play is shown, so exactly one of the two is visible.
		boolean playingCurrentPlaylist = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// OFF uses the plain repeat icon with the inactive tint; ONE_TRACK uses the repeat-one
		// icon and ALL_TRACKS the plain icon, both ending with the active tint applied by the
		// final setColorFilter.
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color;
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = iconColorOff;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = iconColorOn;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = iconColorOn;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(iconColorOff, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		// SEQUENTIAL resets the icon and uses the inactive tint, while SHUFFLE keeps the current
		// icon and only switches to the active tint.
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = iconColorOff;
					break;
				case SHUFFLE:
					color = iconColorOn;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(iconColorOff, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	// RECEIVERS

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.quaririo.kicauburungmasteran.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.quaririo.kicauburungmasteran.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Installs playlists that the manager has loaded or expanded, starts an expansion when
		 * loading fails, and stops the progress animation when expansion ends or fails.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			Audio277712 My = Audio277712.this;

			if ("com.quaririo.kicauburungmasteran.Audio277712.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playlist has been loaded from the cache file.
				boolean sameAsCurrentPlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(My.playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio277712_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					My.playlist = playlist;
					My.playlist.repeatMode = repeatMode;
					My.playlist.shuffleMode = shuffleMode;

					// Merge into the service, redraw, repaint the indicators, then write the
					// loaded playlist back through the manager.
					My.mergePlaylist(My.playlist);
					My.refreshList();
					My.updateModeIndicators();
					My.savePlaylist();

					// Only a service that was following the old playlist is switched to the new
					// one.
					if (sameAsCurrentPlaylist) {
						// our current playlist matches the loaded one. Switch the audio service to the new one
						My.audioService.setPlaylist(My.playlist);
						My.audioService.startPosition = 0;
					}

					My.updateSeekBarAndControls();
					if (My.audioService != null) {
						if (My.isPlayingCurrentPlaylist() && My.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							My.startTitleBlink();
						}
					}
				}
			} else if ("com.quaririo.kicauburungmasteran.Audio277712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// failed to load playlist from file
				My.expandPlaylist();
			} else if ("com.quaririo.kicauburungmasteran.Audio277712.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// playlist has been expanded. Load it.
				boolean sameAsCurrentPlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(My.playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio277712_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					My.playlist = playlist;
					My.playlist.repeatMode = repeatMode;
					My.playlist.shuffleMode = shuffleMode;
					My.mergePlaylist(My.playlist);
					My.refreshList();
					My.updateModeIndicators();

					if (sameAsCurrentPlaylist) {
						// our current playlist matches the loaded one. Switch the audio service to the new one
						My.audioService.setPlaylist(My.playlist);
						My.audioService.startPosition = 0;
					}
				}
				// The refresh animation stops whether or not a playlist came back.
				My.stopRefreshAnimation();
			} else if ("com.quaririo.kicauburungmasteran.Audio277712.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// The playlist has been saved to a file-- nothing to do.
			} else if ("com.quaririo.kicauburungmasteran.Audio277712.PlaylistManager.broadcast.ERROR".equals(action)) {
				// An error occurred in the playlist manager.
				String statusString = intent.getStringExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							My.stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Reacts to playback broadcasts, but all of them are ignored unless the service is playing
		 * this screen's playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.quaririo.kicauburungmasteran.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.quaririo.kicauburungmasteran.extra.STATE");
				intent.getIntExtra("com.quaririo.kicauburungmasteran.extra.PLAYER_TYPE", 0);

				// Preparing shows the pause button and a zeroed bar, Stopped clears the display
				// and any shown title, Playing rebuilds the controls, and Paused starts the time
				// label flashing; the list redraws after every state change.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						clearPlaybackDisplay();
						updatePlayPauseButtons(false);
						stopTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekBarAndControls();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					default:
						// other state changes we don't care about...
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.quaririo.kicauburungmasteran.broadcast.POSITION_CHANGED".equals(action)) {
				// Progress has changed, update seekbar position
				if (seekBar != null) {
					// A missing position extra counts as 0.
					int position = intent.getIntExtra("com.quaririo.kicauburungmasteran.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.quaririo.kicauburungmasteran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.quaririo.kicauburungmasteran.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track; a non-empty text is blanked while the service is
				// stopped and a real title is already shown.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			} else if ("com.quaririo.kicauburungmasteran.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do
			} else if ("com.quaririo.kicauburungmasteran.broadcast.ERROR".equals(action)) {
				// stream error occurred, display message if possible.
				String errorMessage = intent.getStringExtra("com.quaririo.kicauburungmasteran.extra.ERROR_MESSAGE");
				// A stream error message replaces the title, where it stays until the next title
				// update.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// synchronizes the cache states of the playlist's tracks with the files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; the background work reads the playlist and both services
		 * through it.
		 */
		Audio277712 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean storageAvailable = NetworkPolicy.isStorageAvailable();
				boolean canDownload = NetworkPolicy.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							String uri = trackItem.uri;
							boolean isCurrent = trackItem.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									// An entry flagged as cached loses the flag when storage is
									// unavailable or its file is gone.
									if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (canDownload && state == CacheItem.CacheState.QUEUED) {
									if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(trackItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (samePlaylist && isCurrent) {
								CacheItem.CacheState newState;
								// The current track becomes STREAMING or PLAYING while playing,
								// PAUSED while paused, and is left untouched in any other state.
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
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							String uri = trackItem.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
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
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// Reports whether any entry changed, so the list redraws only when needed.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task never redraws, even if entries changed before the cancel.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
