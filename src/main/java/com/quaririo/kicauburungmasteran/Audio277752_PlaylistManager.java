/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * around a single static current playlist that each step reads or replaces. LOAD reads the named
 * asset through a loader, checks its age, and on success publishes the list as current and hands
 * it to AudioService. EXPAND takes that current list, fills it from four string-array resources
 * through an expander, and can chain into a save. Each step records its PlaylistStatus in a
 * volatile field and in shared preferences, where the static readers poll it, and reports its
 * outcome through local broadcasts. CANCEL is intercepted in onStartCommand on the main thread,
 * which flags the service and marks the active loader or expander cancelled.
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

/*
Audio277752 File Playlist System.

Audio277752_PlaylistManager: IntentService that handles the LOAD, EXPAND and SAVE requests for the
current playlist, delegating the work to the playlist loader and the playlist expander, and
broadcasts the outcome. CANCEL is handled in onStartCommand.
*/
public class Audio277752_PlaylistManager extends IntentService
{
    /**
     * Action and broadcast strings share the prefix from getActionPrefix; since that is a static
     * method returning a literal, it can be called while these static fields are initialised.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String EXTRA_FILENAME = "com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.quaririo.kicauburungmasteran.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.quaririo.kicauburungmasteran.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.quaririo.kicauburungmasteran.PlaylistManager.extra.PLAYLIST_ID";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String EXTRA_FILES_RES_ID = "com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.quaririo.kicauburungmasteran.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quaririo.kicauburungmasteran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quaririo.kicauburungmasteran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.quaririo.kicauburungmasteran.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Outcome broadcasts go through LocalBroadcastManager, so only receivers registered in this
     * app's process get them; every one carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * The status is stored under PREF_STATUS_KEY as the enum constant's name, which readStatus
     * turns back into a PlaylistStatus with valueOf.
     */
    public static final String PREFS_FILE_NAME = "com.quaririo.kicauburungmasteran.Audio277752.PlaylistManager";
    private static final String PREF_STATUS_KEY = "STATUS";

