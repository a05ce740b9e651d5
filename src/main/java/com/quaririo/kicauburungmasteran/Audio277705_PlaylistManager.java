/*
 * Runs playlist work one intent at a time on the IntentService worker thread: LOAD reads a
 * playlist file, EXPAND fills the current playlist with tracks from resource string arrays, and
 * SAVE writes it back to a file. The static currentPlaylist carries the result between these
 * steps: a load sets it, an expand reads and replaces it, and a save writes it. Each step records
 * its progress with setStatus, both in a volatile field and in SharedPreferences, so other
 * components can query it without holding this service. Results go out as local broadcasts. CANCEL
 * is caught in onStartCommand on the main thread so that it can reach the task that is running.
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

public class Audio277705_PlaylistManager extends IntentService {

  /**
   * Extra keys use this prefix, which differs from the action and broadcast prefixes, so senders
   * and receivers must use these exact constants.
   */
  private static final String EXTRA_PREFIX =
    "com.quaririo.kicauburungmasteran.PlaylistManager.extra";
  private static final String BROADCAST_PREFIX =
    "com.quaririo.kicauburungmasteran.Audio277705.PlaylistManager.broadcast";
  private static final String ACTION_PREFIX =
    "com.quaririo.kicauburungmasteran.Audio277705.PlaylistManager";

  private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

  /**
   * Sent through LocalBroadcastManager, so only receivers in this app's process get them.
   */
  private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
  private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
      BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";

  /**
   * Resource ids read with a default of 0, so an intent that omits one passes 0 to getStringArray.
   */
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";

  // Maximum age of a playlist before it is considered expired in milliseconds (24 hours in this
  // case).
  private static final long MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000;

  /**
   * Set in onCreate, which runs before any onHandleIntent call, and used for every broadcast.
   */
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
   * them on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Holds the reader during a load and the writer during a save, because savePlaylist reuses the
   * same loader type.
   */
  private volatile Playlist.PlaylistLoader loadTask;
  private volatile Playlist.PlaylistExpander expandTask;

  /**
   * Static so the playlist outlives this instance; the service stops once its queue is empty, so a
   * load and a later expand may run on different instances.
   */
  private static Playlist currentPlaylist;

  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  public Audio277705_PlaylistManager() {
    super("Audio277705_PlaylistManager");
  }

  /**
   * Ends in a dot so callers can test whether an action string starts with this service's prefix.
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX + ".";
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A queued CANCEL would only reach onHandleIntent after the running work ends, so it is
    // handled here by flagging both tasks directly. The intent is still passed to super, so it
    // also gets queued and reaches the empty branch below.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loadTask != null) {
        loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expandTask != null) {
        expandTask.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // While SAVING, loadTask is the writer, so a write in progress is left alone when the service
    // is destroyed.
    if (status != PlaylistStatus.SAVING && loadTask != null
        && (loadTask.isPending() || loadTask.isRunning())) {
      loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
      expandTask.cancel();
    }
    super.onDestroy();
  }

  /**
   * commit writes synchronously, so a getStatus call made right after this returns already sees
   * the new value.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences preferences =
        getSharedPreferences("com.quaririo.kicauburungmasteran.Audio277705.PlaylistManager",
                             Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException if
   * the stored name matches no PlaylistStatus constant.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences =
        context.getSharedPreferences("com.quaririo.kicauburungmasteran.Audio277705.PlaylistManager",
                                     Context.MODE_PRIVATE);
    if (preferences != null && preferences.contains("STATUS")) {
      String statusName = preferences.getString("STATUS",
                                                PlaylistStatus.UNKNOWN.name());
      result = PlaylistStatus.valueOf(statusName);
    }
    return result;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Carries the current status name so receivers can tell which phase failed; filename and
   * playlist id are added only when they are non-null.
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
    localBroadcastManager.sendBroadcast(intent);
  }

  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Audio277705_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * A max age of 0 turns off the staleness check, since loadPlaylist tests only when
   * maxAgeInMillis > 0. Intents without this extra get the 24-hour default in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio277705_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null on cancel, failure, staleness, a missing file or an IO error, and status tells
   * these cases apart. loadTask is assigned before load so a cancel can reach it. With a max age
   * of 86400000, start 90000000 and a timestamp of 1000, the age is 89999000, so the result is
   * STALE; a timestamp later than start gives a negative age, which is also STALE.
   */
  private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
    Playlist result = null;
    loadTask = new Playlist.PlaylistLoader();
    if (loadTask != null) {
      try {
        long start = System.currentTimeMillis();
        loadTask.load(this, filename);
        if (!loadTask.isCancelled() && !loadTask.isFailed()) {
          long playlistAge = start - loadTask.timestamp;
          if (maxAgeInMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeInMillis)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            result = loadTask.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService learns of the playlist here, before the LOADED broadcast in
            // onHandleIntent.
            AudioService.onPlaylistLoaded(result);
          }
        }
      } catch (FileNotFoundException notFound) {
        // FileNotFoundException is a subclass of IOException, so it must be caught first to get
        // NOT_FOUND.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  /**
   * Null or empty input gives ERROR_SAVING with no write. Otherwise loadTask is replaced by a
   * writer wrapping the playlist, and onDestroy's SAVING check keeps that writer from being
   * cancelled.
   */
  private void savePlaylist(Playlist playlistToSave, String filename) {
    if (playlistToSave == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    loadTask = new Playlist.PlaylistLoader(playlistToSave);
    if (loadTask != null) {
      try {
        loadTask.write(this, filename);
        // SAVED is set only after write returns without throwing.
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // An intent without this extra gets 24 hours; createLoadIntent puts 0.
        long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                  MAX_PLAYLIST_AGE_MILLISECS);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
        // These flags are checked even when a playlist came back. A cancel that arrives after a
        // good load still reports CANCELLED_LOADING and leaves currentPlaylist unchanged, though
        // loadPlaylist has already notified AudioService.
        if (cancelled
            || loadTask != null && loadTask.isCancelled()
            || expandTask != null && expandTask.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else {
          if (playlist != null) {
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is set before the broadcast, so receivers that call
              // getCurrentPlaylist see the new playlist.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              localBroadcastManager.sendBroadcast(broadcastIntent);
            }
          } else {
            // EXTRA_STATUS holds whatever loadPlaylist left, such as STALE or NOT_FOUND, so
            // receivers can choose how to respond.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        // Expansion needs a playlist that an earlier load, expand or setCurrentPlaylist call
        // placed in currentPlaylist.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlistToExpand = currentPlaylist;
        if (playlistToExpand == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String currentPlaylistId = playlistToExpand.id;
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename is not equal to "", so it passes this test; savePlaylist then rejects it
        // with ERROR_SAVING.
        boolean saveAfterExpanding = !"".equals(filename)
            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        Playlist expandedPlaylist = null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistToExpand.id);
          return;
        } else if (playlistToExpand != null) {
          Resources resources = getResources();
          if (resources != null) {
            expandTask = new Playlist.PlaylistExpander(playlistToExpand.id,
                                                       playlistToExpand.name);
            if (expandTask != null) {
              // The four arrays are passed to expand side by side; an id of 0 from a missing extra
              // makes getStringArray throw Resources.NotFoundException.
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              // Copies the source playlist's metadata so the expanded playlist keeps it.
              expandTask.description = playlistToExpand.description;
              expandTask.artwork = playlistToExpand.artwork;
              expandTask.category = playlistToExpand.category;
              expandTask.genre = playlistToExpand.genre;
              expandedPlaylist = expandTask.expand(files, titles, descriptions, trackTypes)
                  .build();
            }
          }
        }
        // Cancellation wins over a result: a cancelled expand reports CANCELLED_EXPANDING even if
        // expandedPlaylist was built.
        if (expandTask != null && expandTask.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylistId);
        } else if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told before currentPlaylist is replaced and the EXPANDED broadcast
          // goes out.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
          }
          // Runs after the EXPANDED broadcast, so status then moves on to SAVING and ends as SAVED
          // or ERROR_SAVING.
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, currentPlaylistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Saves whatever currentPlaylist holds; savePlaylist sets SAVING again, or ERROR_SAVING if
        // the playlist or filename is missing.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlistToSave = currentPlaylist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlistToSave, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }
}
