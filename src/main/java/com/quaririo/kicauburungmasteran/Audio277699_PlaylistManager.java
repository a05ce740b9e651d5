/*
 * Runs playlist jobs one at a time on a background worker: loading a saved playlist, expanding the
 * current playlist from string-array resources, and saving it. Each job writes its progress to
 * shared preferences, so the static query methods can read it from any context. Each job ends by
 * sending a local broadcast whose action begins with the action prefix. A static current playlist
 * links the jobs: a load or an expansion replaces it, and an expansion or a save reads it. A
 * cancel request is handled as soon as it arrives, outside the queue, by flagging the service and
 * stopping the loader or expander that is working.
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

public class Audio277699_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance and is visible to the static accessors;
     * only successful LOAD and EXPAND jobs, or setCurrentPlaylist, replace it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy, on the
     * main thread, read it to cancel work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read
     * this field, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio277699_PlaylistManager() {
        super("Audio277699_PlaylistManager");
    }

    /**
     * A max age of 0 makes any saved copy acceptable, so the default one-day limit applied in
     * onHandleIntent never takes effect for intents built here.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                "com.quaririo.kicauburungmasteran.Audio277699.PlaylistManager.action.LOAD", null, context, Audio277699_PlaylistManager.class);
        intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the load succeeds and the saved copy is young enough; every
     * other outcome returns null and is told apart by the status set here. The time is read before
     * the load, so a slow read does not add to the age. Example: a max age of 86,400,000 with a
     * timestamp three hours old gives an age of 10,800,000 and status FRESH; a timestamp in the
     * future gives a negative age and STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // a non-positive max age accepts a saved copy of any age
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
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
     * Reads the status persisted by setStatus and falls back to UNKNOWN if none has been stored;
     * valueOf throws IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.quaririo.kicauburungmasteran.Audio277699.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Broadcast actions are this prefix plus a "broadcast." suffix.
     */
    public static String getActionPrefix() {
        return "com.quaririo.kicauburungmasteran.Audio277699.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename, or a null playlist, fails at once with ERROR_SAVING and an error
     * broadcast, so the writer is never given them.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent saved = new Intent();
                saved.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                saved.addCategory(Intent.CATEGORY_DEFAULT);
                saved.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(saved);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Persists with commit, which writes synchronously, so a static getStatus call made right
     * after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.quaririo.kicauburungmasteran.Audio277699.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status, which tells receivers which job failed and how;
     * the filename and id are added only when present.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING also counts as loading and as saving in the two checks below.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader that is saving is left to finish when the service is destroyed; only a non-saving
     * loader and any active expander are cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, so LOAD, EXPAND and SAVE never overlap.
     * Unknown actions, including CANCEL after onStartCommand queues it, fall through and do
     * nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.quaririo.kicauburungmasteran.Audio277699.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent
                    .getStringExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME");
            // Without the extra the limit is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
            final long maxAgeMillis = intent.getLongExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked after the load returns, so a cancel that arrives mid-load
            // turns any result into CANCELLED_LOADING, even a playlist already loaded.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist == null) {
                Intent broadcast = new Intent();
                broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                // Status is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or still LOADING
                // if the loader reported failure or cancellation.
                broadcast.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(broadcast);
            } else {
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = playlist;

                    broadcast.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
            }
        } else if ("com.quaririo.kicauburungmasteran.Audio277699.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            boolean save = false;
            // Works on a snapshot of the current playlist, so the metadata and id stay consistent
            // even if the static field is replaced during expansion.
            final Playlist inputPlaylist = currentPlaylist;
            Playlist outputPlaylist = null;
            if (inputPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String id = inputPlaylist.id;
            // Each resource id defaults to 0 when its extra is absent; 0 is not a valid resource
            // id, so getStringArray fails for it.
            final int filesResId = intent
                    .getIntExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent
                    .getIntExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent
                    .getIntExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent
                    .getIntExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent
                    .getStringExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME");
            // A null filename passes this check, so saving may still be requested; savePlaylist
            // then rejects it with ERROR_SAVING.
            save = (!"".equals(filename) && intent
                        .getBooleanExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, inputPlaylist.id);
                return;
            } else {
                if (inputPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the input playlist's id and name, and the lines
                        // below copy over the remaining metadata before the tracks are built from
                        // the four arrays.
                        this.expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = inputPlaylist.description;
                            expander.category = inputPlaylist.category;
                            expander.author = inputPlaylist.author;
                            expander.artwork = inputPlaylist.artwork;
                            outputPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
            }
            // A cancel that reaches the expander while it runs is reported as CANCELLED_EXPANDING
            // instead of a result.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }
            if (outputPlaylist != null) {
                // Order matters here: status is set first, then AudioService is notified, then
                // currentPlaylist switches, then the broadcast goes out. Only after that is the
                // playlist saved, which moves the status on to SAVING and SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist before currentPlaylist is switched to
                // it.
                AudioService.onPlaylistExpanded(outputPlaylist);
                if (outputPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = outputPlaylist;

                    broadcast.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.PLAYLIST_ID", outputPlaylist.id);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
                if (save) {
                    savePlaylist(outputPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }
        } else if ("com.quaririo.kicauburungmasteran.Audio277699.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current when this job runs, which may come from an
            // earlier load or expansion.
            final Playlist playlist = currentPlaylist;
            final String filename = intent
                    .getStringExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches a
     * job the worker is already running. The CANCEL intent is still passed to super and queued,
     * where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.quaririo.kicauburungmasteran.Audio277699.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // The flag makes later LOAD and EXPAND jobs in this instance report cancellation;
                // stopSelf ends the service once queued work is handled.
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

}
