package com.quaririo.kicauburungmasteran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, saves, expands(/unwraps) playlists.
 * Once the playlist has been loaded or expanded it broadcasts
 * a message with information about that action.
 *
 */
public class Audio277694_PlaylistManager extends IntentService {

	// Prefix of the actions this service responds to and of the broadcasts it sends.
	private static final String ACTION_PREFIX = "com.quaririo.kicauburungmasteran.Audio277694.PlaylistManager.";
	// Prefix of the intent extras.
	private static final String EXTRA_PREFIX = "com.quaririo.kicauburungmasteran.PlaylistManager.";

	// Load a playlist file. If the maxAge millisecs extra is > 0, a playlist
	// older than that is treated as stale and not returned.
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	// Expand the current playlist using string array resources.
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	// Save the current playlist to a file
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	// Cancel loading/expanding action
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// SharedPreferences file key
	static final String PREFS_FILE = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

	// Extras
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	// string array resource with the files of the playlist entries
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	// string array resource with the titles of the playlist entries
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	// Default maximum age of a playlist in milliseconds.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	/**
	 * Mirrors the STATUS value in shared preferences; broadcasts report this copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	private volatile boolean cancelled;

	/**
	 * Static so it outlives the service instance, which stops after each batch of intents.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Loads the specified playlist file.
	 *
	 * @param filename The name of the playlist file to be loaded.
	 * @param maxAgeMillisecs The maximum number of milliseconds
	 *                        that the playlist can be old for.
	 *                        If 0 or less the age is not checked.
	 * @return Either a loaded Playlist or null if the playlist wasn't loaded
	 *         or is too old.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Read before the load, so the time the load takes does not count toward the age.
				long loadStartMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled()) {
					return playlist;
				}
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				long age = loadStartMillisecs - loader.timestamp;
				// A negative age, meaning a timestamp in the future, is also treated as stale when
				// a max age is set.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Return the current status
	 * @param contextWrapper Context wrapper.
	 * @return The PlaylistStatus current status.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws on a stored name that is not a PlaylistStatus constant.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * Return the prefix of the actions and broadcasts of this service.
	 * @return The action prefix.
	 */
	public static String getActionPrefix() {

		return ACTION_PREFIX;
	}

	/**
	 * Current playlist setter.
	 * @param playlist The plylist to set as the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns a LOAD-action Intent.
	 * @param context Context.
	 * @param fileName The name of the playlist file.
	 * @return LOAD-action Intent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio277694_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// 0 turns off the age check, while a missing extra would default to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Save the current playlist.
	 *
	 * @param playlist The playlist to be saved.
	 * @param playlistFileName The name of the file to save the playlist to disk as.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {

		// A null or empty file name or a null playlist falls through to ERROR_SAVING.
		if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader still held from an earlier load.
			loader = new Playlist.PlaylistLoader(playlist); // use the loader to save after load/expand
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, playlistFileName);
				setStatus(PlaylistStatus.SAVED);
				// broadcast that the playlist has been successfully saved
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, playlistFileName);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached both on invalid arguments and after an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);
	}

	/**
	 * Set the current playlist status to the specified status
	 * @param theStatus The status to update the current playlist status to.
	 */
	private void setStatus(PlaylistStatus theStatus) {

		// store the status in shared prefs for other operations to query it
		this.status = theStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString("STATUS", theStatus.name());
				// commit() writes synchronously, so readers in other components see the new status
				// right away.
				prefsEdit.commit();
			}
		}
	}

	/**
	 * Method for sending an error broadcast with the current status
	 * so that the intent consumer can check on what's going on
	 * and present an appropriate dialog.
	 *
	 * @param playlistFileName For LOAD action.
	 * @param playlistId For EXPAND action.
	 */
	private void broadcastError(String playlistFileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status as it stands at send time, so setStatus must run first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFileName != null) intent.putExtra(EXTRA_FILENAME, playlistFileName);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Gets the current playlist.
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns true if playlist manager is expanding.
	 * @param contextWrapper Context wrapper.
	 * @return true if playlist manager is expanding.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if playlist manager is loading or expanding.
	 * @param contextWrapper Context wrapper.
	 * @return true if playlist manager is loading or expanding.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if playlist manager is saving or expanding.
	 * @param contextWrapper Context wrapper.
	 * @return true if playlist manager is saving or expanding.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as saving, since an expand may end in a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio277694_PlaylistManager() {
		super("Audio277694_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// playlist events are sent as local broadcasts
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone; only a pending or running load is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				// Load the playlist from local storage
				setStatus(PlaylistStatus.LOADING);
				String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means one day, but createLoadIntent always passes 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (playlistFileName == null || ("".equals(playlistFileName))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				} else {
					Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillisecs);

					// cancelled is set by onStartCommand on the main thread while this runs on the
					// worker thread, hence volatile.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
						return;
					}

					if (playlist != null) {
						// broadcast that a valid playlist has been loaded
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before broadcasting so receivers reading getCurrentPlaylist see the
						// new one.
						setCurrentPlaylist(playlist);
						// always broadcast the playlist filename
						loadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					} else {
						// broadcast that there is no valid playlist
						// (either playlist doesn't exist, is too old or wasn't loaded successfully)
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(Audio277694_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {

				// Expand the current playlist from the string array resources passed as extras
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				Playlist expanded = null;
				String playlistId = null;
				int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
				String playlistFileName = null;

				// Expand the playlist.
				if (playlist != null) {

					playlistId = playlist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name still passes this check; savePlaylist then rejects it.
					boolean saveAfterExpanding = (!("".equals(playlistFileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								// A missing extra leaves id 0, which getStringArray rejects with
								// an exception.
								String[] playlistFiles = res.getStringArray(filesResId);
								String[] playlistTitles = res.getStringArray(titlesResId);
								String[] playlistDescriptions = res.getStringArray(descriptionsResId);
								String[] playlistTrackTypes = res.getStringArray(trackTypesResId);
								// copy playlist metadata
								expander.description = playlist.description;
								expander.source = playlist.source;
								expander.category = playlist.category;
								expander.format = playlist.format;
								// Expand the playlist
								expanded = expander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expanded != null) {
						// Expanding a playlist produces a new copy of the playlist
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							// broadcast that a valid expanded playlist has been loaded
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded copy replaces the source as the current playlist before
							// the broadcast.
							setCurrentPlaylist(expanded);
							// always broadcast the playlist ID
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						if (saveAfterExpanding) {
							// A failed save sends its own error broadcast after the expanded
							// broadcast.
							savePlaylist(expanded, playlistFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {

				// Save the playlist to local storage
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, playlistFileName);

			} else if (ACTION_CANCEL.equals(action)) {

				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here on the main thread because onHandleIntent runs intents one after
		// another, so a queued cancel would wait until the current work finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Stays true for the rest of this instance's life, so any load still queued also
			// reports cancelled.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}


}
