/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * with the intent's action choosing the operation. Results go out as local broadcasts (loaded, not
 * loaded, expanded, saved, error) carrying the filename, playlist ID or status name. A successful
 * load or expansion also replaces the static current playlist and notifies AudioService. Each step
 * records a PlaylistStatus both in a field and in private shared preferences, so the static status
 * helpers can report progress from any context. A cancel intent is handled in onStartCommand on
 * the main thread, which sets a flag and cancels the running loader or expander; the worker checks
 * these after each operation.
 */
package com.quaririo.kicauburungmasteran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio277734_PlaylistManager extends IntentService {

    /**
     * Actions dispatched by onHandleIntent; of these, only ACTION_LOAD has an intent builder in
     * this class.
     */
    private static final String ACTION_LOAD = "com.quaririo.kicauburungmasteran.Audio277734.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.quaririo.kicauburungmasteran.Audio277734.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.quaririo.kicauburungmasteran.Audio277734.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.quaririo.kicauburungmasteran.Audio277734.PlaylistManager.action.CANCEL";

    /**
     * Broadcasts sent through LocalBroadcastManager, so only receivers inside this app process get
     * them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.quaririo.kicauburungmasteran.Audio277734.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.quaririo.kicauburungmasteran.Audio277734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.quaririo.kicauburungmasteran.Audio277734.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.quaririo.kicauburungmasteran.Audio277734.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.quaririo.kicauburungmasteran.Audio277734.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so getPrefix does not cover
     * them.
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

    /**
     * Private preferences file holding the last status name under PREF_STATUS; setStatus writes it
     * and getStatus reads it.
     */
    private static final String PREFS_NAME = "com.quaririo.kicauburungmasteran.Audio277734.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
    /**
     * Volatile because the worker thread writes it, while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader and expander are volatile because onStartCommand and onDestroy cancel them from the
     * main thread while the worker may still be using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static, so it outlives a single service instance; it is set by successful loads and
     * expansions and by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    
    public Audio277734_PlaylistManager() {
        // The name passed to IntentService labels the worker thread that runs onHandleIntent.
        super("Audio277734_PlaylistManager");
    }
    
    /**
     * Create an Intent that asks this service to load the playlist
     * stored in the given file, whatever its age.
     * @param context the context to use
     * @param playlistFilename the file to read from
     * @return the intent
     */ 
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio277734_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A zero age disables the freshness check in loadPlaylist, because any maxAgeMillisecs of
        // zero or less accepts the file whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Get the prefix of the action and broadcast names used by this service.
     * @return the prefix
     */
    public static String getPrefix() {
        // Matches the leading part of every action and broadcast constant, so a caller can
        // recognise this service's broadcasts by prefix.
        return "com.quaririo.kicauburungmasteran.Audio277734.PlaylistManager.";
    }
    
    /**
     * Load the playlist stored in the named file.
     * @param filename the file to read from
     * @param maxAgeMillisecs the maximum age in milliseconds, or 0 for no limit
     * @return the playlist, or null if it could not be loaded or is too old
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before loading, so a slow read does not add to the computed
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()
                    && !loader.isFailed()) {
                    // Worked example: a file stamped two hours ago with a one-day limit gives an
                    // age of 7,200,000 ms, which is within the limit, so the playlist is FRESH. A
                    // timestamp in the future gives a negative age and is treated as STALE.
                    long ageMillisecs = (now - loader.timestamp);
                    if ((maxAgeMillisecs <= 0L)
                        || ((ageMillisecs >= 0L)
                            && (ageMillisecs <= maxAgeMillisecs))) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh playlists; a stale file leaves the
                        // result null.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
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
     * Set the playlist held by this service.
     * @param playlist the playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Get the playlist held by this service.
     * @return the playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Save the given playlist to the internal storage of this service
     * under the given filename.
     * @param playlist the playlist to save
     * @param filename the file to write to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty name skips writing and falls through to ERROR_SAVING
        // and an error broadcast.
        if ((playlist != null)
            && (filename != null)
            && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is built around the playlist to serialise it, and it is stored in the
            // field, so onDestroy treats it as the active job. While the status is SAVING,
            // onDestroy leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The key is the same string as EXTRA_FILENAME, so receivers read the saved
                // filename under that constant.
                intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                // Returning here is what keeps a successful save from also reaching the error path
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Set the status of this service.
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads status.name() for its STATUS extra,
        // so every caller sets the status before broadcasting an error.
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so the stored status is in place before the worker
                // goes on to its next step.
                prefsEditor.commit();
            }
        }
    }
    
    /**
     * Get the status of this service.
     * @param context the context to use
     * @return the status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((preferences != null)
            && preferences.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // constant name; a missing key leaves UNKNOWN.
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Check if this service is currently expanding.
     * @param context the context to use
     * @return true if it is active
     */
    static boolean isExpanding(ContextWrapper context) {
        // Status comes from preferences, not from the field, so this works from any component with
        // a context, even when no service instance exists.
        return PlaylistStatus.EXPANDING.equals(getStatus(context));
    }

    /**
     * Check if this service is currently loading or expanding.
     * @param context the context to use
     * @return true if it is active
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus jobStatus = getStatus(context);
        return (PlaylistStatus.LOADING.equals(jobStatus)
            || PlaylistStatus.EXPANDING.equals(jobStatus));
    }

    /**
     * Check if this service is currently saving or expanding.
     * @param context the context to use
     * @return true if it is active
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus jobStatus = getStatus(context);
        return (PlaylistStatus.SAVING.equals(jobStatus)
            || PlaylistStatus.EXPANDING.equals(jobStatus));
    }

    /**
     * Broadcast information about a failed operation.
     * @param filename the filename, or null if not known
     * @param playlistId the playlist ID, or null if not known
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell which operation failed and how, for example
        // CANCELLED_LOADING versus ERROR_SAVING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Both broadcastError and savePlaylist use this manager; they run only from
        // onHandleIntent, which always follows onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, a running loader is not marked cancelled. The expander below is cancelled
        // in any state.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null)
                && (loader.isRunning()
                    || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null)
            && (expander.isRunning()
                || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any work, so isLoadingOrExpanding reports true
                // during the read.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a one-day age limit applies; createLoadIntent overrides this
                // with 0 for no limit.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DateUtils.DAY_IN_MILLIS);
                if ((playlistFilename != null)
                    && !"".equals(playlistFilename)) {
                    Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
                    // Cancellation is checked after loading returns, from the flag set by
                    // onStartCommand or from the loader or expander state, and it takes priority
                    // over a loaded playlist.
                    if (cancelled
                        || ((loader != null)
                            && loader.isCancelled())
                        || ((expander != null)
                            && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else {
                        if (playlist != null) {
                            // Broadcast a playlist loaded event
                            if (playlist != null) {
                                Intent notifyIntent = new Intent();
                                notifyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced before sending, so receivers
                                // that call getCurrentPlaylist see the new one.
                                currentPlaylist = playlist;
                                notifyIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                                notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(notifyIntent);
                            }
                        } else {
                            // Broadcast a playlist not loaded event
                            Intent notifyIntent = new Intent();
                            notifyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells the receiver why nothing loaded, for example STALE,
                            // NOT_FOUND or ERROR_LOADING. If the loader reports failure without
                            // throwing, the status is still LOADING here.
                            notifyIntent.putExtra(EXTRA_STATUS, status.name());
                            notifyIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            broadcastManager.sendBroadcast(notifyIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is persisted first, so isExpanding and the combined checks report true
                // while the arrays are processed.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The static field is read once, so a concurrent setCurrentPlaylist cannot change
                // the source partway through.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String sourcePlaylistId = sourcePlaylist.id;
                    // Missing resource IDs default to 0, which is not a valid resource;
                    // getStringArray throws Resources.NotFoundException for such an ID.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty name. savePlaylist itself rejects
                    // a null name with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // If a cancel arrived before this request ran, no expander is created; the
                    // error names the source playlist ID.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        if (sourcePlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypeStrs = resources.getStringArray(trackTypesResId);
                                    // Reading the volatile field once means the configuration and
                                    // the expand call all use the same expander object.
                                    Playlist.PlaylistExpander currentExpander = expander;
                                    // The folder, sort order, source and shuffle mode are copied
                                    // from the source, so the expanded playlist keeps the same
                                    // settings; only the tracks come from the resource arrays.
                                    currentExpander.folder = sourcePlaylist.folder;
                                    currentExpander.sortOrder = sourcePlaylist.sortOrder;
                                    currentExpander.source = sourcePlaylist.source;
                                    currentExpander.shuffleMode = sourcePlaylist.shuffleMode;
                                    playlist = currentExpander.expand(files,  titles,
                                            descriptions, trackTypeStrs).build();
                                }
                            }
                        }
                    }
                    // Checked after expansion, so a cancel that arrives during expand discards the
                    // result even if a playlist was built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Passes the expanded playlist, and runs before currentPlaylist is
                        // replaced below.
                        AudioService.onPlaylistExpanded(playlist);
                                    
                        // Broadcast a playlist expanded event
                        if (playlist != null) {
                            Intent notifyIntent = new Intent();
                            notifyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one, so a later SAVE or
                            // EXPAND starts from it.
                            currentPlaylist = playlist;
                            notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(notifyIntent);
                        }
                        
                        // Saving runs after the expanded broadcast, so receivers see EXPANDED
                        // first, then either SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);    
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error carries
                    // neither a filename nor an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set even when the arguments are invalid; savePlaylist then replaces it
                // with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so it can cancel work that the worker thread is doing
        // right now, rather than waiting for the queue.
        if ((intent != null)
            && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // The loader is marked cancelled directly through its state, and loadPlaylist and
                // onHandleIntent later see this through isCancelled.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which also cancels any pending loader or expander.
            stopSelf();
        }
        // The cancel intent is still passed to super, which queues it for onHandleIntent, where
        // ACTION_CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