    /**
     * Last status set by updateStatus and read by onDestroy and broadcastError; volatile because
     * onDestroy runs on the main thread while requests run on the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so it outlives a service instance between requests; only a successful load or expand
     * (or setCurrentPlaylist) replaces it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Replaced by each load or save; volatile because onStartCommand and onDestroy set its state
     * to CANCELLED from the main thread while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    // Set once a CANCEL request arrives.
    private volatile boolean cancelled;

    /**
     * The name given to IntentService names its worker thread.
     */
    public Audio277752_PlaylistManager() { super(Audio277752_PlaylistManager.class.getSimpleName()); }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a load from this intent
     * accepts any stored timestamp; without the extra, onHandleIntent defaults to one day.
     */
    static Intent createLoadIntent(Context context, String playlistFileAssetName){
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio277752_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileAssetName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the built playlist, or null when the loader was cancelled or failed, or when the
     * file is stale, missing or unreadable; only the last three change the status, so a plain
     * loader failure leaves it at LOADING.
     */
    private Playlist loadPlaylist(String playlistFileAssetName, long maxAgeMs){
        Playlist list = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null)
        {
            try
            {
                // The clock is read before loading so the age compares the stored timestamp with
                // the request's start, not with the end of a slow read.
                long before = System.currentTimeMillis();

                loader.load(this, playlistFileAssetName);

                if(loader.isCancelled() || loader.isFailed()){ return list; }

                // Example: before 1,000,000 and timestamp 900,000 give an age of 100,000 ms, fresh
                // under a one-day limit of 86,400,000; a negative age means a timestamp in the
                // future and is treated as stale too.
                long ageMs = before - loader.timestamp;

                if(maxAgeMs > 0 && (ageMs < 0 || ageMs > maxAgeMs))
                {
                    // A stale file is never turned into a playlist, so null comes back and the
                    // caller broadcasts NOT_LOADED with status STALE.
                    updateStatus(PlaylistStatus.STALE);
                }
                else{
                    list = loader.createPlaylist(this);

                    updateStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the caller makes the list current and broadcasts
                    // LOADED.
                    AudioService.onPlaylistLoaded(list);
                }
            }
            catch (FileNotFoundException e)
            {
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return list;
    }

    /**
     * Gives the status last stored by any instance of this service, or UNKNOWN if none was ever
     * stored; valueOf throws IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx){
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREF_STATUS_KEY)){
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix(){
        return "com.quaririo.kicauburungmasteran.Audio277752.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist list){ currentPlaylist = list; }

    /**
     * Writes through a loader built around the list; success sets SAVED and broadcasts SAVED with
     * the file name, while a null list, a null or empty name, or an IOException all fall through
     * to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist list, String playlistFileAssetName){
        if(list != null && playlistFileAssetName != null && !"".equals(playlistFileAssetName)){
            updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(list) ;
            if(loader == null){
                return;
            }
            try
            {
                loader.write(this, playlistFileAssetName);
                updateStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, playlistFileAssetName);
                broadcastManager.sendBroadcast(broadcast);
                // Returning here skips the shared error path at the end of the method.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileAssetName, null);
    }

    // Keeps the status in memory and stores it in the shared preferences.
    private void updateStatus(PlaylistStatus newStatus){
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        if(prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null){
                editor.putString(PREF_STATUS_KEY, newStatus.name());
                // commit writes before returning, unlike apply, so a readStatus call made right
                // after this sees the new status.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which step failed; file name and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String id){
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if(fileName != null){
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if(id != null){
            broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(broadcast);
    }


    static Playlist getCurrentPlaylist(){ return currentPlaylist; }

    /**
     * These helpers read the stored status rather than the field, so they work from any context
     * without a service instance, and a status left behind by a stopped service still counts.
     */
    static boolean isExpanding(ContextWrapper ctx){
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx){
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx){
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }



    @Override
    public void onCreate(){
        super.onCreate();
        // Set before any request is handled, since every outcome path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        // While saving, the loader is left alone so the write can finish; otherwise a pending or
        // running load is marked cancelled.
        if(status != PlaylistStatus.SAVING){
            if(loader != null && (loader.isPending() || loader.isRunning())){
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(expander != null && (expander.isPending() || expander.isRunning())){
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();

            if(ACTION_LOAD.equals(action))
            {
                // LOADING is stored first so isLoadingOrExpanding reports true while the file is
                // read.
                updateStatus(PlaylistStatus.LOADING);

                final String playlistFileAssetName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                Playlist list = null;

                // A missing or empty name fails at once with ERROR_LOADING and no loader is
                // created.
                if(playlistFileAssetName == null || "".equals(playlistFileAssetName))
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileAssetName, null);
                }
                else{
                    // After loading, a cancel flag on the service, the loader, or an expander left
                    // from an earlier expand overrides the result, so a list loaded just before a
                    // cancel is dropped without being made current.
                    list = loadPlaylist(playlistFileAssetName, maxAgeMillis);

                    // cancelled
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileAssetName, null);
                    }
                    else if(list != null){
                        if(list != null){
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on success, so a failed load keeps the
                            // previous playlist for later EXPAND and SAVE requests.
                            currentPlaylist = list;
                            broadcast.putExtra(EXTRA_FILENAME, playlistFileAssetName);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, list.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                    }
                    else{
                        // EXTRA_STATUS tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                        // still LOADING when the loader reported failure without throwing.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, playlistFileAssetName);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {

                updateStatus(PlaylistStatus.EXPANDING);

                String id = null;
                // Read once into a local so the whole expansion works on one playlist even if the
                // static is replaced meanwhile.
                Playlist working = currentPlaylist;
                if(working != null){
                    id = working.id;
                    // Each of the four ids must name a string-array resource; a missing extra
                    // reads as 0.
                    final int rawFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int rawTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int rawDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int rawTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFileAssetName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is chained only when the flag is set and the name is not empty; a
                    // null name passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(playlistFileAssetName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded = null;
                    // A cancel that arrived before expanding starts ends the request here,
                    // reporting the current playlist's id.
                    if(cancelled){
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, working.id);
                        return;
                    }
                    else if(working != null){
                        Resources resources = getResources();
                        if(resources != null){
                            // The expander starts from the working list's id and name and copies
                            // its descriptive fields, so the expanded list keeps the same identity
                            // while the arrays supply its tracks.
                            expander = new Playlist.PlaylistExpander(working.id, working.name);
                            if(expander != null){

                                final String[] filesArray = resources.getStringArray(rawFilesResId);

                                final String[] titlesArray = resources.getStringArray(rawTitlesResId);

                                final String[] descrArray = resources.getStringArray(rawDescriptionsResId);

                                final String[] trackTypesArray = resources.getStringArray(rawTrackTypesResId);

                                expander.description = working.description;
                                expander.source = working.source;
                                expander.category = working.category;
                                expander.notes = working.notes;

                                expanded = expander.expand(filesArray, titlesArray, descrArray, trackTypesArray).build();
                            }
                        }
                    }
                    // A cancel during expansion discards the result even when one was built.
                    if(expander != null && expander.isCancelled()){
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if(expanded != null){
                        updateStatus(PlaylistStatus.EXPANDED);
                        // Order: AudioService first, then the list becomes current and EXPANDED is
                        // broadcast, then the optional save, whose own broadcast follows EXPANDED.
                        AudioService.onPlaylistExpanded(expanded);

                        if(expanded != null){
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if(saveAfterExpanding){
                            savePlaylist(expanded, playlistFileAssetName);
                        }
                    }
                    else{
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else{
                    // With no current playlist, for example before any load succeeded, expansion
                    // fails with neither file name nor id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action)){
                // SAVING is set here and again inside savePlaylist; whatever is current is saved,
                // and a null current playlist ends in ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if(ACTION_CANCEL.equals(action)){
                // Handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches the request already running instead of waiting behind it; the CANCEL intent
            // itself still reaches onHandleIntent, which ignores it.
            if(ACTION_CANCEL.equals(action)){
                // This flag is only ever set to true, so on this instance it blocks every later
                // load and expand as cancelled.
                cancelled = true;

                // Load/save.
                if(loader != null){
                    // A save also runs through loader, so a cancel can mark a save's loader
                    // cancelled too, unlike onDestroy.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Expand.
                if(expander != null){
                    expander.cancel();
                }

                // stopSelf asks the system to stop the service; onDestroy then again cancels a
                // running expander and, unless saving, the loader.
                stopSelf();
            }
        }

        // The superclass call queues the intent for onHandleIntent, CANCEL included.
        return super.onStartCommand(intent, flags, startId);
    }
}
