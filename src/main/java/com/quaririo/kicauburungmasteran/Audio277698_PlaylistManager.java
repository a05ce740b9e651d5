/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist from a
 * file, expanding the current playlist with tracks taken from string-array resources, and saving
 * it to a file. Each job moves a status through PlaylistStatus values. The status is kept in a
 * field and also written to SharedPreferences, so the static helpers can report it to other
 * components without holding a service instance. The current playlist lives in a static field that
 * successful loads and expansions replace. Results go out as local broadcasts, and a CANCEL action
 * arriving on the main thread sets flags that the running job checks.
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

public class Audio277698_PlaylistManager extends IntentService {
    /**
     * The status is stored under this preferences file so that getStatus reads the last value
     * written by any instance of the service.
     */
    private static final String PREFS_ID = "com.quaririo.kicauburungmasteran.Audio277698.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * This is static, so the playlist outlives a single service instance within the process; LOAD,
     * EXPAND and setPlaylist replace it, and SAVE writes whatever it holds.
     */
    private static Playlist playlist = null;
    /**
     * The next four fields are volatile because the worker thread writes them while onStartCommand
     * and onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * CANCEL sets this flag; the LOAD and EXPAND paths check it after or before their work.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Audio277698_PlaylistManager() {
        super("Audio277698_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a copy of any age is accepted. An
     * intent that lacks this extra falls back to the 24-hour default in onHandleIntent.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent("com.quaririo.kicauburungmasteran.Audio277698.PlaylistManager.action.LOAD", null, context, Audio277698_PlaylistManager.class);
        loadIntent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Every action and broadcast name used here starts with this prefix.
     */
    public static String getActionPrefix() {
        return "com.quaririo.kicauburungmasteran.Audio277698.PlaylistManager.";
    }

    /**
     * A missing key reads as UNKNOWN. A stored string that is not a constant name makes
     * Enum.valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_ID, MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(STATUS_KEY))) {
            return PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return PlaylistStatus.UNKNOWN;
    }

    /**
     * SAVING and EXPANDING both count as writing here.
     */
    static boolean isWriting(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * LOADING and EXPANDING count as busy, but SAVING does not.
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status;
        status = getStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    static void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    /**
     * commit writes synchronously on the calling thread, so a getStatus call made right after this
     * returns already sees the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_ID, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns null on a stale copy, a failure, a missing file or a cancellation. On cancellation
     * the status stays LOADING, and onHandleIntent then sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before load, so the time spent reading is not counted in the
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if ((!loader.isCancelled()) && (!loader.isFailed())) {
                    long age = now - loader.timestamp;
                    // A positive max age rejects copies that are too old or dated in the future
                    if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    loadedPlaylist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the new playlist before onHandleIntent stores it
                    // statically and broadcasts.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException notFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * The saver is stored in loader so that CANCEL can reach it. onDestroy skips it while the
     * status is SAVING, so destroying the service does not interrupt a write.
     */
    private void savePlaylist(Playlist toSave, String filename) {
        if ((toSave == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        Playlist.PlaylistLoader playlistSaver = new Playlist.PlaylistLoader(toSave);
        loader = playlistSaver;
        if (loader != null) {
            try {
                playlistSaver.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.quaririo.kicauburungmasteran.Audio277698.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory("android.intent.category.DEFAULT");
                savedIntent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(savedIntent);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is marked cancelled only when it is running or pending and no save is under
        // way.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isRunning()) || (loader.isPending()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.quaririo.kicauburungmasteran.Audio277698.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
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

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.quaririo.kicauburungmasteran.Audio277698.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME");
                // When the extra is absent, copies older than 24 hours are treated as stale.
                long maxAgeMillis = intent.getLongExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loaded = loadPlaylist(filename, maxAgeMillis);
                // Cancellation can come from the flag or from the loader state set by CANCEL or
                // onDestroy. It takes precedence over any result, so a playlist loaded just before
                // a cancel is dropped.
                if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (loaded != null) {
                    if (loaded != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.quaririo.kicauburungmasteran.Audio277698.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The static playlist is set before the broadcast, so receivers that call
                        // getPlaylist see the new one.
                        playlist = loaded;
                        loadedIntent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                    return;
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.quaririo.kicauburungmasteran.Audio277698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    // The status name tells receivers the reason, for example STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    notLoadedIntent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
            }
            // The LOAD branch returns on every path, so control reaches this test only for other
            // actions.
            if ("com.quaririo.kicauburungmasteran.Audio277698.PlaylistManager.action.EXPAND".equals(action)){
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = playlist;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = current.id;
                // All four IDs must name string arrays. The default 0 is not a valid resource ID,
                // and getStringArray throws Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                // A null filename passes this test. If saving is then requested, savePlaylist
                // rejects the null name and sets ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                Playlist expanded = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else if (current != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(current.id, current.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The metadata of the current playlist is copied onto the expander, so
                            // the expanded playlist keeps its author, source, description and
                            // category.
                            Playlist.PlaylistExpander playlistExpander = expander;
                            playlistExpander.author = current.author;
                            playlistExpander.source = current.source;
                            playlistExpander.description = current.description;
                            playlistExpander.category = current.category;
                            expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A CANCEL that arrives during expand marks the expander, and the result is then
                // discarded.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null)
                {
                    // The order is: the status becomes EXPANDED, AudioService is notified, the
                    // static playlist is replaced, and the broadcast is sent. The optional save
                    // then moves the status on to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.quaririo.kicauburungmasteran.Audio277698.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        playlist = expanded;
                        expandedIntent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if ("com.quaririo.kicauburungmasteran.Audio277698.PlaylistManager.action.SAVE".equals(action)) {
                // This saves the static playlist. If it is null, savePlaylist ends with
                // ERROR_SAVING and sends an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(playlist, intent.getStringExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME"));
                return;
            }
        }
    }

    /**
     * STATUS is taken from the status field, so every caller sets the error status first. FILENAME
     * and PLAYLIST_ID are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.quaririo.kicauburungmasteran.Audio277698.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        errorIntent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

}
