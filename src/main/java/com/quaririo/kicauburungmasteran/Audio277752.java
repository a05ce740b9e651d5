/*
 * Runs the screen that lists a set of audio tracks and lets the user play them through a
 * separately running audio service, which it binds in onStart and releases in onStop. The playlist
 * is either built straight from array resources or loaded, expanded and saved by a playlist
 * manager service, which sends its results back as local broadcasts. Broadcasts from the audio
 * service drive the seek bar, the time labels, the play/pause buttons and the title for as long as
 * the service is playing this activity's own playlist. Long-pressing a row opens a context menu
 * whose group id picks an action: ringtone setting (behind a write-settings check and a
 * storage-permission check), sharing, track info dialogs, and cache download, delete or seek
 * requests. Shuffle and repeat modes are kept in a private preferences file, and the list scroll
 * position is kept in the activity's own preferences.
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
 * Serves as the click listener for the control buttons, the row-click listener and the row
 * context-menu builder for the playlist adapter, so every user action on the screen ends up in
 * this class.
 */
public class Audio277752 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{

	/*
	** Constants
	*/

	// Dialog IDs
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Spinner dialog shown while the metadata of pendingTrackInfoItem loads. onPrepareDialog
	 * starts a loader each time it is shown, and that loader's result later opens
	 * DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
	 * It comes back through onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * These three codes serve both as runtime-permission request codes and as selectors that
	 * setRingtoneWithPermission and onRequestPermissionsResult map to RingtoneManager types (1
	 * ringtone, 2 notification, 3 alarm).
	 */
	private static final int READ_WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_RINGTONE = 1;
	private static final int READ_WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int READ_WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_ALARM = 3;



	/*
	** Fields
	*/

	private static boolean initialFlag = true;

	/** Checks whether the parent activity can be reached. */
	private static AndromoActivity.NavigationChecker andromoHelper = new AndromoActivity.NavigationChecker();

	/** Background color of the music controls, taken from the toolbar swatch. */
	private int toolbarColor;

	/** The track name and/or artist, or other informational message. */
	private String statusText;

	/** The bound audio playback service. */
	private AudioService audioService;

	/** Receiver for broadcasts from audio service. */
	private AudioServiceReceiver audioServiceReceiver;

	/** Whether or not cache service is bound to this activity. */
	private boolean cacheServiceBound;

	/** The bound audio caching service. */
	private AudioCacheService audioCacheService;

	/** Ringtone setter broadcast receiver. */
	private SetRingtoneReceiver setRingtoneReceiver;

	/** The playlist manager's broadcast receiver. */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/** Local broadcast manager for communicating with services. */
	private LocalBroadcastManager localBroadcastManager;

	/** Task to sync cache info. */
	private CacheSyncTask cacheSyncTask;

	/** The view for the track info dialog. */
	private View trackInfoView;

	/** Scroll position of description text in track info dialog. */
	int trackInfoScrollY;

	/** Title of track for track info dialog. */
	String trackInfoTitle;

	/** Album name for track info dialog. */
	String trackInfoAlbum;

	/** Artist name for track info dialog. */
	String trackInfoArtist;

	/** Release year for track info dialog. */
	String trackInfoYear;

	/** Shoutcast status for track info dialog. */
	String trackInfoShoutcast;

	/** Description for track info dialog. */
	String trackInfoDescription;

	/** For showing track information dialog--item we are waiting on. */
	AudioItem pendingTrackInfoItem;

	/** For showing track information dialog--the task that is loading the track info. */
	MetadataTask trackInfoLoader;

	/** For showing track information dialog--last bad html seen. */
	volatile String lastBadHtml;

	/** Flag indicating whether or not the playlist should be expandable. */
	private boolean playlistExpandable;

	/** Flag indicating whether we are pending a play request, waiting for the first load. */
	private boolean autoPlayPending;

	/** Whether or not retaining instance. */
	private boolean retainingInstance;

	/** The RecyclerView containing the playlist. */
	protected RecyclerView recyclerView;

	/** The LayoutManager for the list. */
	protected LinearLayoutManager layoutManager;

	/** The 'refresh' action item. */
	private MenuItem refreshMenuItem;

	/** Flag indicating that we should animate the refresh item. */
	private boolean refreshAnimating;

	/** Whether or not to add refresh option to menu. */
	private boolean refreshAvailable;

	/** Whether or not the track info dialog is showing. */
	boolean showingTrackInfo;

	/** The playlist. */
	private Playlist playlist;

	/** The cache status listener. */
	private AudioCacheStatusListener statusTask;

	/** The time lapse seek bar. */
	private SeekBar seekBar;

	/** The elapsed time view. */
	private TextView currentTimeView;

	/** The track length time view. */
	private TextView totalTimeView;

	/** The song title view. */
	private TextView titleView;

	/** The play button. */
	private ImageButton playButton;

	/** The pause button. */
	private ImageButton pauseButton;



	/*
	** Variables for initializing player
	*/

	/** Default value obtained from the app defaults. */
	int defaultColor = -1;

	/** Generic request code for pending operations. */
	private int pendingRequestCode = -1;

	/** Track index for pending operations. */
	private int pendingTrackIndex = -1;

	/** Current player type. */
	private PlayerType playerType = PlayerType.STREAM;

	/** The toast used to convey information to the end user. */
	private Toast toast = null;

	/** The color for active toolbar indicators. */
	private int activeColor = -536870913;

	/** The color for inactive toolbar indicators. */
	private int inactiveColor = -536870913;



	/*
	** Additional state variables
	*/

	/** Whether or not the service is bound to this activity. */
	private boolean serviceBound = false;

	/** Whether or not service bind request was made. */
	private boolean serviceBindRequested = false;



	/*
	** Variables that control whether choices appear in the long-press context menu.
	*/

	/** Flag indicating whether or not ringtone setting is enabled. */
	private boolean ringtoneEnabled = true;

	/** Flag indicating whether or not notification sound setting is enabled. */
	private boolean notificationSoundEnabled = true;

	/** Flag indicating whether or not alarm sound setting is enabled. */
	private boolean alarmSoundEnabled = true;

	/** Flag indicating whether or not share is enabled. */
	private boolean shareEnabled = true;



	/*
	** Menu
	*/

	/** Flag indicating whether or not a share action should be visible in the menu bar. */
	private boolean shareMenuEnabled = true;



	/*
	** Variables for managing the blinking time
	*/

	/** Flag for toggling between showing and hiding time while paused. */
	private boolean timeBlinkVisible = false;

	/** Handler that enables this activity to pass a runnable to the UI thread for execution. */
	private final Handler handler = new Handler();



	/*
	** Variables to help us figure out when the configuration has changed due to rotation
	*/

	/** The original display rotation. */
	private int displayRotation = -1;



	/*
	** Variables for intent extras
	*/

	/** Track to auto-play when launched. */
	private int autoPlayTrack = -1;



	/*
	** Assorted methods and classes
	*/

