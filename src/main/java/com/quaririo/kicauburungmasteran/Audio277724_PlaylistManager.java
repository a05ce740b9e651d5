/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Every step sets a status that is also
 * written to a private preferences file, so other components can read it through the static
 * getStatus helpers without a reference to the service. A successful load or expansion stores its
 * result in the static loadedPlaylist, which later EXPAND and SAVE intents work on; without one,
 * those actions only report an error. A CANCEL intent is caught in onStartCommand on the main
 * thread, which sets the volatile flag and the loader or expander state that the worker checks.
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

public class Audio277724_PlaylistManager extends IntentService
{
    /**
     * Names the preferences file that holds the persisted status, and is also the base of
     * getPreferenceKeyPrefix.
     */
    private static final String PREFS_FILE = "com.quaririo.kicauburungmasteran.Audio277724.PlaylistManager";
    private static final String PLAYLIST_STATUS_KEY = "STATUS";

    /**
     * Static, so it outlives each service instance; a later EXPAND or SAVE intent reads what an
     * earlier load stored here.
     */
    private static Playlist loadedPlaylist;

    /**
     * Kept in a field so onStartCommand and onDestroy can mark the current load or save as
     * cancelled while the worker thread runs it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread; once set, it
     * stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The string names the worker thread that IntentService creates.
     */
    public Audio277724_PlaylistManager () { super ("Audio277724_PlaylistManager"); }

    // ====================================================================

