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
 * Manages the various tasks associated with standard playlists (for example, load, save, 
 * expand, etc.).
 * <p>
 * As an instance of <code>Audio277712_PlaylistManager</code> runs, its {@link Audio277712_PlaylistManager#status}
 * changes several times and is saved locally so it can be easily made available to any 
 * Activity that wants to know the Audio277712_PlaylistManager's current status. As its status changes, 
 * Broadcast Intents are sent out.   
 */
public class Audio277712_PlaylistManager extends IntentService {

	/**
	 * Actions handled on the worker thread. CANCEL is also caught in onStartCommand, because
	 * IntentService handles queued intents one at a time, so a queued cancel would only arrive
	 * after the current work.
	 */
	private static final String ACTION_LOAD = "com.quaririo.kicauburungmasteran.Audio277712.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.quaririo.kicauburungmasteran.Audio277712.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.quaririo.kicauburungmasteran.Audio277712.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.quaririo.kicauburungmasteran.Audio277712.PlaylistManager.action.CANCEL";

	/**
	 * All broadcasts go through LocalBroadcastManager, so only receivers in this process get them,
	 * and each carries CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.quaririo.kicauburungmasteran.Audio277712.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.quaririo.kicauburungmasteran.Audio277712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.quaririo.kicauburungmasteran.Audio277712.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.quaririo.kicauburungmasteran.Audio277712.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.quaririo.kicauburungmasteran.Audio277712.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a different prefix from the actions (no Audio277712 segment), so senders and
	 * receivers must use these constants rather than getActionPrefix.
	 */
	private static final String EXTRA_FILENAME = "com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.quaririo.kicauburungmasteran.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.quaririo.kicauburungmasteran.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.quaririo.kicauburungmasteran.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.quaririo.kicauburungmasteran.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quaririo.kicauburungmasteran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.quaririo.kicauburungmasteran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quaririo.kicauburungmasteran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Name of the SharedPreferences that hold this class's status. */
	private static final String PREFS_NAME = "com.quaririo.kicauburungmasteran.Audio277712.PlaylistManager";

	/** Prefix shared by the actions and broadcasts of this class. */
	public static String getActionPrefix() { return "com.quaririo.kicauburungmasteran.Audio277712.PlaylistManager."; }
	
	/** 
	 * Used for Activities that need to access the currently loaded Playlist without having
	 * to re-load it from local storage.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Static, so it is shared with Activities in the same process and outlives a single service
	 * instance. It is null until a load or expand succeeds or a caller sets it.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist value) { currentPlaylist = value; }
	
	/** Hold onto a {@link Playlist.PlaylistExpander} so it can be checked and cancelled if necessary. */
	private volatile Playlist.PlaylistExpander expander;
	
	/** Hold onto a {@link Playlist.PlaylistLoader} so it can be checked and cancelled if necessary. */
	private volatile Playlist.PlaylistLoader loader;
	
	/** Current status of the <code>Audio277712_PlaylistManager</code>. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Set to true by calling {@link #onStartCommand(Intent, int, int)} with
	 * an Intent whose action is {@link #ACTION_CANCEL}. When this is set to true, 
	 * {@link #expander} and {@link #loader} are also cancelled, if non-null. */
	private volatile boolean cancelled;

	/** Used to send local broadcasts */
	private LocalBroadcastManager broadcastManager;

	/**
	 * <code>IntentService</code> sub-classes must have a constructor with no arguments and
	 * call <code>super()</code> with a unique name for the worker thread
	 */
	public Audio277712_PlaylistManager() {
		super("Audio277712_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every broadcast path uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel unfinished work, except a loader that is saving
		if(status != PlaylistStatus.SAVING && null != loader && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// The expander is cancelled whatever the status, unlike the loader above.
		if(null != expander && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is passed to super unchanged.
		if(null != intent) {
			// Check for cancellation request
			if(ACTION_CANCEL.equals(intent.getAction())) {
				// This runs on the main thread while onHandleIntent may be busy on the worker
				// thread. The volatile fields make the change visible there. The cancel intent is
				// still queued and does nothing when handled.
				cancelled = true;
				if(null != loader)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(null != expander)
					expander.cancel();
				// Stop the service when cancelled
				stopSelf();
			}
		}
		// Super must still be called so IntentService queues the intent and tracks startId.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(null == intent) return;
		final String action = intent.getAction();
		if(ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			Playlist loadedPlaylist;
			// Defaults to a max age of one day
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A value of 0 or less turns off the age check (see createLoadIntent).
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			// The check runs before any loader is created. The ERROR broadcast carries the
			// filename only when it is non-null.
			if(null == filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			loadedPlaylist = loadPlaylist(filename, maxAge);
			// A cancel flag, a cancelled loader, or a cancelled expander left from an earlier
			// intent all give CANCELLED_LOADING, even when a playlist was loaded.
			if(!cancelled && (null == loader || !loader.isCancelled()) && (null == expander || !expander.isCancelled())) {
				if(null == loadedPlaylist) {
					// Not loaded, send a PLAYLIST_NOT_LOADED broadcast with the status
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// This is the status loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING, or
					// still LOADING when the loader was cancelled or failed.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				} else {
					// Loaded Playlist, broadcast it
					if(null != loadedPlaylist) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sending, so receivers can read it via getCurrentPlaylist.
                        currentPlaylist = loadedPlaylist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		} else if(ACTION_EXPAND.equals(action)) {
			Playlist playlistToExpand;
			final String initialPlaylistId;
			setStatus(PlaylistStatus.EXPANDING);
			// The playlist comes from the last successful load or expand, never from the intent.
			playlistToExpand = currentPlaylist;		
			if(null == playlistToExpand) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Kept so that the error broadcasts name the playlist that was asked for.
			initialPlaylistId = playlistToExpand.id;
			// Get all the Extras
			Playlist expandedPlaylist = null;
			// All four ids default to 0. Resources.getStringArray throws
			// Resources.NotFoundException for an id that does not exist, so callers must supply
			// every one.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
			// Only an empty name turns saving off. A null name with the flag set reaches
			// savePlaylist, which reports ERROR_SAVING.
			final boolean saveWhenExpanded = ("".equals(filenameToSave) ? false :  
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			// Expand the Playlist
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			} else if(null != playlistToExpand) {
				// Get Resources to get arrays of data for PlaylistItems
				Resources resources = getResources();
				if(null != resources) {
					// Expand the playlist
					expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
					if(null != expander) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.description=playlistToExpand.description;
						expander.artwork=playlistToExpand.artwork;
						expander.genre=playlistToExpand.genre;
						expander.sortOrder=playlistToExpand.sortOrder;
						// After expanding, get the expanded Playlist which contains the expanded PlaylistItems 
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			} 
			// Checked first, so a cancel during expand wins over a playlist that was produced.
			if(null != expander && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, initialPlaylistId);
			} else if(null != expandedPlaylist) {
				setStatus(PlaylistStatus.EXPANDED);
				// Tell the AudioService that its Playlist has been expanded
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if(null != expandedPlaylist) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
				}
				// The save runs on the same worker thread after the EXPANDED broadcast, so the
				// status then moves on to SAVING.
				if(saveWhenExpanded)
					savePlaylist(expandedPlaylist, filenameToSave);
			} else {	
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, initialPlaylistId);
			}
		} else if(ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// The playlist that is current when this intent is handled is saved, not the one
			// current when it was queued.
			final Playlist playlistToSave = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlistToSave, filename);
		} else if(ACTION_CANCEL.equals(action)) {
		} 
	}

	/** Called whenever any code needs to save a Playlist. */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if(null == playlist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so onDestroy can see that a save is in progress and leave it
			// running.
			loader = new Playlist.PlaylistLoader(playlist);
			if(null == loader)
				return;
			try {
				// Only IOException is caught. If anything else is thrown, the status stays SAVING.
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/************************************************************************************
	 * Load the given filename and create a Playlist from it.
	 * <p>
	 * 
	 * @param filename
	 *            filename containing serialized Playlist
	 * @param maxPlaylistAgeMillisecs
	 *            maximum age of the file; 0 or less accepts any age
	 * @return null if the file is missing, stale, could not be read or loading was
	 *         cancelled or failed. Otherwise, return a Playlist created from the file.
	 */
	private Playlist loadPlaylist(final String filename, final long maxPlaylistAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		if(null == loader)
			return null;
		Playlist playlist = null;
		try {
			// The time is taken before reading, so a slow read does not count toward the file's
			// age.
			final long now=System.currentTimeMillis();
			loader.load(this, filename);
			if(loader.isCancelled() || loader.isFailed())
				return playlist;
			// Example: with a max age of 86400000 and a file modified 90000000 ms before now, the
			// age of 90000000 exceeds the limit, giving STALE.
			final long age=now-loader.timestamp;
			// A positive maximum age rejects files that are too old or modified in the future
			if(maxPlaylistAgeMillisecs > 0 &&
				(age<0 || age > maxPlaylistAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			} else {
				playlist = loader.createPlaylist(this);
			}
			// The status is also FRESH when the age check is off, whatever the file's age.
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/** Set the current status of this object. */
	private void setStatus(PlaylistStatus status) {
		// The field is updated first so broadcastError reports this status. Other code reads the
		// copy stored in SharedPreferences.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	/** Call if an error occurs */ 
	private void broadcastError(final String filename, final String existingPlaylistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(null != filename)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if(null != existingPlaylistId)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, existingPlaylistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	/** Returns true if the Audio277712_PlaylistManager is currently expanding a Playlist */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the stored status, which remains after the service is destroyed. It can stay
		// EXPANDING if the process ends mid-expand.
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/** Returns true if the Audio277712_PlaylistManager is currently loading or expanding a Playlist */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/** Returns true if the Audio277712_PlaylistManager is currently saving or expanding a Playlist */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/** Get the status of the PlaylistManager, which is saved to SharedPreferences after each status change */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != prefs) {
			if (prefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored name no longer matches a
				// PlaylistStatus constant.
				stat = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return stat;
	}

	/**
	 * Creates an <code>Intent</code> that can be passed to the Audio277712_PlaylistManager
	 * so a Playlist can be loaded, whatever the age of its file. A <code>PLAYLIST_LOADED</code>
	 * broadcast is sent if the Playlist was loaded, a <code>PLAYLIST_NOT_LOADED</code> or
	 * <code>ERROR</code> broadcast otherwise. Check the action of the broadcast Intent to 
	 * see if a Playlist was loaded, or the <code>STATUS</code> extra to see if there
	 * was an error.  
	 * 
	 * @param context
	 *            context that can be used to create the <code>Intent</code> instance
	 * @param filename
	 *            filename of the Playlist
	 * @return Intent intent that contains extras necessary
	 *         to load a Playlist.
	 *         
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent loadPlaylistIntent = new Intent(Audio277712_PlaylistManager.ACTION_LOAD, null, context,
			Audio277712_PlaylistManager.class);
		// Zero disables the age check in loadPlaylist, so any file age is accepted.
		final long ignoreFileLastModifiedAgeMillisecs = 0;
		loadPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
		loadPlaylistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, ignoreFileLastModifiedAgeMillisecs);
		return loadPlaylistIntent;
	}

}
