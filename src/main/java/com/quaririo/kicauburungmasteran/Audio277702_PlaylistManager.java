/*
 * Runs playlist work on the IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist from string-array resources, and saving it to a file. onHandleIntent
 * dispatches on the intent action and calls loadPlaylist, the expander or savePlaylist. It reports
 * each outcome as a local broadcast whose action is the prefix plus ".broadcast." plus a result
 * name. Progress goes through setStatus into both a volatile field and a private SharedPreferences
 * entry, which the static readStatus helpers read from other components. A cancel intent, seen
 * early in onStartCommand, sets volatile flags that the worker thread checks between steps.
 */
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

public class Audio277702_PlaylistManager extends IntentService {

    /**
     * Besides forming action names, this prefix is also the name of the SharedPreferences file
     * that holds the status, and getActionPrefix hands it out with a trailing dot.
     */
    private static final String ACTION_PREFIX = "com.quaririo.kicauburungmasteran.Audio277702.PlaylistManager";
    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + ".action.SAVE";
    /**
     * These result names are appended to ACTION_PREFIX + ".broadcast." to build broadcast actions,
     * e.g. the prefix followed by ".broadcast.PLAYLIST_SAVED".
     */
    private static final String ACTION_PLAYLIST_LOADED = "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "ERROR";
    private static final String EXTRA_FILENAME = "com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.quaririo.kicauburungmasteran.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.quaririo.kicauburungmasteran.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.quaririo.kicauburungmasteran.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
     * its name as EXTRA_STATUS, so it must be set before those broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These volatile fields are written by onStartCommand on the main thread and read by
     * onHandleIntent on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives a single service instance; it is the source for expand and
     * save actions and is replaced after each successful load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Obtained in onCreate; every broadcast in this class goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio277702_PlaylistManager() {
        super("Audio277702_PlaylistManager");
    }

    /**
     * The max age of 0 is treated by loadPlaylist as accepting a cached playlist of any age, so
     * the default in onHandleIntent only applies to load intents built without this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Audio277702_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Stores the new loader in the field so onStartCommand and onDestroy can cancel it. Returns
     * null when the loader reports cancelled or failed, when the data is stale, or when loading
     * throws; the stale, missing-file and I/O cases each record a status explaining the null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before load, so the age is measured against the moment loading
                // began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    return null;
                }
                // Example: with now 10000, timestamp 9000 and maxAge 500, ageMs is 1000, which
                // exceeds 500, so the result is STALE; a timestamp later than now gives a negative
                // age, which is also rejected when maxAge is positive.
                long ageMs = now - loader.timestamp;
                // A non-positive max age accepts a cached playlist of any age
                if (maxAge <= 0 || (ageMs >= 0 && ageMs <= maxAge)) {
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent sends
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            } catch (FileNotFoundException fileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. The stored string always comes from
     * setStatus writing an enum name, so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so both checks report true
     * during an expand.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    /**
     * Replaces the playlist that later expand and save actions will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and goes straight to
     * ERROR_SAVING with an error broadcast. On success the method returns early after broadcasting
     * PLAYLIST_SAVED with the filename. An IOException from write falls through to the same error
     * path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Reusing the loader field for the writer ties in with onDestroy, which leaves the
            // loader alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            Intent savedIntent;
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                savedIntent = new Intent();
                savedIntent.setAction(ACTION_PREFIX + ".broadcast." + ACTION_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(savedIntent);
                return;
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first, then the preference is written with commit, which is
     * synchronous, so readStatus in other components sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        status = playlistStatus;
        prefs = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field as the error reason, so callers set the status first. The
     * filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_PREFIX + ".broadcast." + ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A pending or running loader is cancelled unless a save is in progress, so an interrupted
     * load stops but a write is allowed to finish. A pending or running expander is cancelled in
     * every case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        String filename;
        Playlist playlist;
        Intent loadedIntent;
        Intent notLoadedIntent;
        boolean save = false;
        Intent expandedIntent;
        if (intent == null) {
            return;
        }
        action = intent.getAction();
        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // This default is only used when the intent has no max-age extra.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, maxAge);
            // Cancellation is checked after loadPlaylist returns, so a cancel during the load
            // turns the result into CANCELLED_LOADING and an error broadcast instead of a loaded
            // or not-loaded one.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
            // loader itself reported failure.
            if (playlist == null) {
                notLoadedIntent = new Intent();
                notLoadedIntent.setAction(ACTION_PREFIX + ".broadcast." + ACTION_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
            if (playlist != null) {
                loadedIntent = new Intent();
                loadedIntent.setAction(ACTION_PREFIX + ".broadcast." + ACTION_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static playlist is replaced before the broadcast, so receivers calling
                // getCurrentPlaylist see the new one.
                currentPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(loadedIntent);
            }
        } else {
            playlist = null;
            Playlist sourcePlaylist;
            String playlistId;
            int filesResId;
            int titlesResId;
            int descriptionsResId;
            int trackTypesResId;
            Resources resources;
            // Builds a new playlist by copying the current playlist's id, name and metadata, then
            // expanding it with four parallel string arrays whose resource ids come from the
            // extras.
            if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                sourcePlaylist = Audio277702_PlaylistManager.currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = sourcePlaylist.id;
                // Each id defaults to 0 when absent and is passed straight to getStringArray, so
                // callers supply all four.
                filesResId = intent.getIntExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResId = intent.getIntExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsResId = intent.getIntExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypesResId = intent.getIntExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME");
                // A null filename passes this check, because "".equals(null) is false;
                // savePlaylist then rejects it and reports ERROR_SAVING.
                if (!"".equals(filename) && intent.getBooleanExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    save = true;
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if (expander != null) {
                            String[] filesArray = resources.getStringArray(filesResId);
                            String[] playlistTitles = resources.getStringArray(titlesResId);
                            String[] playlistDescriptions = resources.getStringArray(descriptionsResId);
                            String[] playlistTrackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander playlistExpander = expander;
                            playlistExpander.author = sourcePlaylist.author;
                            playlistExpander.description = sourcePlaylist.description;
                            playlistExpander.artwork = sourcePlaylist.artwork;
                            playlistExpander.copyright = sourcePlaylist.copyright;
                            playlist = playlistExpander.expand(filesArray, playlistTitles,
                                    playlistDescriptions, playlistTrackTypes).build();
                        }
                    }
                }
                // As with loading, cancellation is checked after expand returns, so a cancel
                // mid-expand discards the built playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        expandedIntent = new Intent();
                        expandedIntent.setAction(new StringBuilder().append("com.quaririo.kicauburungmasteran.Audio277702.PlaylistManager")
                                .append(".broadcast.").append("PLAYLIST_EXPANDED").toString());
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saving after an expand moves the status from EXPANDED to SAVING and then to
                    // SAVED or ERROR_SAVING, and sends its own saved or error broadcast.
                    if (save) {
                        savePlaylist(playlist, filename);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static current playlist; if none has been loaded or expanded, this
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else {
                "com.quaririo.kicauburungmasteran.Audio277702.PlaylistManager.action.CANCEL".equals(action);
            }
        }
        return;
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel reaches the loader and expander
     * of work already running instead of waiting in the queue. The cancel intent is still passed
     * to super and queued. cancelled is never reset, so later load or expand intents handled by
     * the same instance report as cancelled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.quaririo.kicauburungmasteran.Audio277702.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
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
