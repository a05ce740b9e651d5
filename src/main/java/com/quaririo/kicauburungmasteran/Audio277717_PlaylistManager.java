/*
 * An IntentService that loads, expands and saves playlists on its single worker thread and reports
 * each outcome through local broadcasts. Every step sets a PlaylistStatus, which is kept both in a
 * field and in private SharedPreferences, so other components can check progress through the
 * static readStatus helpers without binding. The last loaded or expanded playlist sits in a static
 * field shared by all instances. Expand and save read that field, so a load or a
 * setCurrentPlaylist call must come first. Cancel intents are handled in onStartCommand on the
 * main thread, which sets volatile flags that the worker checks after loading or expanding.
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

public class Audio277717_PlaylistManager extends IntentService {

    /**
     * Result actions, sent only through LocalBroadcastManager, so only receivers in this app's
     * process get them; error and not-loaded broadcasts carry the status name in EXTRA_STATUS.
     */
    public static final String BROADCAST_ERROR = "com.quaririo.kicauburungmasteran.Audio277717.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.quaririo.kicauburungmasteran.Audio277717.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.quaririo.kicauburungmasteran.Audio277717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.quaririo.kicauburungmasteran.Audio277717.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.quaririo.kicauburungmasteran.Audio277717.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Acted on in onStartCommand rather than onHandleIntent, so it takes effect while the worker
     * is still busy with an earlier intent.
     */
    public static final String ACTION_CANCEL =
            "com.quaririo.kicauburungmasteran.Audio277717.PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD = "com.quaririo.kicauburungmasteran.Audio277717.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "com.quaririo.kicauburungmasteran.Audio277717.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.quaririo.kicauburungmasteran.Audio277717.PlaylistManager.action.SAVE";
    /**
     * Extra keys use a shorter prefix than the actions, so senders must use these constants rather
     * than build the strings.
     */
    public static final String EXTRA_FILENAME = "com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.quaririo.kicauburungmasteran.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.quaririo.kicauburungmasteran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.quaririo.kicauburungmasteran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Zero or negative turns off the staleness check in loadPlaylist; when the extra is absent,
     * ACTION_LOAD falls back to one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.quaririo.kicauburungmasteran" +
            ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.quaririo.kicauburungmasteran.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.quaririo.kicauburungmasteran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.quaririo.kicauburungmasteran.PlaylistManager.extra.STATUS";
    /**
     * getPrefsName returns this value with a trailing dot appended.
     */
    private static final String PREFS_NAME = "com.quaririo.kicauburungmasteran" +
            ".Audio277717.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";
    /**
     * Static, so it outlives a single service instance; load and expand replace it on the worker
     * thread before sending their broadcasts.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread and read on the worker. It is never cleared, so for the rest of this
     * instance any later load or expand intent ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the reader during a load and the writer during a save; onDestroy and the cancel path
     * both inspect it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value passed to setStatus; broadcastError reads it, so the status must be
     * set before any error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio277717_PlaylistManager() {
        super("Audio277717_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, so any readable file is accepted no matter how
     * old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio277717_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns null for a stale file, a missing file, an I/O error, or a cancelled or failed load.
     * When the loader is cancelled or fails without throwing, no status is written here and the
     * caller's LOADING stays in place.
     */
    private Playlist loadPlaylist(String filename, long ageLimitMillis) {
        PlaylistStatus res = null;
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading. With a limit of 86400000 and a file timestamp
                // two days old, the age is 172800000, which is over the limit, so the status
                // becomes STALE and null is returned. A timestamp in the future gives a negative
                // age and is treated as stale too.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long playlistAge = now - loader.timestamp;
                    if (ageLimitMillis > 0L && (playlistAge < 0L || playlistAge > ageLimitMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller sets currentPlaylist and sends
                        // BROADCAST_PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                res = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                res = PlaylistStatus.ERROR_LOADING;
            }
            // res is set only by the catch blocks; the other outcomes set their status inline
            // above.
            if (res != null) {
                setStatus(res);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename without writing anything. Otherwise it
     * wraps the playlist in a PlaylistLoader to write it, then broadcasts SAVED with the filename,
     * or ERROR_SAVING through broadcastError if the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field, so onDestroy sees the writer; it leaves the writer
            // alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Takes any ContextWrapper, so activities can query the service's state. Without a stored
     * value it returns UNKNOWN. valueOf throws IllegalArgumentException for a string that is not a
     * constant name, but setStatus only ever stores name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus res = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            res = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return res;
    }

    public static String getPrefsName() {
        return PREFS_NAME + ".";
    }

    /**
     * commit() writes to disk synchronously, so a receiver that calls readStatus after the next
     * broadcast sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            android.content.SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, (newStatus).name());
                editor.commit();
            }
        }
    }

    /**
     * Adds the filename and playlist id only when they are non-null, so receivers must allow for
     * either one being missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Lets other components supply the playlist that ACTION_EXPAND and ACTION_SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here, so an expand in progress reports true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus results = readStatus(context);
        return results == PlaylistStatus.LOADING || results == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus results = readStatus(context);
        return results == PlaylistStatus.SAVING || results == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled; every broadcast path uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader field holds the writer, so it is not marked cancelled while the
        // status is SAVING.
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
        // IntentService calls this on its worker thread for one queued intent at a time.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long ageLimitMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A missing or empty filename ends with ERROR_LOADING without touching storage.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, ageLimitMillis);
                    // A cancel can come from the instance flag, the loader, or an expander still
                    // held from an earlier expand in this instance; any one of them turns the
                    // result into CANCELLED_LOADING.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null ||
                            !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast, so a receiver that calls
                                // getCurrentPlaylist gets the new playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still
                            // LOADING when the loader failed without throwing.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    String playlistId = oldPlaylist.id;
                    // All four array ids are needed. A missing extra reads as 0, and
                    // getStringArray throws Resources.NotFoundException for an id that does not
                    // exist.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false. If the
                    // flag is set, savePlaylist then reports ERROR_SAVING.
                    boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // Checked before any resources are read, so a cancel sent before this intent
                    // starts skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist takes its folder, type, source and extras
                                // from the old one; only the tracks come from the resource arrays.
                                expander.folder = oldPlaylist.folder;
                                expander.type = oldPlaylist.type;
                                expander.source = oldPlaylist.source;
                                expander.extras = oldPlaylist.extras;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation takes priority over a built result, so a playlist expanded
                    // while a cancel arrived is thrown away.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist, and the shared
                        // reference moves to it just below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Runs on the same worker thread, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING before the next queued intent
                        // starts.
                        if (saveAfter) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither id nor filename.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set again inside savePlaylist, unless that method rejects its inputs
                // and sets ERROR_SAVING instead.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued. For a cancel, the flags are set at
     * once, stopSelf ends the service, and super still queues the intent, which onHandleIntent
     * then ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader's state is set directly, while the expander is cancelled through
                    // its own method.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