	/** Connection that represents the service. */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		// Runs once the bind from onStart or playTrack completes. It stores the service, refreshes
		// the UI, reconciles the playlists and then carries out any autoplay that was deferred
		// until the service existed.
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			// The binder only holds a reference to the service, so audioService can end up null
			// here, and every later step checks for that.
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			// The UI is refreshed before the blink check, so the seek bar, the times and the
			// buttons already reflect the service state when the blink starts.
			updatePlaybackUi();
			// Establish correct state
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				// A service that is already paused on this playlist gets the same flashing time
				// display it would get from a Paused broadcast.
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					// Make the time flash
					if (timeBlinker != null)
					{
						timeBlinker.start();
					}
				}
			}
			// When the service has no playlist or an empty one, it is handed this one. When it
			// already holds the same playlist, the activity adopts the service's instance, so both
			// share one current index and one state. Any other playlist on the service is left
			// alone.
			if (playlist != null && audioService != null)
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.size() == 0)
				{
			 		// Activate the existing playlist
			 		audioService.setPlaylist(playlist);
			 		// A start position of 0 with no restore makes the next play begin at the start
			 		// of the track rather than at a remembered offset.
			 		audioService.startPosition = 0;
			 		audioService.setRestorePosition(false);
			 	}
			 	else if (playlist.isSameAs(audioPlaylist))
				{
					// Use the same playlist instance as the service
					playlist = audioPlaylist;
					audioService.startPosition = 0;
					audioService.setRestorePosition(false);
			 		// The adapter still points at the previous instance after the field is
			 		// replaced, so it is repointed to keep the rows in step with the service.
			 		PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
			 		if (adapter != null)
			 		{
			 			adapter.setPlaylist(audioPlaylist);
			 		}
				}
				// A track index from the launch intent takes priority over a pending autoplay of
				// track 0. Both are cleared, so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Establish shuffle and repeat mode
			updateShuffleIndicator(getSavedShuffleMode());
			// The indicators follow the saved preferences rather than the service, so they match
			// what onClick and the options menu last stored.
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			// Only the flag is cleared. onStart checks it together with serviceBindRequested to
			// decide whether to bind again.
			serviceBound = false;
		}
	};

	/** Connection that represents the cache service. */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			// The cache service uses the same binder type, holding a reference to the service
			// instance.
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			// Points the cache service at the shared cache data file and prefetches this
			// activity's own cache file. Both names are fixed strings.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.prefetchFile("Audio277752_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			cacheServiceBound = false;
			// The cache status listener goes away with the connection.
			statusTask = null;
		}
	};

	/** Timer to make the time flash if paused. */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				// timeBlinkVisible holds what the next tick will show. It starts false, so the
				// first tick hides the label, the second shows it, and so on.
				if (timeBlinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/** Updates the seek bar and elapsed time once a second while playing. */
	private Runnable seekBarUpdater = new Runnable()
	{
		// Updates the seek bar and elapsed time, then reposts itself after 1000 ms only while the
		// service reports playing. A pause or stop therefore ends the chain, and updatePlaybackUi
		// starts it again.
		@Override
		public final void run()
		{
			// There is nothing to read until the service is bound.
			if(audioService == null)
			{
				return;
			}
			if(seekBar != null)
			{
				int currentPositionInMsecs = audioService.getCurrentPosition();
				// A position of -1 means the service has no position yet, so the label resets to
				// 0:00 instead of formatting -1.
				if(currentPositionInMsecs != -1)
				{
					seekBar.setProgress(currentPositionInMsecs);
					setCurrentTime(TimeFormatter.format(currentPositionInMsecs));
				}
				else
				{
					seekBar.setProgress(currentPositionInMsecs);
					setCurrentTime("0:00");
				}
				if(audioService.isPlaying())
				{
					seekBar.postDelayed(seekBarUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Registered in onStart for the ringtone service's two result actions and unregistered in
	 * onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.quaririo.kicauburungmasteran.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.quaririo.kicauburungmasteran.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's answers to the LOAD, EXPAND and SAVE requests this activity
	 * sends. The playlist itself is passed through the manager's static holder, not through the
	 * intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.quaririo.kicauburungmasteran.Audio277752.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so the comparison uses the
				// playlist this activity held until now. It is false whenever no service is bound.
				boolean newList = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// The loaded playlist may carry other modes, so the user's saved shuffle and
				// repeat modes overwrite them.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist newPlaylist = Audio277752_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
		            playlist.shuffleMode = shuffleMode;
					// The service is synced before the adapter refresh, so the service's current
					// track is carried over into the new instance before the rows are drawn.
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					// Writes the freshly loaded list back through the manager, which also resets
					// the manager's static holder to this instance.
					savePlaylist();
					if (newList)
					{
				 		audioService.setPlaylist(playlist);
				 		audioService.startPosition = 0;
				 	}
					// After a load the controls are rebuilt, and a paused service gets the
					// flashing time, as in onServiceConnected.
					updatePlaybackUi();
					// Establish correct state
					if (audioService != null && isPlayingCurrentPlaylist())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							// Make the time flash
							if (timeBlinker != null)
							{
								timeBlinker.start();
							}
						}
					}
		 		}
			}
			else if ("com.quaririo.kicauburungmasteran.Audio277752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Playback list does not yet exist; expand it
				expandPlaylist();
			}
			else if ("com.quaririo.kicauburungmasteran.Audio277752.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Unlike the loaded case, this branch does not save, because the expand request
				// already asks the manager to save after expanding. It also stops the refresh
				// spinner even when no playlist came back.
				boolean newList = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist newPlaylist = Audio277752_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
		            playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					if (newList)
					{
				 		audioService.setPlaylist(playlist);
				 		audioService.startPosition = 0;
				 	}
		 		}
			 	// The spinner stops whether or not an expanded playlist arrived, so a failed
			 	// expansion does not leave it running.
			 	stopRefreshAnimation();
			}
			else if ("com.quaririo.kicauburungmasteran.Audio277752.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.quaririo.kicauburungmasteran.Audio277752.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra holds a PlaylistStatus constant name. valueOf throws
				// IllegalArgumentException for any other string.
				String statusText = intent.getStringExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					PlaylistStatus error = PlaylistStatus.valueOf(statusText);
					switch (error)
					{
						// Only an expansion error needs action, because it has to end the refresh
						// spinner. Load and save errors are ignored here.
						case ERROR_EXPANDING:
							{
					 			stopRefreshAnimation();
								break;
							}
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

	/**
	 * Mirrors the audio service's broadcasts onto the controls. Registered through the local
	 * broadcast manager in onStart and removed in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
        public void onReceive(Context context, Intent intent)
        {
			String action = intent.getAction();
			// Every broadcast is dropped unless the service is playing this activity's playlist,
			// so playback that belongs to another list never changes this screen.
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}
			if("com.quaririo.kicauburungmasteran.broadcast.STATE_CHANGED".equals(action))
			{
				// The state extra must be a PlaybackState constant name. A missing or unknown
				// value makes valueOf throw.
				String sStatus = intent.getStringExtra("com.quaririo.kicauburungmasteran.extra.STATE");
				intent.getIntExtra("com.quaririo.kicauburungmasteran.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(sStatus);
				switch(status)
				{
					case Stopped:
						{
							// onStop clears seekBar, so it is looked up again before being reset.
							if (seekBar == null)
							{
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
        					if (seekBar != null)
        					{
        						seekBar.setProgress(0);
        					}
							setCurrentTime("0:00");
							updatePlayButtons(false);
							stopTimeBlink();
							// A stopped player shows an empty title instead of the last track's
							// name, but the no-track placeholder is left as it is.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								// Also clear title
								setTrackTitle("");
							}
							break;
						}
					case Playing:
						{
							// A full UI refresh sets the seek bar maximum and restarts the
							// once-a-second updater for the new track.
							updatePlaybackUi();
							updatePlayButtons(true);
							stopTimeBlink();
							break;
						}
					// While preparing, the title already shows the upcoming track and the pause
					// button is visible, but the position resets to zero.
					case Preparing:
						{
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayButtons(true);
							stopTimeBlink();
        					if (seekBar != null)
        					{
        						seekBar.setProgress(0);
        					}
							setCurrentTime("0:00");
							break;
						}
					case Paused:
						{
							// The play button comes back and the elapsed time starts flashing
							// until the next Playing, Preparing or Stopped state stops it.
							updatePlayButtons(false);
							// Make the time flash
							if (timeBlinker != null)
							{
								timeBlinker.start();
							}
							break;
						}
					default:
						break;
				}
				// Reload track list indicators after the status changes.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// The rows draw per-track playback indicators, so every row is rebound after each
				// state change.
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.quaririo.kicauburungmasteran.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position extra is in milliseconds and defaults to 0. For example, 65000
					// moves the bar to 65000 and shows the time that TimeFormatter produces for
					// it.
					int seekPosition = intent.getIntExtra("com.quaririo.kicauburungmasteran.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if("com.quaririo.kicauburungmasteran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.quaririo.kicauburungmasteran.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows the no-track placeholder. Real text that arrives
				// while the service is stopped and a title is already showing becomes an empty
				// string instead, matching the Stopped handling above.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if("com.quaririo.kicauburungmasteran.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do
			}
			else if("com.quaririo.kicauburungmasteran.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.quaririo.kicauburungmasteran.extra.ERROR_MESSAGE");
				if (message != null)
				{
					// Service errors are shown in the title slot, and they replace the stored
					// statusText as well.
					setTrackTitle(message);
				}
			}
        }
    }

	/** Cache sync task. */
	final class CacheSyncTask extends AsyncTask
	{
		/** Activity whose playlist is synchronized with the cache. */
		Audio277752 activity;

		/**
		 * Reconciles each playlist item's cache record with the files on disk and with the
		 * service's current track, off the UI thread. It returns whether any record changed, so
		 * the rows only redraw when needed.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean needRedraw = false;
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				// Without available storage every cached file counts as missing, so any cached
				// flag is cleared in both branches below.
				boolean useSD = NetworkPolicy.isStorageAvailable();
				boolean streamWhileDownloading = NetworkPolicy.isDownloadAllowed();
				if (activity.audioService != null)
				{
					// Only when the service holds this playlist can one of its items be the
					// service's current track, and otherwise an empty item stands in so that no
					// item matches.
					boolean controllingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// Current track as of last status check.
					AudioItem current = controllingCurrentPlaylist
						? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					// The loop checks isCancelled on each pass, so cancel(true) in onStop stops it
					// between items.
					for (int index = 0; index < size && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String fileName = item.uri;
							boolean isCurrentTrack = item.isSameAs(current);
							// Only need to do work for items that are in the cache
							if (activity.audioCacheService.hasItem(fileName))
							{
								// Only items that already have a cache record are checked against
								// the disk. Items without one are skipped.
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
								// A record marked cached whose file is gone loses the flag.
								if (cacheItem.cached)
								{
									// Check to see if file still exists
									if (!(useSD && activity.isCachedFileOnDisk(cacheItem.fileName)))
									{
										activity.audioCacheService.setItemFlag(fileName, false);
										needRedraw = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Check to see if file still exists
									if (useSD && activity.isCachedFileOnDisk(cacheItem.fileName))
									{
										activity.audioCacheService.setItemFlag(fileName, true);
									}
									else
									{
										activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.NONE);
									}
									needRedraw = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading when the network policy allows
								// it, but only cacheable items that are not live streams.
								if (streamWhileDownloading && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								// Change any "streaming" or "playing" item that's not the current one to "stopped"
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!controllingCurrentPlaylist || !isCurrentTrack))
								{
									activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.STOPPED);
									needRedraw = true;
								}
							}
							// Update the current track
							if (controllingCurrentPlaylist && isCurrentTrack)
							{
								AudioCacheService cacheService;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										cacheService = activity.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										cacheService = activity.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									cacheService = activity.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								cacheService.setItemState(fileName, newState);
								needRedraw = true;
							}
						}
					}
				}
				else // No audio service
				{
					// Without the audio service, only the disk checks run, with the same rules as
					// above and no playback-state updates.
					int size = activity.playlist.size();
					// Ensure any 'downloaded' item's file still exists
					for (int index = 0; index < size && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String fileName = item.uri;
							if (activity.audioCacheService.hasItem(fileName))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
								if (cacheItem.cached)
								{
									if (useSD && activity.isCachedFileOnDisk(cacheItem.fileName))
									{
										// A cached file that still exists needs no change, so the
										// item is skipped before needRedraw is set.
										continue;
									}
									activity.audioCacheService.setItemFlag(fileName, false);
								}
								else
								{
									// Records that are neither cached nor DOWNLOADED are left
									// untouched.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (useSD && activity.isCachedFileOnDisk(cacheItem.fileName))
									{
										activity.audioCacheService.setItemFlag(fileName, true);
									}
									else
									{
										activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.NONE);
									}
								}
								needRedraw = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}
			// The raw AsyncTask type needs an Object result, so the flag is boxed and unboxed
			// again in onPostExecute.
			return new Boolean(needRedraw);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean updated = (Boolean) result;
			// Rows redraw only for an uncancelled run that changed something and while the list
			// view still exists.
			if (!isCancelled() && updated && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		// All controls share this listener, so the view id decides the action.
		if(view == null) return;

		int id = view.getId();
		if(id == R.id.play)
		{
			// The service is handed this playlist before the PLAY command, so it plays this list
			// at its current index, or at index 0 when there is no playlist.
			if(audioService != null)
			{
				// Activate the current playlist
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startIntent.putExtra("com.quaririo.kicauburungmasteran.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				startIntent.putExtra("com.quaririo.kicauburungmasteran.extra.PLAYER_TYPE", 0);
				startService(startIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if(id == R.id.pause)
		{
			if(audioService != null)
			{
				// Pause, stop, previous and next are sent as start commands that carry the
				// service's own action strings, so the service acts on them even when called from
				// outside.
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if(id == R.id.stop)
		{
			if(audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if(id == R.id.prev)
		{
			// While the service plays this list, the service moves to the previous track.
			// Otherwise only the local list's index moves and the rows redraw, and nothing starts
			// playing.
			if (isPlayingCurrentPlaylist())
			{
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else if (playlist != null)
			{
				// Marked as a manual advance, which distinguishes it from the service's automatic
				// advance at the end of a track.
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The toggle reads the saved mode rather than the playlist field, so it stays
			// consistent with the indicator and the options menu.
			Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getSavedRepeatMode();
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. For example,
			// two taps starting from OFF end on ALL_TRACKS.
			switch (repeatMode)
			{
				case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
				case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
				default:
					break;
			}
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored. These include RecyclerView.NO_POSITION, which is -1, for
		// a row that is no longer bound.
		if(position < 0) return;

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio277752_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray()
	{
		// The possible parent activities are read from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return andromoHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Each context menu item's id carries the track index and its group id carries the action.
		// That is why onCreateTrackContextMenu adds every entry with the row position as its id.
		int trackIndex = item.getItemId();
		// An id of -1 does not belong to a track row, so the base class handles it.
		if (trackIndex == -1)
		{
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId)
		{
			case 1:
				{
					if (ringtoneEnabled)
					{
						// Writing system settings is checked first. Only when that is allowed does
						// the storage permission step follow, and otherwise the user is sent to
						// the system settings screen, which returns through onActivityResult.
						if (canWriteSettings())
						{
							setRingtoneWithPermission(READ_WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_RINGTONE, trackIndex);
						}
						else
						{
							// Ask for the system settings permission first
							requestWriteSettingsPermission(READ_WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_RINGTONE, trackIndex);
						}
					}
					// The selection is consumed even when the feature is disabled, so the base
					// class never sees these groups.
					return true;
				}
			case 2:
				{
					if (notificationSoundEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(READ_WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_NOTIFICATION, trackIndex);
						}
						else
						{
							// Ask for the system settings permission first
							requestWriteSettingsPermission(READ_WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_NOTIFICATION, trackIndex);
						}
					}
					return true;
				}
			case 3:
				{
					if (alarmSoundEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(READ_WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_ALARM, trackIndex);
						}
						else
						{
							// Ask for the system settings permission first
							requestWriteSettingsPermission(READ_WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_ALARM, trackIndex);
						}
					}
					return true;
				}
			case 4:
				{
					if (shareEnabled)
					{
						Intent shareIntent = null;
						// The share text describes the long-pressed track, not the one playing. A
						// missing playlist or item shows a toast instead of starting the chooser.
						if (playlist != null)
						{
							AudioItem sharedItem = playlist.getItem(trackIndex);
							if (sharedItem != null)
							{
								String description = describeItem(sharedItem);
								if (description.length() == 0)
								{
			        				// Generate a default text from app name
			        				description = getString(R.string.listening_to, AppDefaults.getAppName(this, defaultColor));
			        			}
								shareIntent = new Intent(Intent.ACTION_SEND);
			        			shareIntent.setType("text/plain");
			        			shareIntent.putExtra(Intent.EXTRA_TEXT, description);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
						{
		        			startActivity(shareIntent);
						}
					}
					return true;
				}
			case 6:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							boolean remoteInfoNeeded = audioItem.type.isLiveStream();
							// Only the item is stored here. onPrepareDialog for the spinner starts
							// the matching loader when showDialog displays it.
							pendingTrackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					return true;
				}
			case 11:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						// Download-and-play applies only to cacheable items that are not live
						// streams, and anything else returns true without action.
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
						{
							// Make the intent that will play it once it's downloaded
							int playRequestCode = IdGenerator.next();
							Playlist itemPlaylist = this.playlist;
							String title = audioItem.title;
							Intent startIntent = new Intent("com.quaririo.kicauburungmasteran.audio.action.PLAY", null, this,
								AudioService.class);
							startIntent.putExtra("com.quaririo.kicauburungmasteran.extra.TRACK_INDEX", trackIndex);
							startIntent.putExtra("com.quaririo.kicauburungmasteran.extra.PLAYER_TYPE", 0);
							if (itemPlaylist != null)
							{
								startIntent.putExtra("com.quaririo.kicauburungmasteran.extra.PLAYLIST_ID", itemPlaylist.id);
							}
							startIntent.putExtra("com.quaririo.kicauburungmasteran.extra.PLAYLIST_MANAGER_PREFIX",
								Audio277752_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
							{
								startIntent.putExtra("com.quaririo.kicauburungmasteran.extra.TITLE", title);
							}
							// A pending LOAD request for the saved playlist file travels with the
							// play intent, so the service can have the list loaded when the
							// download finishes.
							Intent serviceIntent = Audio277752_PlaylistManager.createLoadIntent(this, "Audio277752_playlist.json");
							startIntent.putExtra("com.quaririo.kicauburungmasteran.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), serviceIntent, 0));
							// The PLAY command is wrapped as a PendingIntent, so the cache service
							// can start playback itself once the file has downloaded.
							PendingIntent play = PendingIntent.getService(this, playRequestCode, startIntent, 0);
							if (play == null)
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
							// Use the pending intent via the cache service
							if (audioCacheService != null)
							{
								audioCacheService.enqueueDownload(audioItem.uri, false, true, play);
							}
							else
							{
								Intent downloadIntent = new Intent("com.quaririo.kicauburungmasteran.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.quaririo.kicauburungmasteran.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.quaririo.kicauburungmasteran.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.quaririo.kicauburungmasteran.extra.AUTOPLAY_INTENT", play);
								startService(downloadIntent);
							}
							// break rather than return leads to the shared analytics calls and the
							// final return true.
							break;
						}
					}
					return true;
				}
			case 12:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
						{
							// A bound cache service downloads in the background. Otherwise a
							// DOWNLOAD start command without autoplay does the same work.
							if (audioCacheService != null)
							{
								// Download in background
								audioCacheService.downloadFile(audioItem.uri);
								return true;
							}
							// Start the download
							Intent serviceIntent = new Intent("com.quaririo.kicauburungmasteran.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.quaririo.kicauburungmasteran.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.quaririo.kicauburungmasteran.extra.AUTOPLAY", false);
							startService(serviceIntent);
							return true;
						}
					}
					return true;
				}
			case 13:
				{
					// Cancelling needs the bound cache service. Without it the selection is
					// consumed and nothing happens.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					return true;
				}
			case 14:
			case 15:
				// Both groups play the track and then fall through to the shared analytics calls
				// after the switch.
				playTrack(trackIndex);
				break;
			case 16:
				{
					// Pause if this is the current one
					if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.startPosition = 0;
						audioService.setRestorePosition(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					return true;
				}
			case 17:
				{
					// Stop if this is the current one
					if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.startPosition = 0;
						audioService.setRestorePosition(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					return true;
				}
			case 18:
				{
					// Skip to the beginning of the item
					if (audioService != null && playlist != null)
					{
						boolean cacheUpdated = false;
						// For the current track the player seeks to 0 and its stored cache
						// progress is reset. For any other track only the stored progress is
						// reset, which needs the cache service.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
						{
							audioService.startPosition = 0;
							audioService.setRestorePosition(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
							}
							cacheUpdated = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
							cacheUpdated = true;
						}
						// The rows are only redrawn if some progress was actually reset.
						if (cacheUpdated)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;
				}
			case 19:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							// A bound cache service deletes in the background. Otherwise a DELETE
							// start command carries the item URI.
							if (audioCacheService != null)
							{
								// Delete in background
								audioCacheService.deleteCached(audioItem.uri);
								return true;
							}
							// Start the delete operation
							Intent serviceIntent = new Intent("com.quaririo.kicauburungmasteran.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.quaririo.kicauburungmasteran.extra.FROM_URI", audioItem.uri);
							startService(serviceIntent);
							return true;
						}
					}
					return true;
				}
			default:
				return super.onContextItemSelected(item);
		}
		getEventName();
		getActivityTitleForAnalytics();
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the write-settings screen is handled here. Every result also goes to the base
		// class.
		switch(requestCode)
		{
			case REQUEST_WRITE_SETTINGS:
				{
					// The system screen returns no useful result code, so the permission is
					// checked again. If it is now granted, the stored ringtone request is retried,
					// and if not, it is dropped.
					if (canWriteSettings())
					{
						// Do it all again
						if (pendingRequestCode != -1 && pendingTrackIndex != -1)
						{
							setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
						}
					}
					else
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
					break;
				}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// With no playlist or an invalid position, the menu gets no header and no items.
		if (playlist == null)
		{
			return;
		}
		if (!playlist.isValidIndex(position))
		{
			return;
		}
		AudioItem audioItem = playlist.getItem(position);
		// The track info entry needs a real item, so a null item gets only the generic header.
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// No sense offering a ringtone on devices without a phone
		if (ringtoneEnabled && isPhone())
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundEnabled)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// localBroadcastManager must exist before onStart registers the receivers.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio277752_activity_title);

		// Always inflate the controls. Hide them if inflation fails
		ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
		if(controlsView != null)
		{
			// The controls layout is inflated into the stub, and setInflatedId with NO_ID keeps
			// the id declared in that layout. A failed inflation hides the stub.
			controlsView.setLayoutResource(R.layout.music_controls);
			controlsView.setInflatedId(View.NO_ID);
			if(controlsView.inflate() == null)
			{
				controlsView.setVisibility(View.GONE);
			}
		}

		// Set up controls
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton subview = (ImageButton) findViewById(R.id.prev);
		if(subview != null)
		{
			subview.setOnClickListener(this);
		}
		subview = (ImageButton) findViewById(R.id.next);
		if(subview != null)
		{
			subview.setOnClickListener(this);
		}
		subview = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(subview != null)
		{
			subview.setOnClickListener(this);
		}
		subview = (ImageButton) findViewById(R.id.indicator_repeat);
		if(subview != null)
		{
			subview.setOnClickListener(this);
		}

		// The layout must contain the recycler view, because it is used without a null check here
		// and in refreshList, playTrack and the receivers.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean trackInfoInvalidated = false;
		// A value of -1 means not yet set, and the accent color is only fetched once per instance.
		if (defaultColor == -1)
		{
			defaultColor = AppDefaults.getAccentColor(this);
		}
		// These keys must match the ones written in onSaveInstanceState.
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// Track info that was still being loaded
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A track info load that was still running when the state was saved marks the info as
			// invalidated, which affects the load below.
			if (pendingTrackInfoItem != null)
			{
				trackInfoInvalidated = true;
			}
			// Track info we have cached at this point
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			// A spinner that was running is restarted once the options menu exists, through
			// refreshAnimating.
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if(intent != null)
		{
			// -1 means no autoplay track. A value of 0 or more is played once the playlist and the
			// service are both ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// A new LOAD or expansion is only started when the manager is not already busy with one.
		// Otherwise the activity waits for that request's broadcast.
		if (!Audio277752_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio277752_track_types, R.array.Audio277752_track_files);
			if (playlistExpandable)
			{
				refreshAvailable = true;
				// The maximum age passed to the manager is 86,400,000 ms, that is 24 hours.
				long saveInterval = 86400000L;
				if (showingTrackInfo || trackInfoInvalidated)
				{
					// Don't reload the list while track info is involved
					saveInterval = 0;
				}
				loadPlaylist(saveInterval);
			}
			else
			{
				// A playlist that cannot expand is built synchronously from the four array
				// resources, so no manager round trip is needed.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio277752/playlist_762656_633959_277752";
				Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Audio277752_track_files,
					R.array.Audio277752_track_titles, R.array.Audio277752_track_descriptions,
					R.array.Audio277752_track_types);
				tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksExpander.shuffleMode = getSavedShuffleMode();
				tracksExpander.repeatMode = getSavedRepeatMode();
				tracksExpander.ownerClassName = getClass().getName();
				playlist = tracksExpander.build();
				// Set the adapter
				refreshList();
			}
		}
		else
		{
			// On a fresh start the flags are computed here. After a restore the saved flags from
			// above are kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = refreshAvailable = Playlist.isExpandable(this, R.array.Audio277752_track_types, R.array.Audio277752_track_files);
			}
			if (Audio277752_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Must be set to allow volume control buttons to be used
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));

		// Set the display rotation so we can tell if it has changed
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// An argument of -1 takes the active color from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// The activity's managed-dialog mechanism creates each dialog once per id. onPrepareDialog
		// then runs before every showing.
		switch(id)
		{
		// Information about the track
		case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept, because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialogInterface, int which)
						{
							// Clearing the flag on OK or cancel stops a later restore from
							// reopening the dialog.
							showingTrackInfo = false;
						}})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}})
					.create();
			}
			// Spinner/progress indicator for getting the track information
		case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialogInterface)
						{
							// Cancelling the spinner stops the loader and removes the dialog, so
							// the next showDialog builds a fresh one.
							if (trackInfoLoader != null)
							{
								trackInfoLoader.cancel(true);
								trackInfoLoader = null;
								pendingTrackInfoItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}});
				return dialog;
			}
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share action is forced into the action bar with a fixed icon. When sharing is
		// disabled the item is removed instead.
		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (refreshAvailable)
		{
			// The refresh item is kept for the spinner methods, and a spinner requested before the
			// menu existed starts now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
	 	AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// The blink timer keeps posting to the main thread until it is stopped.
		timeBlinker.stop();
		// A loader still running would call back into this activity, so it is cancelled and the
		// pending item dropped.
		if (trackInfoLoader != null)
		{
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handledMenu = true;
		switch (item.getItemId())
		{
			case R.id.share:
				{
        			String description = "";
        			// A prepared service shares its now-playing text, unless that text is the
        			// no-track placeholder, followed by the item URI if the item is shareable. For
        			// example, title "Song" with a shareable URI gives the listening_to text for
        			// Song followed by a space and the URI.
        			if (audioService != null && audioService.isPrepared())
					{
						String title = audioService.getNowPlayingText();
						if (title != null && title.length() > 0
						 && !title.equals(getString(R.string.no_track)))
						{
	        				description = getString(R.string.listening_to, title);
						}
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null && audioItem.isShareable())
						{
							if (description.length() > 0)
							{
								description += " ";
							}
							description += audioItem.uri;
						}
					}
					else if (playlist != null)
					{
						// Without a prepared service, the playlist's current item is described
						// instead, when one is set.
						if (playlist.getCurrentIndex() != -1)
						{
							description = describeItem(playlist.getCurrentItem());
						}
					}
					// Prepare text
					if (description.length() == 0)
					{
        				// Generate a default text from app name
        				description = getString(R.string.listening_to, AppDefaults.getAppName(this, defaultColor));
        			}
					// Create the intent
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
        			sendIntent.setType("text/plain");
        			sendIntent.putExtra(Intent.EXTRA_TEXT, description);
        			startActivity(sendIntent);
				}
				break;
			case R.id.refresh:
				{
					// Save in case we get bumped off
					savePlaylistState();
					// Do the expanding
					expandPlaylist();
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.shuffle_mode_off:
				// handledMenu is set to false, so the base class also receives these submenu
				// picks.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handledMenu = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handledMenu = false;
				break;
			case R.id.repeat_mode_off:
				// Repeat changes need a playlist, and without one the pick goes to the base class.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handledMenu = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handledMenu = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handledMenu = false;
				}
				break;
			case R.id.stop:
				{
					if(audioService != null)
					{
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			default:
				{
					handledMenu = false;
				}
		}
		if (!handledMenu)
		{
			// Plus default behavior
			return super.onOptionsItemSelected(item);
		}
		else
		{
			return true;
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the scroll position and the playlist state to preferences whenever the activity
		// leaves the foreground.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_GETTING_TRACK_INFO:
				{
					// The pending item is copied to a local, because the loader callbacks may
					// clear the field.
					final AudioItem trackCheck = pendingTrackInfoItem;
					if (trackCheck != null)
					{
						if (trackCheck.type.isLiveStream())
						{
							// Any live stream URL other than the last recorded one is checked with
							// the server. Only that recorded URL gets the basic info without a
							// check.
							boolean getNewTrackInfo = isNewBadHtml(trackCheck.uri);
							if (!getNewTrackInfo)
							{
								// No need to check the server again; show the basic track info
								showTrackInfo(trackCheck, StreamStats.empty());
							}
							else
							{
								// Set up a task to check the server for the needed info
								pendingTrackInfoItem = trackCheck;
								// The remote task reports back through the listener, which leads
								// to showTrackInfo and closes the spinner.
								RemoteInfoTask remoteInfoLoader = new RemoteInfoTask(
									new TrackInfoLoadListener(this, trackCheck));
								trackInfoLoader = remoteInfoLoader;
								remoteInfoLoader.execute(new String[]{trackCheck.uri});
							}
						}
						else
						{
							pendingTrackInfoItem = trackCheck;
							String fileName = trackCheck.uri;
							TrackInfoCallback callback = new TrackInfoShowCallback(this, trackCheck);
							if (trackCheck.isAsset())
							{
								AssetMetadataTask metadataLoader = new AssetMetadataTask(callback);
								trackInfoLoader = metadataLoader;
								try
								{
									String filePath;
									{
										// The asset path is the playlist folder plus a slash plus
										// the item URI. For example, folder "audio" and "a.mp3"
										// give "audio/a.mp3", and an empty or null folder gives
										// just "a.mp3".
										filePath = this.playlist != null ? this.playlist.folder : null;
										if (filePath != null && !"".equals(filePath))
										{
											filePath += "/";
										}
										else
										{
											filePath = "";
										}
										filePath += fileName;
									}
									// openFd throws an IOException subclass for a missing asset or
									// one stored compressed, which leads to the catch below.
									AssetFileDescriptor afd = getAssets().openFd(filePath);
									metadataLoader.execute(new AssetFileDescriptor[]{afd});
								}
								catch (IOException e)
								{
									// When the asset cannot be opened, the pending state is
									// cleared, and on a later loop pass, not inside
									// onPrepareDialog, the spinner gives way to the info that the
									// item itself holds.
									e.printStackTrace();
									trackInfoLoader = null;
									pendingTrackInfoItem = null;
									if (handler != null)
									{
										handler.post(new ShowBlankTrackInfo(this, trackCheck));
									}
								}
							}
							else
							{
								// Items that are not assets have their metadata read from the URI
								// by a remote task.
								RemoteMetadataTask remoteInfoLoader = new RemoteMetadataTask(callback);
								trackInfoLoader = remoteInfoLoader;
								remoteInfoLoader.execute(new String[]{fileName});
							}
						}
					}
					else
					{
						// With nothing pending, for instance after a restore that lost the item,
						// the spinner is dismissed once it has been shown, with a toast that no
						// info can be had.
						if (handler != null)
						{
							handler.post(new TrackInfoErrorToast(this));
						}
					}
					break;
				}
			case DIALOG_TRACK_INFO:
				// Fills the dialog from the trackInfo fields each time it is shown. Each section's
				// heading, underline and text are shown only when the value is non-empty and
				// hidden with GONE otherwise.
				if(showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if(titleText != null)
					{
						// A missing or empty title shows the placeholder string.
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistSeparator = trackInfoView.findViewById(R.id.artist_heading);
					View artistUnderline = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if(artistSeparator != null)
						{
							artistSeparator.setVisibility(View.VISIBLE);
						}
						if(artistUnderline != null)
						{
							artistUnderline.setVisibility(View.VISIBLE);
						}
						if(artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(artistSeparator != null)
						{
							artistSeparator.setVisibility(View.GONE);
						}
						if(artistUnderline != null)
						{
							artistUnderline.setVisibility(View.GONE);
						}
						if(artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}
					View albumSeparator = trackInfoView.findViewById(R.id.album_heading);
					View albumUnderline = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if(albumSeparator != null) albumSeparator.setVisibility(View.VISIBLE);
						if(albumUnderline != null) albumUnderline.setVisibility(View.VISIBLE);
						if(albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(albumSeparator != null)
						{
							albumSeparator.setVisibility(View.GONE);
						}
						if(albumUnderline != null)
						{
							albumUnderline.setVisibility(View.GONE);
						}
						if(albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}
					View yearSeparator = trackInfoView.findViewById(R.id.year_heading);
					View yearUnderline = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if(yearSeparator != null) yearSeparator.setVisibility(View.VISIBLE);
						if(yearUnderline != null) yearUnderline.setVisibility(View.VISIBLE);
						if(yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(yearSeparator != null)
						{
							yearSeparator.setVisibility(View.GONE);
						}
						if(yearUnderline != null)
						{
							yearUnderline.setVisibility(View.GONE);
						}
						if(yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}
					// Shoutcast info is separate
					View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if(shoutcastSeparator != null)
						{
							shoutcastSeparator.setVisibility(View.VISIBLE);
						}
						if(shoutcastUnderline != null)
						{
							shoutcastUnderline.setVisibility(View.VISIBLE);
						}
						if(shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(shoutcastSeparator != null)
						{
							shoutcastSeparator.setVisibility(View.GONE);
						}
						if(shoutcastUnderline != null)
						{
							shoutcastUnderline.setVisibility(View.GONE);
						}
						if(shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}
					// Description is separate
					View descriptionSeparator = trackInfoView.findViewById(R.id.description_heading);
					View descriptionUnderline = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if(descriptionSeparator != null)
						{
							descriptionSeparator.setVisibility(View.VISIBLE);
						}
						if(descriptionUnderline != null)
						{
							descriptionUnderline.setVisibility(View.VISIBLE);
						}
						if(descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if(scroller != null)
							{
								// The scroll is posted so it runs after layout. Before layout the
								// text has no height to scroll within.
								scroller.post(new Runnable()
									{
										@Override
										public final void run()
										{
											scroller.scrollTo(0, trackInfoScrollY);
										}
									});
							}
						}
					}
					else
					{
						if(descriptionSeparator != null)
						{
							descriptionSeparator.setVisibility(View.GONE);
						}
						if(descriptionUnderline != null)
						{
							descriptionUnderline.setVisibility(View.GONE);
						}
						if(descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
					break;
				}
			}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null)
			{
				// Each submenu checks the entry that matches the saved mode, assuming the menu
				// resource makes these items a checkable group.
				Playlist.ShuffleMode mode = getSavedShuffleMode();
				int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem menuItem = shuffleMenu.findItem(itemId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null)
			{
				Playlist.RepeatMode mode = getSavedRepeatMode();
				int itemId;
				// Any repeat mode without its own case checks the off entry.
				switch(mode)
				{
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case OFF:
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem itemToCheck = repeatMenu.findItem(itemId);
				if (itemToCheck != null)
				{
					itemToCheck.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case READ_WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_RINGTONE:
				{
					// grantResults is empty when the request was interrupted, so both the length
					// and the first result are checked.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				}
			case READ_WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_NOTIFICATION:
				{
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				}
			case READ_WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_ALARM:
				{
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					}
					break;
				}
			default:
				{
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
		}
		// The pending request is cleared whatever the outcome, and for unrelated request codes
		// too.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// On return from the background, the manager's last status decides what happens: a
		// finished expansion is run again, and a saved list is reloaded with the 24-hour maximum
		// age.
		if (playlistExpandable)
		{
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio277752_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Reload the saved playlist
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Flag that we are retaining the same instance
		retainingInstance = true;
		// retainingInstance stays true only until the next onPause.
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The item is only saved while a load is pending. On restore it marks the track info as
		// invalidated.
		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing. Otherwise the
		// last stored value is not written.
		if (showingTrackInfo && this.trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", refreshAvailable);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// statusText is restored into the title slot in onCreate.
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Get player type
		playerType = PodcastPreferences.getPlayerType(this);
		// Bind the audio player service to this activity
		if (!this.serviceBound && !this.serviceBindRequested)
		{
			// The flag is set before binding, so a second onStart or playTrack does not bind again
			// before the connection callback arrives.
			this.serviceBindRequested = true;
			Intent bindIntent = new Intent("com.quaririo.kicauburungmasteran.audio.action.START", null,
			 this, AudioService.class);
			bindIntent.putExtra("com.quaririo.kicauburungmasteran.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running.
			bindService(bindIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null. onStop unregisters
		// them and nulls the fields, so the pairs stay balanced.
		if(this.audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.quaririo.kicauburungmasteran.broadcast.STATE_CHANGED");
			filter.addAction("com.quaririo.kicauburungmasteran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.quaririo.kicauburungmasteran.broadcast.POSITION_CHANGED");
			filter.addAction("com.quaririo.kicauburungmasteran.broadcast.TRACK_CHANGED");
			filter.addAction("com.quaririo.kicauburungmasteran.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if(this.audioServiceReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if(this.setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.quaririo.kicauburungmasteran.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.quaririo.kicauburungmasteran.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if(this.setRingtoneReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		if(this.playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.quaririo.kicauburungmasteran.Audio277752.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.quaririo.kicauburungmasteran.Audio277752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.quaririo.kicauburungmasteran.Audio277752.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.quaririo.kicauburungmasteran.Audio277752.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.quaririo.kicauburungmasteran.Audio277752.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if(this.playlistManagerReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		// Bring the player UI into the correct state
		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable)
		{
			// The list is saved only when it is expandable and the manager is not already saving
			// or expanding.
			if (!Audio277752_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// serviceBindRequested is checked as well, so a bind still in progress is released too.
		if(serviceBound || serviceBindRequested)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if(audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Views are looked up again after restart
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int titleColor, int bodyColor)
	{
		// A title color of -1 leaves the controls' background unchanged.
		if (titleColor != -1)
		{
			toolbarColor = titleColor;
			// Change the music control background color
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		// The body color becomes the active color. -1 falls back to the toolbar theme inside
		// applyToolbarColors.
		applyToolbarColors(bodyColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private void setRingtoneWithPermission(int requestCode, int trackIndex)
	{
		// The request is stored first, because the permission result and the rationale dialog both
		// work from these fields.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// When the system says a rationale is due, the user confirms before the request is
				// made. Declining or cancelling clears the stored request.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch(which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio277752.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode
									);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Clear the pending request
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialogInterface)
						{
							// Clear the pending request
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode
				);
			}
		}
		else
		{
			// All is well; proceed
			switch (requestCode)
			{
				case READ_WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_RINGTONE:
					setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case READ_WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_NOTIFICATION:
					setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case READ_WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_ALARM:
					setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		// The request is stored so onActivityResult can retry it after the user returns from the
		// system screen.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch(which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							{
								// Let the user grant the permission in the system settings
								Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								settingsIntent.setData(Uri.parse("package:com.quaririo.kicauburungmasteran"));
								startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
								break;
							}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Clear the pending request
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialogInterface)
				{
					// Clear the pending request
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	private void loadPlaylist(long saveInterval)
	{
		// Asks the manager to load the saved playlist file if it is younger than saveInterval
		// milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent loadIntent = new Intent("com.quaririo.kicauburungmasteran.Audio277752.PlaylistManager.action.LOAD", null,
			Audio277752.this, Audio277752_PlaylistManager.class);
		loadIntent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME", "Audio277752_playlist.json");
		loadIntent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.MAX_AGE_MILLISECS", saveInterval);
		Audio277752.this.startService(loadIntent);
	}

	/**
	 * Clears the loading state and fills the info fields on the UI thread. A result equal to
	 * StreamStats.empty() gives title and description only.
	 */
	void showTrackInfo(AudioItem item, StreamStats info)
	{
		// The loading state is cleared right away, on whatever thread the loader callback uses.
		// The dialog work itself is posted to the handler's thread.
		trackInfoLoader = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			final StreamStats finalInfo = info;
			final AudioItem finalItem = item;
			handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						String status;
						// The empty result is recognised by identity, so only the
						// StreamStats.empty() instance counts as having no statistics.
						if (finalInfo != null && finalInfo != StreamStats.empty())
						{
							String newline = System.getProperty("line.separator");
							// A stream song title is put below the item title after a blank line.
							// For example, "Radio" and "Song" become "Radio", an empty line, then
							// "Song".
							trackInfoTitle = (finalInfo.getSongTitle().length() > 0
								? finalItem.title + newline + newline + finalInfo.getSongTitle()
								: finalItem.title);
							// A status of zero reads as offline and any other value as online,
							// followed by one line each for listener counts, peak, maximum and
							// bitrate.
							status = getString(finalInfo.status != 0
									? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ newline
								+ getString(R.string.metadata_current_listeners,
									Integer.valueOf(finalInfo.currentListeners), Integer.valueOf(finalInfo.uniqueListeners))
								+ newline
								+ getString(R.string.metadata_peak_listeners, Integer.valueOf(finalInfo.peakListeners))
								+ newline
								+ getString(R.string.metadata_max_listeners, Integer.valueOf(finalInfo.maxListeners))
								+ newline
								+ getString(R.string.metadata_bitrate, Integer.valueOf(finalInfo.bitrate));
						}
						else
						{
							// Display minimal info
							trackInfoTitle = finalItem.title;
							status = "";
						}
						trackInfoShoutcast = status;
						// Artist, album and year are blanked, so onPrepareDialog hides those
						// sections.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = finalItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
						isNewBadHtml(finalItem.uri);
					}
				});
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (icon != null)
		{
			// SHUFFLE only changes the tint. Any other mode falls into SEQUENTIAL, which resets
			// the drawable and uses the inactive tint.
			switch (mode)
			{
				case SHUFFLE:
					icon.setColorFilter(activeColor,
					        android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
				case SEQUENTIAL:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					icon.setColorFilter(inactiveColor,
					        android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		// If the playlist is active, update its settings too
		if (playlist != null)
		{
			// The local playlist is reshuffled each time shuffle is turned on.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist livePlaylist = (audioService != null
			? audioService.getPlaylist() : null);
		if (livePlaylist != null)
		{
			livePlaylist.shuffleMode = mode;
			// The service's playlist is shuffled on its own only when it holds different tracks
			// from the local one.
			if (mode == Playlist.ShuffleMode.SHUFFLE
				&& (playlist == null || !livePlaylist.hasSameTracks(playlist)))
			{
				livePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		// Save in settings
		SharedPreferences prefs = this.getPlayerPreferences();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				// The mode is stored by enum name and read back with valueOf in
				// getSavedShuffleMode, so renaming a constant would break stored values.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null)
		{
			// Active modes get the active tint. ONE_TRACK also switches to the repeat-one
			// drawable, and any other mode falls into OFF.
			switch (mode)
			{
				case ALL_TRACKS:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					icon.setColorFilter(activeColor,
					        android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					icon.setColorFilter(activeColor,
					        android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
				case OFF:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(inactiveColor,
					        android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		// If the playlist is active, update its settings too
		if (audioService != null)
		{
			// The service is told through its own setter, while the local playlist's field is set
			// directly.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		// Save in settings
		SharedPreferences prefs = this.getPlayerPreferences();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument. The
		// cancel listener covers back presses and touches outside the dialog.
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create().show();
	}

	private void setRingtoneOfType(int trackIndex, int ringtoneType)
	{
		// External storage must be mounted before anything else is checked.
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null)
		{
			// An out-of-range index yields no item and the could-not-get-item toast.
			AudioItem selectedItem = (playlist.isValidIndex(trackIndex)
				? playlist.getItem(trackIndex) : null);
			if (selectedItem != null)
			{
				if(selectedItem.type.isLiveStream())
				{
					Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				// Only devices with a phone can set a ringtone
				if (!isPhone()
					&& ringtoneType == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				// The actual file work happens in SetRingtoneService, which receives the item, the
				// playlist folder and the ringtone type.
				Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
				ringtoneIntent.putExtra("com.quaririo.kicauburungmasteran.SetRingtoneService.AUDIO_ITEM", selectedItem);
				ringtoneIntent.putExtra("com.quaririo.kicauburungmasteran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				ringtoneIntent.putExtra("com.quaririo.kicauburungmasteran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(ringtoneIntent);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
	}

	private void updatePlayButtons(boolean isPlaying)
	{
		// Only show the playing buttons if context is the current playlist
		boolean newIsPlaying = (isPlaying && isPlayingCurrentPlaylist());
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (newIsPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (newIsPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/** Whether the cached file with the given name exists on disk. */
	private boolean isCachedFileOnDisk(String fileName)
	{
		// False with no cache service or an empty name. Otherwise the cache service supplies the
		// full path that is checked.
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/** Hands the given playlist to the audio service, keeping the service's current track where possible. */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// The shared playlist setup runs before the playlists are compared.
				Playlist.ensureInitialized();
				// The check uses the playlist field, which the receiver has already set to
				// newPlaylist. A service playlist that neither matches nor is the same list
				// returns early, and the service keeps its own.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					// The service's current index is kept when it still points at the service's
					// current item. Otherwise the item is looked up in the new list, first as an
					// item and then by URI. For example, an item now at index 3 gives 3.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index that stays -1 or lies out of range leaves the new list's current
					// index unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state, so savePlaylistState
				// records it correctly.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// One Toast is reused, so quick repeated toggles replace its text instead of queuing
			// several toasts.
			if (toast == null)
			{
				 toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private String describeItem(AudioItem item)
	{
		// Prepare text
		String description = "";
		if (item != null)
		{
			String title = item.title;
			// Without a title, the URI is the whole text, and the shareable check is skipped.
			if (title == null || title.length() == 0)
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					description = item.uri;
				}
			}
			else
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				description = title;
				// The details in brackets join whichever of artist, album and year are present
				// with commas. For example, artist "A" and year "1999" give "Title (A, 1999)".
				if (hasArtist || hasAlbum || hasYear)
				{
					description += " (";
					if (hasArtist)
					{
						description += artist;
						if (hasAlbum)
						{
							description += ", " + album;
						}
						if (hasYear)
						{
							description += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						description += album;
						if (hasYear)
						{
							description += ", " + year;
						}
					}
					else if (hasYear)
					{
						description += year;
					}
					description += ")";
				}
				if (item.isShareable())
				{
					if (description.length() > 0)
					{
						description += " ";
					}
					description += item.uri;
				}
			}
		}
		// The result is always wrapped in the listening_to string, including when the inner text
		// is empty.
		description = getString(R.string.listening_to, description);
		return description;
	}

	private void playTrack(int position)
	{
		if (playlist != null)
		{
			// The index is set even when playback cannot start, so the list still marks the chosen
			// row.
			playlist.setCurrentIndex(position);
		}
		// The item comes from the adapter, so a position the adapter cannot resolve starts
		// nothing.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = (adapter != null
			? (AudioItem) adapter.getItem(position) : null);
		if (selectedItem != null && audioService != null)
		{
			// Activate the current playlist
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setRestorePosition(false);
			Intent startIntent = new Intent(audioService.getPlayAction(), null,
				Audio277752.this, audioService.getClass());
			startIntent.putExtra("com.quaririo.kicauburungmasteran.extra.TRACK_INDEX", position);
			startService(startIntent);
			// titleView is dropped here and looked up again on the next title update.
			titleView = null;
			// Service will have to be bound from here if this is the first call
			if (!serviceBound)
			{
				this.serviceBindRequested = true;
				bindService(startIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
    }

	private void applyToolbarColors(int foregroundColor)
	{
		// A color of -1 means the active color comes from the toolbar theme's title color. If
		// the theme has no toolbar style, the previous active color is kept.
		if (foregroundColor == -1)
		{
			int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0)
			{
				foregroundColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
				activeColor = foregroundColor;
			}
		}
		else
		{
			activeColor = foregroundColor;
		}
		// The inactive color starts equal to the active one and is only derived from it when the
		// activity theme names a toolbar theme.
		inactiveColor = activeColor;
		int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), activeColor);
		}
		// Transport icons, title and times take the active color. Shuffle and repeat start
		// inactive until their update methods retint them.
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null)
		{
			playImage.setColorFilter(activeColor,
			        android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(activeColor,
			        android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null)
		{
			titleText.setTextColor(activeColor);
		}
		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null)
		{
			timeText.setTextColor(activeColor);
		}
		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null)
		{
			prevImage.setColorFilter(activeColor,
			        android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null)
		{
			nextImage.setColorFilter(activeColor,
			        android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null)
		{
			shuffleImage.setColorFilter(inactiveColor,
			        android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null)
		{
			repeatImage.setColorFilter(inactiveColor,
			        android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null)
		{
			totalTimeText.setTextColor(activeColor);
		}
	}

	private void setTrackTitle(String trackTitle)
	{
		// Save for later use
		statusText = trackTitle;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(trackTitle);
		}
	}

	private static String getEventName()
	{
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		int typeNameResId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeNameResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeNameResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeNameResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		// Returns the localized name used in the unable-to-set toasts.
		return getString(typeNameResId);
	}

	private void setCurrentTime(String timeAsText)
	{
		// The view is looked up lazily. The timer and stopTimeBlink depend on it having been found
		// here first.
		if(currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null)
		{
			currentTimeView.setText(timeAsText);
		}
	}

	private void setTotalTime(String timeAsText)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if(totalTimeView != null)
		{
			totalTimeView.setText(timeAsText);
		}
	}

	private void refreshList()
	{
		// Nothing happens before onCreate has set up the recycler view.
		if(recyclerView == null)
		{
			return;
		}
		// The first call creates the adapter with this activity as its click and menu listener.
		// Later calls only swap in the current playlist.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
		        playlist, R.layout.audio_list_row_audio277752));
		}
		else
		{
			// Update the list
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		// Restore the scroll position
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if(prefs != null)
		{
			// The saved first visible row is restored, defaulting to the top.
			int listIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Determine if we should autoplay.
		if (playlist != null && audioService != null)
		{
			// An autoplay track plays when the service is stopped, or paused on some other
			// playlist. If the service is already on this list, playing or paused, it is left
			// alone. Either way the request is used up.
			if (autoPlayTrack >= 0)
			{
				boolean controllingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused() && !controllingCurrentPlaylist))
				{
					playTrack(autoPlayTrack);
				}
				// If it's already current and playing, or current but paused, just leave it alone.
				autoPlayTrack = -1;
			}
			else
			{
				// With no pending autoplay the method returns here. autoPlayPending is already
				// false in that case.
				if (!autoPlayPending)
				{
					return;
				}
				boolean controllingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused() && !controllingCurrentPlaylist))
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getPlayerPreferences()
	{
		// A fixed private file name, read and written by both mode setters and both mode getters.
		return this.getSharedPreferences("com.quaririo.kicauburungmasteran.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences prefs = this.getPlayerPreferences();
		Playlist.RepeatMode mode = null;
		if(prefs != null)
		{
			// Repeat mode defaults to OFF
			String repeatString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(repeatString);
		}
		if (mode == null)
		{
			// The fallback order is the local playlist, then the service, then OFF.
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences prefs = this.getPlayerPreferences();
		Playlist.ShuffleMode mode = null;
		if(prefs != null)
		{
			// Playlist mode defaults to SEQUENTIAL
			String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeString);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void savePlaylistState()
	{
		if(layoutManager == null)
		{
			return;
		}
		// The first fully visible row is stored. -1 (NO_POSITION), for example with an empty list,
		// becomes 0.
		int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisibleItem == RecyclerView.NO_POSITION)
		{
			firstVisibleItem = 0;
		}
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putInt("listIndex", firstVisibleItem);
				if (playlist != null)
				{
					// The player state is saved by enum name along with the current index, which
					// can be -1 when no track is selected.
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.quaririo.kicauburungmasteran.Audio277752.PlaylistManager.action.SAVE", null,
			Audio277752.this, Audio277752_PlaylistManager.class);
		saveIntent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME", "Audio277752_playlist.json");
		// The static holder is set before the service starts, so the manager saves this instance.
		Audio277752_PlaylistManager.setCurrentPlaylist(playlist);
		Audio277752.this.startService(saveIntent);
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True only when the service is bound and holds this activity's playlist. Most of the UI
		// updates are gated on this check.
		return (audioService != null && playlist != null
			&& playlist.isSameAs(audioService.getPlaylist()));
	}

	private boolean canWriteSettings()
	{
		// From API 23 on, modifying system settings needs the user's grant. Below that there is no
		// runtime check, so true is returned.
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	private void stopTimeBlink()
	{
		// Without a known time view the timer is not stopped. When it is stopped, the label is
		// made visible, so it cannot stay hidden halfway through a blink.
		if (timeBlinker != null && currentTimeView != null)
		{
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isPhone()
	{
		TelephonyManager telephony = (TelephonyManager) getSystemService(
			Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as a phone. Only an explicit PHONE_TYPE_NONE rules it
		// out.
		return (telephony == null
			|| telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private boolean isNewBadHtml(String url)
	{
		boolean returnValue = false;
		// A URL other than the last bad one always needs a check
		if(url != null && !url.equals(lastBadHtml))
		{
			returnValue = true;
		}
		return returnValue;
	}

	private void startRefreshAnimation()
	{
		// The spinner is shown by expanding the refresh item's action view. Without the item yet,
		// the request waits in refreshAnimating until onCreateOptionsMenu runs.
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		}
		else
		{
			// Start the animation once the menu item exists
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if(refreshMenuItem != null)
		{
			// The flag is cleared even when there is no item, which cancels any start still
			// waiting for the menu.
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.quaririo.kicauburungmasteran.Audio277752.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio277752_PlaylistManager.class);
		// An empty playlist carrying the id, modes and owner is placed in the manager's holder
		// first. The manager fills it from the four array resources named in the extras.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio277752/playlist_762656_633959_277752";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.ownerClassName = getClass().getName();
		// Reset static holder on the PlaylistManager
		Audio277752_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio277752_track_files);
		expandIntent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio277752_track_titles);
		expandIntent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio277752_track_descriptions);
		expandIntent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio277752_track_types);
		expandIntent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME", "Audio277752_playlist.json");
		// The manager saves the result to the playlist file itself and then broadcasts
		// PLAYLIST_EXPANDED.
		expandIntent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/** Sets up the UI to represent the current playback state. */
	private void updatePlaybackUi()
	{
		// The seek bar is looked up again on every call, because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				// Until the service is prepared there is no duration, so only the progress is
				// reset.
				if (audioService.isPrepared())
				{
					// The maximum and the progress are both in milliseconds. For example, a 180000
					// ms track at 90000 ms shows the thumb halfway along.
					seekBar.setMax(audioService.getDuration());
					// The service's text replaces the title only when nothing meaningful is
					// showing, so an error message set by a broadcast survives the refresh.
					if (titleView == null || statusText == null
						|| statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPositionInMsecs = audioService.getCurrentPosition();
					String currentPosition;
					if (currentPositionInMsecs != -1)
					{
						seekBar.setProgress(currentPositionInMsecs);
						currentPosition = TimeFormatter.format(currentPositionInMsecs);
					}
					else
					{
						seekBar.setProgress(0);
						currentPosition = "0:00";
					}
					setCurrentTime(currentPosition);
					int totalTime = audioService.getDuration();
					setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
					if (audioService.isPlaying())
					{
						// Starts the once-a-second updater, which stops by itself once playback
						// stops.
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				}
				else
				{
					// No track has loaded yet
					seekBar.setProgress(0);
				}
				// A new listener is installed on every call. User drags seek the service only
				// while it plays this list, but the time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public final void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser)
						{
							if (fromUser && audioService != null)
							{
								if (isPlayingCurrentPlaylist())
								{
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}

						@Override
					    public final void onStartTrackingTouch(SeekBar seekBar) { }

						@Override
					    public final void onStopTrackingTouch(SeekBar seekBar) { }
					});
				updatePlayButtons(audioService.isPlaying());
			}
			else
			{
				// When the service is not on this list, the controls reset to idle and show the
				// no-track placeholder, and the rows redraw to clear their playback indicators.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				// Reset times
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
