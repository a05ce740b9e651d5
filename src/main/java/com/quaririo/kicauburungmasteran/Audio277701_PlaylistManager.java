/*
 * Runs playlist load, expand and save requests on an IntentService worker thread and reports each
 * outcome as a local broadcast. Every step records a PlaylistStatus both in mStatus and in private
 * shared preferences, so the static helpers can report progress without a service instance. A
 * successful load or expand replaces the static sCurrentPlaylist and notifies AudioService before
 * broadcasting. Expand builds on the current playlist and may save the result, and save writes
 * whatever sCurrentPlaylist holds. Cancel requests are caught in onStartCommand on the main
 * thread, which sets flags that the worker checks between steps.
 */
package com.quaririo.kicauburungmasteran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio277701_PlaylistManager extends IntentService {

    /**
     * Used as the shared preferences file name, so setStatus and getStatus read and write the same
     * store.
     */
    private static final String TAG = "com.quaririo.kicauburungmasteran.Audio277701.PlaylistManager";
    /**
     * Returned by getActionPrefix; every action and broadcast name below begins with it, while the
     * extra keys use a shorter prefix.
     */
    private static final String ACTION_PREFIX = "com.quaririo.kicauburungmasteran.Audio277701.PlaylistManager.";

    private static final String ACTION_LOAD = "com.quaririo.kicauburungmasteran.Audio277701.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.quaririo.kicauburungmasteran.Audio277701.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.quaririo.kicauburungmasteran.Audio277701.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.quaririo.kicauburungmasteran.Audio277701.PlaylistManager.action.CANCEL";

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.quaririo.kicauburungmasteran.Audio277701.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.quaririo.kicauburungmasteran.Audio277701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.quaririo.kicauburungmasteran.Audio277701.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.quaririo.kicauburungmasteran.Audio277701.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "com.quaririo.kicauburungmasteran.Audio277701.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME";
    /**
     * Age limit in milliseconds. Zero or a negative value turns off the staleness check in
     * loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE = "com.quaririo.kicauburungmasteran.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.quaririo.kicauburungmasteran.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.quaririo.kicauburungmasteran.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.quaririo.kicauburungmasteran.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quaririo.kicauburungmasteran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.quaririo.kicauburungmasteran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quaririo.kicauburungmasteran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String SHARED_PREF_STATUS = "STATUS";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;

    /**
     * Static, so it outlives a single service instance and can be reached through the static
     * getter and setter. The worker thread writes it only after an uncancelled load or a
     * successful expand.
     */
    private static Playlist sCurrentPlaylist;

    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader mPlaylistLoader;
    private volatile Playlist.PlaylistExpander mPlaylistExpander;
    /**
     * Set only by onStartCommand and never cleared for this instance.
     */
    private volatile boolean mCancelled;


    /**
     * Assigned in onCreate, which runs before any onHandleIntent call, and used by every
     * broadcast.
     */
    private android.support.v4.content.LocalBroadcastManager mBroadcastManager;



    public Audio277701_PlaylistManager() {
        super("Audio277701_PlaylistManager");
    }

    /**
     * Sends a max age of 0, so a load started from this intent accepts a saved playlist of any
     * age.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio277701_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE, 0l);
        return intent;
    }

    /**
     * Returns null on every path except a fresh load, and the status records which path was taken.
     * Example: with maxAgeMillis 86400000 and a file stamped two days earlier, ageMillis is
     * 172800000, so the status becomes STALE. A timestamp in the future gives a negative age and
     * is treated the same way. If the loader ends cancelled or failed, the status keeps whatever
     * the caller set.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
        Playlist playlist = null;
        mPlaylistLoader = new Playlist.PlaylistLoader();
        if (mPlaylistLoader != null) {
            try {
                // Captured before load runs, so the age is measured from the moment the request
                // started.
                long currentTimestamp = System.currentTimeMillis();
                mPlaylistLoader.load(this, playlistFilename);
                if (!(mPlaylistLoader.isCancelled() || mPlaylistLoader.isFailed())) {
                    long ageMillis = (currentTimestamp - mPlaylistLoader.timestamp);
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = mPlaylistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent checks
                        // for cancellation or broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it shows the last value any instance committed. The stored
     * string always comes from status.name(), so valueOf maps it back to the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(TAG, MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(SHARED_PREF_STATUS)) {
                result = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code choose the playlist that a later ACTION_SAVE writes and ACTION_EXPAND builds
     * on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio277701_PlaylistManager.sCurrentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and falls through to
     * ERROR_SAVING plus an error broadcast. An IOException from write takes the same path.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            mPlaylistLoader = new Playlist.PlaylistLoader(playlist);
            if (mPlaylistLoader == null) {
                return;
            }
            try {
                mPlaylistLoader.write(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, playlistFilename);
                mBroadcastManager.sendBroadcast(intent);
                // Returning here skips the shared error tail below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * Uses commit rather than apply, so the new status is on disk before this returns and
     * getStatus sees it straight away.
     */
    private void setStatus(PlaylistStatus status) {
        this.mStatus = status;
        SharedPreferences sharedPreferences = getSharedPreferences(TAG, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(SHARED_PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current mStatus name, so callers set the error status first. The
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String requestedPlaylistFilename, String requestedPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, mStatus.name());
        if (requestedPlaylistFilename != null) {
            intent.putExtra(EXTRA_FILENAME, requestedPlaylistFilename);
        }
        if (requestedPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, requestedPlaylistId);
        }
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Getter for the most recently processed (loaded, expanded, etc.) playlist
     * @return The latest playlist processed or null
     */
    static Playlist getCurrentPlaylist() {
        return sCurrentPlaylist;
    }

    /**
     * Checks the persisted status rather than mStatus, so callers need only a context and no
     * service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean result = false;
        if (getStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean result = false;
        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean result = false;
        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * Creates the broadcast manager that every result broadcast from onHandleIntent and
     * savePlaylist uses.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is left alone during SAVING, so a write already in progress is not marked
     * cancelled. A pending or running expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        if (mStatus != PlaylistStatus.SAVING) {
            if (mPlaylistLoader != null) {
                if (mPlaylistLoader.isPending() || mPlaylistLoader.isRunning()) {
                    mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (mPlaylistExpander != null) {
            if (mPlaylistExpander.isPending() || mPlaylistExpander.isRunning()) {
                mPlaylistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one queued intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day only when the extra is absent. Intents from
                // createLoadIntent carry 0, which disables the check.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLIS);
                Playlist playlist = null;
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    playlist = loadPlaylist(playlistFilename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                // Checked after the load finishes. A cancel seen here reports CANCELLED_LOADING
                // even if a playlist was read, and sCurrentPlaylist is left unchanged.
                // AudioService may already have been told of the load inside loadPlaylist.
                if (mCancelled || ((mPlaylistLoader != null && mPlaylistLoader.isCancelled()) || (mPlaylistExpander != null && mPlaylistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    Intent broadcastIntent = null;
                    if (playlist != null) {
                        // Loaded playlist
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the current playlist only after a fresh, uncancelled load.
                            sCurrentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            mBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Unable to load playlist
                        broadcastIntent = new Intent();
                        // Carries the status so receivers can tell STALE, NOT_FOUND and
                        // ERROR_LOADING apart. The status reads LOADING when the loader ended
                        // failed.
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        mBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the current playlist. When it is null,
                // ERROR_EXPANDING is broadcast with neither a filename nor an id.
                Playlist playlist = sCurrentPlaylist;

                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    // Callers must supply all four ids. A missing one reads as 0, and
                    // getStringArray rejects 0 with Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename forces saving off. A null filename still honours the
                    // extra, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(playlistFilename) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // The first of two cancel checks. This one runs before any work, and the
                    // expander's own flag is checked after expand.
                    if (mCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new expander takes the id and name, and the remaining metadata
                            // is copied before expand so the built playlist keeps it.
                            mPlaylistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (mPlaylistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                mPlaylistExpander.description = playlist.description;
                                mPlaylistExpander.copyright = playlist.copyright;
                                mPlaylistExpander.author = playlist.author;
                                mPlaylistExpander.version = playlist.version;

                                // A null result from build leads to ERROR_EXPANDING below.
                                expandedPlaylist = mPlaylistExpander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // onStartCommand or onDestroy can cancel the expander from the main thread
                    // while expand is running.
                    if (mPlaylistExpander != null && mPlaylistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        // Order: status, AudioService, broadcast, then an optional save. The save
                        // moves the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sCurrentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            mBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the current playlist to file
                setStatus(PlaylistStatus.SAVING);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Writes whatever sCurrentPlaylist holds, including a playlist set through
                // setCurrentPlaylist. savePlaylist sets SAVING again before writing.
                savePlaylist(sCurrentPlaylist, playlistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }


    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier request. stopSelf then leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // mCancelled stays set for this instance, so any intents still queued after a
                // cancel report CANCELLED.
                mCancelled = true;
                if (mPlaylistLoader != null) {
                    // Sets the loader state field directly, which the loader's isCancelled check
                    // later sees.
                    mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (mPlaylistExpander != null) {
                    mPlaylistExpander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent is passed to the superclass, which queues it for onHandleIntent, where a
        // cancel intent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