    static Intent createLoadIntent (final Context context, final String filename)
    {
        // onHandleIntent matches this action string exactly; a null or empty filename ends as
        // ERROR_LOADING with an ERROR broadcast.
        final Intent intent = new Intent ("com.quaririo.kicauburungmasteran.Audio277724.PlaylistManager.action.LOAD",
                null, context, Audio277724_PlaylistManager.class);
        intent.putExtra ("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME", filename);

        // A 'max age' of 0 means that a playlist of any age will be loaded
        intent.putExtra ("com.quaririo.kicauburungmasteran.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    // ====================================================================

    // Loads the specified playlist file.
    //
    // A positive 'maxAgeMillisecs' gives the age beyond which the
    // playlist file is treated as stale and is not used.
    private Playlist loadPlaylist (final String filename, final long maxAgeMillisecs)
    {
        // Stored in the field before loading so a CANCEL arriving mid-load can reach it.
        loader = new Playlist.PlaylistLoader ();
        Playlist playlist = null;
        if (loader != null)
        {
            try
            {
                // Taken before load() runs, so the time spent reading the file does not add to the
                // computed age.
                final long now = System.currentTimeMillis ();

                loader.load (this, filename);
                // A cancelled or failed load leaves playlist null and the status at LOADING, which
                // is then what the NOT_LOADED broadcast carries.
                if (!loader.isCancelled () && !loader.isFailed ())
                {
                    final long age = now - loader.timestamp;
                    // With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds
                    // the limit and the file is STALE; a timestamp in the future gives a negative
                    // age and is also STALE; maxAge 0 skips both checks.
                    if (maxAgeMillisecs > 0l && (age < 0l || age > maxAgeMillisecs))
                    {
                        // The playlist file is too old
                        setStatus (PlaylistStatus.STALE);
                    }
                    else
                    {
                        // The playlist file is not considered too old, so use it
                        playlist = loader.createPlaylist (this);
                        setStatus (PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded (playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file gets its own status rather than ERROR_LOADING; this catch must
                // precede the IOException one because FileNotFoundException is its subclass.
                setStatus (PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus (PlaylistStatus.ERROR_LOADING);
            }
        }
        // Non-null only on the FRESH path.
        return playlist;
    }

    // ====================================================================

    static Playlist getLoadedPlaylist () { return loadedPlaylist;    }
    static void setLoadedPlaylist (final Playlist playlist){ loadedPlaylist = playlist; }

    /**
     * Reads the persisted value, so it reflects the last setStatus of any instance, even after the
     * service has stopped; UNKNOWN when nothing was ever written.
     */
    static PlaylistStatus getStatus (final ContextWrapper contextWrapper)
    {
        // The default status and prefs file must be the same as in setStatus()
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences appPrefs = contextWrapper.getSharedPreferences (PREFS_FILE, Context.MODE_PRIVATE);
        if (appPrefs != null)
        {
            if (appPrefs.contains (PLAYLIST_STATUS_KEY))
            {
                // The stored string is an enum name written by setStatus, turned back into the
                // constant by valueOf.
                status = PlaylistStatus.valueOf (appPrefs.getString (PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name ()));
            }
        }
        return status;
    }
    static boolean isExpanding (final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus (contextWrapper);
        // True only while an EXPAND intent is being handled and has not yet reached a final
        // status.
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding (final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus (contextWrapper);
        // SAVING is set both for SAVE intents and for a save that follows an expansion.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding (final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus (contextWrapper);
        // LOADING is set at the start of a LOAD intent and is left unchanged by a load that fails
        // without an exception.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gives the preferences file name followed by a dot, as a namespace for keys built by other
     * code.
     */
    public static String getPreferenceKeyPrefix () { return PREFS_FILE + "."; }

    // ====================================================================

    // Saves the specified playlist to the given file
    private void savePlaylist (final Playlist playlist, final String filename)
    {
        // A null playlist covers SAVE with nothing loaded; a null filename covers a SAVE intent
        // without the FILENAME extra.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus (PlaylistStatus.ERROR_SAVING);
            broadcastError (filename, null);
        }
        else
        {
            setStatus (PlaylistStatus.SAVING);

            // Wraps the playlist in a loader to use its write; onDestroy leaves it running because
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader (playlist);
            if (loader != null)
            {
                try
                {
                    loader.write (this, filename);
                    // Reached only when write returns without an exception, so SAVED and
                    // PLAYLIST_SAVED always follow a completed write.
                    setStatus (PlaylistStatus.SAVED);

                    final Intent intent = new Intent ();
                    intent.setAction ("com.quaririo.kicauburungmasteran.Audio277724.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory ("android.intent.category.DEFAULT");
                    intent.putExtra ("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast (intent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus (PlaylistStatus.ERROR_SAVING);
                    broadcastError (filename, null);
                }
            }
        }
    }

    // ====================================================================

    private void setStatus (final PlaylistStatus status)
    {
        // The field is updated first because broadcastError and the NOT_LOADED intent read it;
        // commit writes synchronously, so a getStatus call right after sees the new value.
        this.status = status;
        final SharedPreferences appPrefs = getSharedPreferences (PREFS_FILE, Context.MODE_PRIVATE);
        if (appPrefs != null)
        {
            final SharedPreferences.Editor editor = appPrefs.edit ();
            if (editor != null)
            {
                editor.putString (PLAYLIST_STATUS_KEY, status.name ());
                editor.commit ();
            }
        }
    }

    /**
     * The STATUS extra is the current field value, so callers set the status before calling; null
     * arguments simply leave out their extras.
     */
    private void broadcastError (final String filename, final String playlistId)
    {
        final Intent intent = new Intent ();
        intent.setAction ("com.quaririo.kicauburungmasteran.Audio277724.PlaylistManager.broadcast.ERROR");
        intent.addCategory ("android.intent.category.DEFAULT");
        intent.putExtra ("com.quaririo.kicauburungmasteran.PlaylistManager.extra.STATUS", status.name ());
        if (filename != null)
            intent.putExtra ("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra ("com.quaririo.kicauburungmasteran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast (intent);
    }

    // ====================================================================

    @Override
    public void onCreate ()
    {
        super.onCreate ();
        // Must run before any intent is handled, since every broadcast path uses this manager.
        broadcastManager = LocalBroadcastManager.getInstance (this);
    }

    /**
     * While SAVING, the loader is left alone so a write in progress is not marked cancelled; only
     * a pending or running loader or expander is stopped.
     */
    @Override
    public void onDestroy ()
    {
        // Stop the loader (unless saving) or expander
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning()))
        {
            // Sets the state directly, the same way onStartCommand cancels a loader.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy ();
    }

    @Override
    protected void onHandleIntent (final Intent intent)
    {
        if (intent != null)
        {
            // Unknown actions fall through every branch and do nothing.
            final String action = intent.getAction ();
            if ("com.quaririo.kicauburungmasteran.Audio277724.PlaylistManager.action.LOAD".equals (action))
            {
                setStatus (PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra (
                        "com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME");
                // When the extra is absent the limit is one day, 24 × 60 × 60 × 1000 = 86,400,000
                // ms; createLoadIntent always passes 0, meaning no limit.
                final long maxAgeMillisecs = intent.getLongExtra (
                        "com.quaririo.kicauburungmasteran.PlaylistManager.extra.MAX_AGE_MILLISECS", 1l * 24l * 60l * 60l * 1000l);
                final Playlist playlist;
                if (filename == null || "".equals (filename))
                {
                    playlist = null;
                    setStatus (PlaylistStatus.ERROR_LOADING);
                    broadcastError (filename, null);
                }
                else
                {
                    playlist = loadPlaylist (filename, maxAgeMillisecs);
                    // Cancellation is checked before the result is used, so a playlist loaded just
                    // before a CANCEL is not broadcast; an expander left cancelled by an earlier
                    // intent on this instance also counts.
                    if (cancelled || (loader != null && loader.isCancelled ())
                            || (expander != null && expander.isCancelled ()))
                    {
                        // Loading was cancelled
                        setStatus (PlaylistStatus.CANCELLED_LOADING);
                        broadcastError (filename, null);
                    }
                    else if (playlist != null)
                    {
                        // broadcastPlaylistReady also stores the playlist as loadedPlaylist for
                        // later EXPAND and SAVE intents.
                        broadcastPlaylistReady (filename, playlist,
                                "com.quaririo.kicauburungmasteran.Audio277724.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    }
                    else
                    {
                        // Covers STALE, NOT_FOUND, ERROR_LOADING and a load that failed without an
                        // exception; the STATUS extra tells receivers which one.
                        final Intent notLoadedIntent = new Intent ();
                        notLoadedIntent.setAction ("com.quaririo.kicauburungmasteran.Audio277724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory ("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra ("com.quaririo.kicauburungmasteran.PlaylistManager.extra.STATUS", status.name ());
                        notLoadedIntent.putExtra ("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast (notLoadedIntent);
                    }
                }
            }
            else if ("com.quaririo.kicauburungmasteran.Audio277724.PlaylistManager.action.EXPAND".equals (action))
            {
                // Set before the null check, so even a missing playlist shows as EXPANDING until
                // ERROR_EXPANDING replaces it.
                setStatus (PlaylistStatus.EXPANDING);
                // Save the values of the current playlist
                final Playlist playlist = loadedPlaylist;
                if (playlist != null)
                {
                    final String playlistId = playlist.id;
                    // Each resource ID defaults to 0 when its extra is missing and is passed
                    // unchecked to getStringArray.
                    final int filesArrayId = intent.getIntExtra (
                            "com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesArrayId = intent.getIntExtra (
                            "com.quaririo.kicauburungmasteran.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsArrayId = intent.getIntExtra (
                            "com.quaririo.kicauburungmasteran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesArrayId = intent.getIntExtra (
                            "com.quaririo.kicauburungmasteran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra (
                            "com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME");

                    // A missing filename still passes this test; savePlaylist then reports
                    // ERROR_SAVING instead of writing.
                    final boolean saveAfterExpanding = !"".equals (filename) &&
                            intent.getBooleanExtra ("com.quaririo.kicauburungmasteran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Do the expansion, and if it is completed, save it
                    // when the save flag of the intent is set
                    Playlist expandedPlaylist = null;
                    // A CANCEL that arrived before this point ends the request at once, without
                    // building an expander.
                    if (cancelled)
                    {
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        final Resources resources = getResources ();
                        if (resources != null)
                        {
                            // Stored in the field so onStartCommand and onDestroy can cancel the
                            // expansion while it runs.
                            expander = new Playlist.PlaylistExpander (playlist.id, playlist.name);
                            if (expander != null)
                            {
                                final String[] files = resources.getStringArray (filesArrayId);
                                final String[] titles = resources.getStringArray (titlesArrayId);
                                final String[] descriptions = resources.getStringArray (descriptionsArrayId);
                                final String[] trackTypes = resources.getStringArray (trackTypesArrayId);
                                // Metadata is copied from the loaded playlist so the expanded one
                                // keeps its id, name, description, genre, author and artwork.
                                expander.description = playlist.description;
                                expander.genre = playlist.genre;
                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;
                                expandedPlaylist = expander.expand (files, titles, descriptions, trackTypes).build ();
                            }
                        }
                    }

                    // The expansion of an existing playlist was cancelled
                    if (expander != null && expander.isCancelled ())
                    {
                        // Checked before expandedPlaylist, so a cancelled expansion is never
                        // broadcast even if expand returned a result.
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus (PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist, which the broadcast that follows stores.
                        AudioService.onPlaylistExpanded (expandedPlaylist);
                        // Passing a null filename leaves the FILENAME extra out; the expanded
                        // playlist replaces loadedPlaylist, so a later SAVE writes it.
                        broadcastPlaylistReady (null, expandedPlaylist,
                                "com.quaririo.kicauburungmasteran.Audio277724.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        // Saving runs only after the EXPANDED broadcast, so the status moves
                        // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist (expandedPlaylist, filename);
                    }
                    // The expansion of an existing playlist failed
                    else
                    {
                        setStatus (PlaylistStatus.ERROR_EXPANDING);
                        broadcastError (null, playlistId);
                    }
                }
                else
                {
                    // No playlist has been loaded or set, so there is nothing to expand.
                    setStatus (PlaylistStatus.ERROR_EXPANDING);
                    broadcastError (null, null);
                }
            }
            else if ("com.quaririo.kicauburungmasteran.Audio277724.PlaylistManager.action.SAVE".equals (action))
            {
                // Published before savePlaylist runs, which sets it again when its arguments are
                // valid or replaces it with ERROR_SAVING.
                setStatus (PlaylistStatus.SAVING);
                savePlaylist (loadedPlaylist, intent.getStringExtra
                        ("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.quaririo.kicauburungmasteran.Audio277724.PlaylistManager.action.CANCEL".equals (action))
            {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread for each start, before the intent is queued, so CANCEL takes effect
     * while the worker is still busy; the CANCEL intent itself still reaches onHandleIntent, which
     * ignores it.
     */
    @Override
    public int onStartCommand (final Intent intent, final int flags, final int startId)
    {
        // Cancel any running load or expansion
        if (intent != null &&
                "com.quaririo.kicauburungmasteran.Audio277724.PlaylistManager.action.CANCEL".equals (intent.getAction ()))
        {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();

            // Stops the service, so onDestroy also runs and repeats the cancellation checks.
            stopSelf ();
        }
        return super.onStartCommand (intent, flags, startId);
    }

    // ====================================================================

    private boolean broadcastPlaylistReady (
            final String newFilename, final Playlist newPlaylist, final String successAction)
    {
        // False only for a null playlist, in which case nothing is stored or broadcast.
        final boolean result;
        if (newPlaylist != null)
        {
            final Intent intent = new Intent ();
            intent.setAction (successAction);
            intent.addCategory ("android.intent.category.DEFAULT");
            // Keep the new playlist for later expand and save requests
            loadedPlaylist = newPlaylist;
            // FILENAME is sent for loads and omitted for expansions, which pass null.
            if (newFilename != null)
                intent.putExtra ("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME", newFilename);
            if (newPlaylist != null)
                intent.putExtra ("com.quaririo.kicauburungmasteran.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
            // The PLAYLIST_ID extra lets receivers match this broadcast to the playlist it
            // announces.
            broadcastManager.sendBroadcast (intent);
            result = true;
        }
        else
        {
            result = false;
        }
        return result;
    }
}
