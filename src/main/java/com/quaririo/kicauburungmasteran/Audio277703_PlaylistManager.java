/*
 * Runs playlist jobs on an IntentService worker thread. Each intent asks for one job: load a
 * playlist file, expand the loaded playlist with tracks from string-array resources, or save a
 * playlist to a file. Each step writes its PlaylistStatus to a field and to private
 * SharedPreferences, so the static getStatus and is… helpers can read it from any ContextWrapper.
 * Results go out as local broadcasts. A successful load or expansion stores the playlist in the
 * static loadedPlaylist, which EXPAND and SAVE read, so a LOAD must succeed before either has
 * anything to work on. CANCEL is handled in onStartCommand, which flags the current loader or
 * expander and stops the service.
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

public class Audio277703_PlaylistManager extends IntentService {
    //---------------------------------------------------------------------------------
    // METODE BAKU
    //---------------------------------------------------------------------------------
    public  Audio277703_PlaylistManager() {
        // The string names the worker thread; queued intents are handled on it one at a time, in
        // arrival order.
        super("Audio277703_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcaster must exist before any intent is handled, since every result path sends
        // through mBroadcaster.
        this.mBroadcaster = LocalBroadcastManager.getInstance( this );
    }

    /**
     * Runs after stopSelf() or once the queue is empty. While SAVING, this.loader is the writer
     * created by savePlaylist, so it is left alone; otherwise unfinished work is flagged so the
     * worker thread can stop.
     */
    @Override
    public void onDestroy() {
        // Don't cancel the loader while the playlist is being saved.
        if ( this.status != PlaylistStatus.SAVING && this.loader != null &&
                ( this.loader.isPending() || this.loader.isRunning() ) )
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if ( this.expander != null && ( this.expander.isPending() || this.expander.isRunning() ) )
            this.expander.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the worker thread for each queued intent; a null intent or an unknown action does
     * nothing. Every branch sets its working status first and ends with at least one result
     * broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Saat ada intent baru, cek isinya
        // dan invoke handler
        if ( intent != null )
        {
            String action = intent.getAction();

            if ( ACTION_LOAD.equals( action ) )
            {
                // Load the playlist.
                setStatus( PlaylistStatus.LOADING );
                String fileName = intent.getStringExtra( EXTRA_FILENAME );
                // Default maximum age: one day.
                long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L );
                // A null or empty name fails before a loader is created; broadcastError leaves out
                // the file-name extra when the name is null.
                if ( fileName == null || "".equals( fileName ) )
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( fileName, null );
                }
                else
                {
                    Playlist playlist = loadPlaylist( fileName, maxAgeMillisecs );
                    // Cancellation is checked after loading and wins even if a playlist was built.
                    // That playlist is then not stored in loadedPlaylist, though
                    // AudioService.onPlaylistLoaded may already have received it.
                    if ( this.cancelled ||
                            ( this.loader != null && this.loader.isCancelled() ) ||
                            ( this.expander != null && this.expander.isCancelled() ) )
                    {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );

                        // The cancellation is broadcast as an error.
                        broadcastError( fileName, null );
                    }
                    else if ( playlist == null )
                    {
                        // Tell the listeners that the playlist has not been loaded.
                        Intent broadcast = new Intent();
                        // The status extra carries whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader reported failure without
                        // throwing.
                        broadcast.setAction( ACTION_PLAYLIST_NOT_LOADED );
                        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                        broadcast.putExtra( EXTRA_STATUS, this.status.name() );
                        broadcast.putExtra( EXTRA_FILENAME, fileName );
                        this.mBroadcaster.sendBroadcast( broadcast );
                    }
                    else
                    {
                        // This also stores the playlist in loadedPlaylist, which later EXPAND and
                        // SAVE intents read.
                        broadcastLoadingComplete( fileName, playlist );
                    }
                }
            }
            else if ( ACTION_EXPAND.equals( action ) )
            {
                // Expand the loaded playlist with the tracks from the resource arrays.
                setStatus( PlaylistStatus.EXPANDING );

                // EXPAND works only on the playlist left by an earlier successful LOAD or EXPAND;
                // with none, it reports ERROR_EXPANDING with no file name or id.
                Playlist original = Audio277703_PlaylistManager.loadedPlaylist;
                if ( original != null )
                {
                    String originalId = original.id;
                    Playlist expanded = null;

                    // A missing extra gives id 0. Callers must supply real string-array resource
                    // ids, because all four arrays are read with getStringArray.
                    int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    String expandedFileName = intent.getStringExtra( EXTRA_FILENAME );
                    // Saving needs the boolean extra and a name that is not empty. A missing
                    // (null) name passes this test, but savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = ! ( "".equals( expandedFileName ) ) &&
                            intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

                    // This flag is checked only once, before any arrays are read. A CANCEL that
                    // arrives during expansion is caught by expander.isCancelled() below.
                    if ( this.cancelled )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );

                        // The cancellation is broadcast as an error.
                        broadcastError( null, original.id );
                        return;
                    }
                    else if ( original != null )
                    {
                        Resources res = getResources();
                        if ( res != null )
                        {
                            // The expander is kept in the field so that onStartCommand and
                            // onDestroy can cancel it from the main thread.
                            this.expander = new Playlist.PlaylistExpander( original.id, original.name );
                            if ( this.expander != null )
                            {
                                String[] files = res.getStringArray( filesResId );
                                String[] titles = res.getStringArray( titlesResId );
                                String[] descriptions = res.getStringArray( descriptionsResId );
                                String[] trackTypes = res.getStringArray( trackTypesResId );

                                // The original's metadata is copied onto the expander so the
                                // expanded playlist keeps it.
                                this.expander.notes = original.notes;
                                this.expander.author = original.author;
                                this.expander.description = original.description;
                                this.expander.artwork = original.artwork;

                                // A cancel() from the main thread during this call is picked up by
                                // the isCancelled check that follows.
                                expanded = this.expander.expand( files, titles, descriptions, trackTypes ).build();
                            }
                        }
                    }

                    // As in LOAD, cancellation wins over a built result.
                    if ( this.expander != null && this.expander.isCancelled() )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );

                        // The cancellation is broadcast as an error.
                        broadcastError( null, originalId );
                    }
                    else if ( expanded != null )
                    {
                        // Success! Broadcast
                        setStatus( PlaylistStatus.EXPANDED );

                        // The service is told about the expanded playlist.
                        AudioService.onPlaylistExpanded( expanded );

                        // Order: AudioService is told first, then listeners get PLAYLIST_EXPANDED,
                        // which also replaces loadedPlaylist. Saving comes last, so its broadcast
                        // follows the expanded one.
                        broadcastExpandingComplete( expanded );

                        if ( saveAfterExpanding )
                        {
                            // Now save to the destination file name specified.
                            savePlaylist( expanded, expandedFileName );
                        }
                    }
                    else
                    {
                        // Reached when no Resources were available or the build produced no
                        // playlist.
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, originalId );
                    }
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            }
            else if ( ACTION_SAVE.equals( action ) )
            {
                // Save the playlist into the specified destination file name.
                setStatus( PlaylistStatus.SAVING );
                // SAVE writes whatever loadedPlaylist holds. If nothing was loaded, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = Audio277703_PlaylistManager.loadedPlaylist;
                String fileName = intent.getStringExtra( EXTRA_FILENAME );

                savePlaylist( playlist, fileName );
            }
            else if ( ACTION_CANCEL.equals( action ) )
            {
                // Nothing to do here: onStartCommand() already handles the cancellation.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it. That lets
     * CANCEL reach work already running on the worker thread; the fields it sets are volatile so
     * that thread sees the change.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancellation is handled here right away instead of
        // waiting in the queue of onHandleIntent().
        if (intent != null) {
            String action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action)) {
                // Nothing in this class resets the flag, so it holds for the rest of this service
                // instance's life.
                this.cancelled = true;

                if ( this.loader != null )
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if ( this.expander != null )
                    this.expander.cancel();
                
                // stopSelf() leads to onDestroy. The CANCEL intent is still passed on to the
                // queue, where onHandleIntent has nothing to do for it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Uses a new PlaylistLoader kept in this.loader so a cancel can reach it. Returns a playlist
     * only when loading is not cancelled, has not failed, and passes the freshness check;
     * otherwise it returns null with the matching status set.
     */
    private Playlist loadPlaylist(String file, long maxAgeMilliSecs) {
        Playlist results = null;

        this.loader = new Playlist.PlaylistLoader();
        
        if ( this.loader != null ) {
            try {
                // Taken before loading, so the age is measured from when loading began.
                long now = System.currentTimeMillis();

                this.loader.load( this, file );

                if ( ! this.loader.isCancelled() && ! this.loader.isFailed() )
                {
                    // Freshness check.
                    long age = (now - this.loader.timestamp);
                    // Example: with a limit of 86400000 and a file stamped 90000000 ms before now,
                    // the age exceeds the limit and the result is STALE. A timestamp later than
                    // now gives a negative age, which is also STALE.
                    if ( maxAgeMilliSecs > 0 && ( age < 0 || age > maxAgeMilliSecs ) )
                    {
                        setStatus( PlaylistStatus.STALE );
                        
                        return null;
                    }

                    results = this.loader.createPlaylist( this );
                    
                    setStatus( PlaylistStatus.FRESH );

                    // AudioService is told here, before the caller checks for cancellation and
                    // broadcasts.
                    AudioService.onPlaylistLoaded( results );
                }
            }
            catch (FileNotFoundException e) { setStatus( PlaylistStatus.NOT_FOUND ); }
            catch (IOException e) { e.printStackTrace(); setStatus( PlaylistStatus.ERROR_LOADING ); }
        }

        return results;
    }

    /**
     * Reads the status saved by setStatus, so it works without a service instance; it gives
     * UNKNOWN if nothing has been saved yet. The saved string is always a PlaylistStatus name()
     * written by setStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus results = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences( Audio277703_PlaylistManager.PREFERENCES, Context.MODE_PRIVATE );

        if ( prefs != null && prefs.contains( PREFERENCE_STATUS ) )
            results = PlaylistStatus.valueOf( prefs.getString( PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name() ) );

        return results;
    }

    /**
     * Every command and broadcast action name starts with this prefix.
     */
    public static String getActionPrefix() { return ACTION_PREFIX; }

    //---------------------------------------------------------------------------------
    // PRIVAT
    //---------------------------------------------------------------------------------
    // Data
    private final static String ACTION_PREFIX = "com.quaririo.kicauburungmasteran.Audio277703.PlaylistManager.";
    /**
     * Private preferences file that holds the last status under PREFERENCE_STATUS.
     */
    private final static String PREFERENCES = "com.quaririo.kicauburungmasteran.Audio277703.PlaylistManager";
    private final static String PREFERENCE_STATUS = "STATUS";
    //  Command to the service
    private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.quaririo.kicauburungmasteran.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_FILENAME = "com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_PLAYLIST_ID = "com.quaririo.kicauburungmasteran.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_STATUS = "com.quaririo.kicauburungmasteran.PlaylistManager.extra.STATUS";
    private final static String EXTRA_FILES_RES_ID = "com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.quaririo.kicauburungmasteran.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.quaririo.kicauburungmasteran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.quaririo.kicauburungmasteran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.quaririo.kicauburungmasteran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    //  Broadcast from service
    private final static String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private final static String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private final static String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private final static String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";  
    private final static String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";  

    private volatile boolean
        // Is set true when a cancel intent arrives; used to cancel loading/expansion.
        cancelled;
    /**
     * Holds the last value set by setStatus; broadcastError and onDestroy read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager mBroadcaster;

    // Current state.
    private static Playlist loadedPlaylist = null;
    // Here are the members that a cancellation needs in order to stop the work.
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Each operation replaces these objects, and they stay in place after the work ends, so a
     * later CANCEL may flag an object whose work is already done.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Sets max age to 0, so playlists loaded through this intent are never treated as stale.
     */
    static Intent createLoadIntent( Context context, String file ) {
        Intent loadIntent = new Intent( ACTION_LOAD, null, context, Audio277703_PlaylistManager.class );
        loadIntent.putExtra( EXTRA_FILENAME, file );
        loadIntent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0l );
        return loadIntent;
    }

    /**
     * Static, so the playlist is shared by every instance in the process. setLoadedPlaylist lets
     * other code replace what EXPAND and SAVE work on.
     */
    static Playlist getLoadedPlaylist() { return Audio277703_PlaylistManager.loadedPlaylist; }
    static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }

    /**
     * These go by the saved status, which keeps its last value after the service stops.
     */
    static boolean isExpanding(ContextWrapper cw) { return ( getStatus(cw) == PlaylistStatus.EXPANDING ); }
    static boolean isLoadingOrExpanding(ContextWrapper cw) { PlaylistStatus status = getStatus(cw); return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ); }
    static boolean isSavingOrExpanding(ContextWrapper cw) { PlaylistStatus status = getStatus(cw); return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ); }

    /**
     * Writes through a new PlaylistLoader that wraps the playlist and replaces this.loader; this
     * is why onDestroy skips the loader while SAVING. A null playlist, a null or empty name, or an
     * IOException all end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist( Playlist playlist, String fileName ) {
        if ( playlist != null && fileName != null && ! "".equals( fileName ) ) {
            // Save the playlist into the specified destination file name.
            setStatus( PlaylistStatus.SAVING );

            this.loader = new Playlist.PlaylistLoader( playlist );
            if ( this.loader == null )
                return;
            
            try
            {
                this.loader.write( this, fileName );

                setStatus( PlaylistStatus.SAVED );

                Intent broadcast = new Intent();
                broadcast.setAction( ACTION_PLAYLIST_SAVED );
                broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                broadcast.putExtra( EXTRA_FILENAME, fileName );
                this.mBroadcaster.sendBroadcast( broadcast );
                return;
            }
            catch (IOException e ) { e.printStackTrace(); }
        }

        // We only get to here if there was an error.
        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( fileName, null );
    }

    /**
     * Updates the field and saves the name with commit(), which writes synchronously on the
     * calling thread, so getStatus sees the new value once this returns.
     */
    private void setStatus( PlaylistStatus newStatus ) {
        this.status = newStatus;

        SharedPreferences prefs = getSharedPreferences( Audio277703_PlaylistManager.PREFERENCES, Context.MODE_PRIVATE );

        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();

            if ( editor != null )
            {
                editor.putString( PREFERENCE_STATUS, newStatus.name() );
                editor.commit();
            }
        }
    }
    
    /**
     * Failures and cancellations all go out as ACTION_ERROR; receivers tell them apart by the
     * status extra. The file name and playlist id are added only when they are not null.
     */
    private void broadcastError( String fileName, String playlistId ) {
        Intent broadcast = new Intent();
        
        broadcast.setAction( ACTION_ERROR );
        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
        broadcast.putExtra( EXTRA_STATUS, this.status.name() );
        if ( fileName != null )
            broadcast.putExtra( EXTRA_FILENAME, fileName );
        if ( playlistId != null )
            broadcast.putExtra( EXTRA_PLAYLIST_ID, playlistId );

        this.mBroadcaster.sendBroadcast( broadcast );
    }

    private void broadcastLoadingComplete( String fileName, Playlist playlist ) {
        // Let the app know we have produced a playlist.
        Intent broadcast = new Intent();
        
        broadcast.setAction( ACTION_PLAYLIST_LOADED );
        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
        
        // Set before sending, so a receiver that starts EXPAND or SAVE in response finds the
        // playlist.
        Audio277703_PlaylistManager.loadedPlaylist = playlist;
        broadcast.putExtra( EXTRA_FILENAME, fileName );
        broadcast.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
        
        this.mBroadcaster.sendBroadcast( broadcast );
    }

    /**
     * Replaces loadedPlaylist with the expanded playlist, so a later EXPAND or SAVE starts from
     * it.
     */
    private void broadcastExpandingComplete( Playlist playlist ) {
        // Let the app know we have produced an expanded playlist.
        Intent broadcast = new Intent();
        
        broadcast.setAction( ACTION_PLAYLIST_EXPANDED );
        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
        
        Audio277703_PlaylistManager.loadedPlaylist = playlist;
        broadcast.putExtra( EXTRA_PLAYLIST_ID, playlist.id );

        this.mBroadcaster.sendBroadcast( broadcast );
    }
}
