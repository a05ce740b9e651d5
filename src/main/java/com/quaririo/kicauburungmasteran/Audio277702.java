/*
 * Lists one playlist's tracks in a RecyclerView and controls their playback through a bound
 * AudioService. Play, pause, stop, previous and next are sent to the service as intents, and its
 * local broadcasts drive the seek bar, the time texts, the title and the play/pause buttons. The
 * playlist is either built straight from resource arrays or, when it is expandable, loaded,
 * expanded and saved by Audio277702_PlaylistManager; that manager's broadcasts replace the
 * activity's list and hand it to the service. Shuffle and repeat modes are stored in shared
 * preferences and copied to both the activity's list and the service's list. A per-track context
 * menu offers track info, setting a sound behind write-settings and storage permissions, sharing,
 * and cache actions. The binding and receivers are set up in onStart and removed in onStop, so
 * views follow the service only while the activity is started.
 */
package com.quaririo.kicauburungmasteran;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that lists and plays the tracks of the Audio277702 playlist.
 */
public class Audio277702 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Background pass that reconciles the cache service's per-item records with the files on disk
     * and with the playback service's current item. It returns whether any record was rewritten,
     * so that onPostExecute redraws the list only when something changed.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        /**
         * Outer activity whose playlist, services and hasCachedFile the task reads. doInBackground
         * dereferences it without a null check, so it must be assigned before execute.
         */
        Audio277702 activity;

        /**
         * Walks the playlist index by index and yields Boolean TRUE if at least one record was
         * rewritten. With a player bound it also writes PLAYING, STREAMING or PAUSED for the
         * service's current item and sets other PLAYING/STREAMING records to STOPPED. With no
         * player it only repairs cached flags and DOWNLOADED states. With no playlist or no cache
         * service it returns FALSE without touching any record.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null)
            {
                // Both policy values are read once per pass, so every item in the pass sees the
                // same storage and download decision.
                boolean storageAvailable = NetworkPolicy.isStorageAvailable();
                boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
                if (this.activity.audioService != null)
                {
                    // When the service plays a different list, the current item is taken as
                    // AudioItem.empty(). The sameList checks further down keep any match against
                    // that item from changing a state.
                    boolean sameList = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = sameList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < playlistSize; i++)
                    {
                        // Cancellation is checked before each item, so the cancel(true) in onStop
                        // ends the loop at the next index rather than after the whole list.
                        if (isCancelled())
                        {
                            break;
                        }
                        else
                        {
                            AudioItem item = this.activity.playlist.getItem(i);
                            // A null item has no uri to look up and is skipped; it cannot be the
                            // current item either.
                            if (item != null)
                            {
                                String uri = item.uri;
                                boolean sameItem = item.isSameAs(currentItem);
                                // Only uris the cache service already tracks are reconciled here;
                                // an untracked uri still reaches the current-item check below.
                                if (this.activity.audioCacheService.hasItem(uri))
                                {
                                    CacheItem cacheEntry = this.activity.audioCacheService.getCacheItem(uri);
                                    // This check and the next one repair two kinds of drift
                                    // between the cache index and the disk. A flag can be set
                                    // while the file is gone, or storage can become unavailable.
                                    // A DOWNLOADED state can lack the flag while the file exists.
                                    if (cacheEntry.cached) // cached flag is set
                                    {
                                        // When storage is not available, the flag is cleared
                                        // even if the file still exists. The flag
                                        // therefore means "cached and usable", not just "a file
                                        // exists".
                                        if (!(storageAvailable && this.activity.hasCachedFile(cacheEntry.fileName))) // no cache file
                                        {
                                            this.activity.audioCacheService.setItemFlag(uri, false);
                                            changed = true;
                                        }
                                    }
                                    else if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED) // no cache flag but marked as cached
                                    {
                                        if (storageAvailable && this.activity.hasCachedFile(cacheEntry.fileName)) // has cache file
                                        {
                                            this.activity.audioCacheService.setItemFlag(uri, true);
                                        }
                                        else // no cache file
                                        {
                                            this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        // changed is set in both DOWNLOADED branches because
                                        // either the flag or the state was rewritten.
                                        changed = true;
                                    }

                                    CacheItem.CacheState itemState = cacheEntry.state;
                                    // When queued downloads are allowed, any item still QUEUED
                                    // is pushed to download on this pass. Live streams and
                                    // non-downloadable items stay queued.
                                    if (downloadAllowed && itemState == CacheItem.CacheState.QUEUED)
                                    {
                                        if (item.isCacheable() && !item.type.isLiveStream()) // live streams are not downloaded
                                        {
                                            this.activity.audioCacheService.downloadFile(item.uri);
                                        }
                                    }
                                    else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                    {
                                        // A PLAYING or STREAMING record that is not the service's
                                        // current item in this same list is out of date, so it is
                                        // reset to STOPPED. When the service is on another list,
                                        // every such record in this list is reset.
                                        if (!sameList || !sameItem) // not the current item
                                        {
                                            this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                                // For the item the service is on in this same list, the record is
                                // overwritten with the live state whether or not hasItem found it.
                                // When the service is neither playing nor paused, the record is
                                // left as it was.
                                if (sameList && sameItem)
                                {
                                    if (this.activity.audioService.isPlaying())
                                    {
                                        // The service's isStreaming result picks between the
                                        // STREAMING and PLAYING states.
                                        this.activity.audioCacheService.setItemState(uri, this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                    else if (this.activity.audioService.isPaused())
                                    {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no player bound there is no current item, so this loop only repairs the
                    // cached flag and the DOWNLOADED state. It uses continue to skip items whose
                    // record already agrees with the disk.
                    int playlistSize = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < playlistSize; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        else
                        {
                            AudioItem item = this.activity.playlist.getItem(i);
                            if (item != null)
                            {
                                String uri = item.uri;
                                if (this.activity.audioCacheService.hasItem(uri))
                                {
                                    CacheItem cacheEntry = this.activity.audioCacheService.getCacheItem(uri);
                                    if (cacheEntry.cached) // cached flag is set
                                    {
                                        if (storageAvailable && this.activity.hasCachedFile(cacheEntry.fileName)) // has cache file
                                        {
                                            // Flag set and file present: the record is consistent,
                                            // and continue skips setting changed.
                                            continue;
                                        }
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                    }
                                    else // no cache flag
                                    {
                                        // A record that is neither flagged nor DOWNLOADED has
                                        // nothing to repair.
                                        if (cacheEntry.state != CacheItem.CacheState.DOWNLOADED)
                                        {
                                            continue;
                                        }
                                        // marked as cached
                                        if (storageAvailable && this.activity.hasCachedFile(cacheEntry.fileName)) // has cache file
                                        {
                                            this.activity.audioCacheService.setItemFlag(uri, true);
                                        }
                                        else // no cache file
                                        {
                                            this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                    }

                                    // Reached only after one of the repairs above, because
                                    // consistent records leave the iteration earlier through
                                    // continue.
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null)
            {
                AudioCacheService service = this.activity.audioCacheService;
            }
            // The result is boxed so that onPostExecute can cast it back; for a null playlist or a
            // missing cache service it is FALSE.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread. A cancelled task or an unchanged set of records leaves the list
         * alone; otherwise the whole adapter is redrawn, since the pass does not track which rows
         * changed.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue() && this.activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts. A loaded or expanded list replaces the
     * activity's playlist, keeps the stored shuffle and repeat modes, is handed to the service and
     * redrawn. A list that could not be loaded triggers an expand, and an expand error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean refreshServicePlaylist;
            if ("com.quaririo.kicauburungmasteran.Audio277702.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before this.playlist is replaced, so it asks whether the service was on
                // the old list or had no list at all; only then is the service switched to the new
                // list further down.
                refreshServicePlaylist = Audio277702.this.audioService != null
                    && (Audio277702.this.audioService.getPlaylist() == null || Audio277702.this.audioService.getPlaylist().isSameAs(Audio277702.this.playlist));

                // The modes come from preferences rather than from the loaded list, so the user's
                // current choice overrides whatever the stored list carried.
                Playlist.RepeatMode repeatMode = Audio277702.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio277702.this.getShuffleMode();
                // When the manager has no current playlist, the event changes nothing.
                Playlist newPlaylist = Audio277702_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    Audio277702.this.playlist = newPlaylist;
                    Audio277702.this.playlist.repeatMode = repeatMode;
                    Audio277702.this.playlist.shuffleMode = shuffleMode;

                    // updateServicePlaylist keeps the service's playing track selected in the new
                    // list when it can find it. The setPlaylist call further down repeats the
                    // handoff only if the service was on the old list or had none.
                    Audio277702.this.updateServicePlaylist(Audio277702.this.playlist);

                    Audio277702.this.refreshPlaylistView();

                    Audio277702.this.updateIndicators();

                    // Only the loaded case saves here. The expand request already carries
                    // SAVE_AFTER_EXPANDING, so the expanded case does not call savePlaylist.
                    Audio277702.this.savePlaylist();

                    if (refreshServicePlaylist)
                    {
                        Audio277702.this.audioService.setPlaylist(Audio277702.this.playlist);
                        // A new list starts with a fresh start position. Otherwise a position
                        // left from the old list would carry over.
                        Audio277702.this.audioService.startPosition = 0;
                    }

                    Audio277702.this.updateControls();

                    // A paused service on this list starts the blinking time display again, which
                    // otherwise starts only on a Paused state broadcast.
                    if (Audio277702.this.audioService != null && Audio277702.this.isPlayingPlaylist() && Audio277702.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        Audio277702.this.startBlink();
                    }
                }
            }
            else if ("com.quaririo.kicauburungmasteran.Audio277702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved list could be loaded, the list is rebuilt from the resource arrays
                // by an expand request; its result comes back as PLAYLIST_EXPANDED.
                Audio277702.this.expandPlaylist();
            }
            else if ("com.quaririo.kicauburungmasteran.Audio277702.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handoff as the loaded case, except that nothing is saved and the controls
                // are not refreshed. The refresh animation is stopped even when no list came back.
                refreshServicePlaylist = Audio277702.this.audioService != null
                    && (Audio277702.this.audioService.getPlaylist() == null || Audio277702.this.audioService.getPlaylist().isSameAs(Audio277702.this.playlist));

                Playlist.RepeatMode repeatMode = Audio277702.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio277702.this.getShuffleMode();
                Playlist newPlaylist = Audio277702_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    Audio277702.this.playlist = newPlaylist;
                    Audio277702.this.playlist.repeatMode = repeatMode;
                    Audio277702.this.playlist.shuffleMode = shuffleMode;

                    Audio277702.this.updateServicePlaylist(Audio277702.this.playlist);

                    Audio277702.this.refreshPlaylistView();

                    Audio277702.this.updateIndicators();

                    if (refreshServicePlaylist)
                    {
                        Audio277702.this.audioService.setPlaylist(Audio277702.this.playlist);
                        Audio277702.this.audioService.startPosition = 0;
                    }
                }

                Audio277702.this.stopRefreshAnimation();
            }
            else if ("com.quaririo.kicauburungmasteran.Audio277702.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // nothing to do
            }
            else if ("com.quaririo.kicauburungmasteran.Audio277702.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The extra must hold an exact PlaylistStatus name for valueOf. Only
                // ERROR_EXPANDING leads to an action: it stops the animation that expandPlaylist
                // started.
                String statusExtra = intent.getStringExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.STATUS");
                if (statusExtra != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio277702.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Copies the playback service's broadcasts into the control bar. Every broadcast is dropped
     * unless the service holds this activity's playlist, so a service busy with another list never
     * changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // isPlayingPlaylist is also false while no service is bound, so broadcasts that arrive
            // before onServiceConnected are ignored.
            if (!Audio277702.this.isPlayingPlaylist())
            {
                return;
            }

            if ("com.quaririo.kicauburungmasteran.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.quaririo.kicauburungmasteran.extra.STATE");
                intent.getIntExtra("com.quaririo.kicauburungmasteran.extra.PLAYER_TYPE", 0);
                // The state extra is turned back into a PlaybackState through its name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // The title is blanked only when it shows something other than the no-track
                    // text, so a stop leaves the no-track label in place.
                    case Stopped:
                    {
                        Audio277702.this.resetProgress();
                        Audio277702.this.updatePlayPauseButtons(false);
                        Audio277702.this.stopBlink();
                        if (Audio277702.this.statusText != null &&
                            !Audio277702.this.statusText.equals(Audio277702.this.getString(R.string.no_track)))
                        {
                            Audio277702.this.setTrackTitle("");
                        }
                        break;
                    }

                    // Preparing shows the service's title and the pause button at once, and zeroes
                    // the seek bar and time before any position arrives.
                    case Preparing:
                    {
                        if (Audio277702.this.audioService != null)
                            Audio277702.this.setTrackTitle(Audio277702.this.audioService.getNowPlayingText());
                        Audio277702.this.updatePlayPauseButtons(true);
                        Audio277702.this.stopBlink();
                        if (Audio277702.this.seekBar != null)
                        {
                            Audio277702.this.seekBar.setProgress(0);
                        }
                        Audio277702.this.setCurrentTime("0:00");
                        break;
                    }

                    // updateControls reads duration and position from the service and starts the
                    // once-a-second progress poll again.
                    case Playing:
                    {
                        Audio277702.this.updateControls();
                        Audio277702.this.updatePlayPauseButtons(true);
                        Audio277702.this.stopBlink();
                        break;
                    }

                    // Paused starts the blinking current-time view; the Stopped, Preparing and
                    // Playing cases all call stopBlink to end it.
                    case Paused:
                    {
                        Audio277702.this.updatePlayPauseButtons(false);
                        Audio277702.this.startBlink();
                        break;
                    }

                    default:
                        break;
                }
                // The list is redrawn after every state change so the rows reflect the new state.
                // recyclerView is assigned in onCreate, before onStart registers this receiver.
                RecyclerView.Adapter adapter = Audio277702.this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.quaririo.kicauburungmasteran.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position broadcasts update the bar and the time text together; with no seek bar
                // they are ignored.
                if (Audio277702.this.seekBar != null)
                {
                    int position = intent.getIntExtra("com.quaririo.kicauburungmasteran.extra.SEEK_POSITION", 0);
                    Audio277702.this.seekBar.setProgress(position);
                    Audio277702.this.setCurrentTime(TimeFormatter.format(position));
                }
            }

            else if ("com.quaririo.kicauburungmasteran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.quaririo.kicauburungmasteran.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no-track label. A non-empty title that arrives
                // while the service is stopped is blanked, unless the stored title already reads
                // no-track, in which case it passes through.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = Audio277702.this.getString(R.string.no_track);
                }
                else if (Audio277702.this.audioService != null &&
                        Audio277702.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        Audio277702.this.statusText != null &&
                        !Audio277702.this.statusText.equals(Audio277702.this.getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }
                Audio277702.this.setTrackTitle(nowPlayingText);
            }

            else if ("com.quaririo.kicauburungmasteran.broadcast.ERROR".equals(action))
            {
                // An error replaces the title with its message; an error with no message leaves
                // the title alone.
                String errorMessage = intent.getStringExtra("com.quaririo.kicauburungmasteran.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    Audio277702.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.quaririo.kicauburungmasteran.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.quaririo.kicauburungmasteran.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Connection to the playback service. On connect it stores the service from the binder,
     * refreshes the controls, reconciles the service's list with this one and runs any pending
     * auto-play request. onStart and playTrack bind with it.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            Audio277702.this.audioService = (AudioService) binder.serviceReference.get();
            // serviceBound stops onStart and playTrack from binding a second time.
            Audio277702.this.serviceBound = true;

            Audio277702.this.updateControls();

            if (Audio277702.this.audioService != null && Audio277702.this.isPlayingPlaylist() && Audio277702.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                Audio277702.this.startBlink();
            }

            // Reconciling the lists and auto-play both need the activity's playlist, so they are
            // skipped when it is not built yet; refreshPlaylistView then runs the auto-play
            // request once the list arrives.
            if (Audio277702.this.playlist != null && Audio277702.this.audioService != null)
            {
                Playlist serviceList = Audio277702.this.audioService.getPlaylist();
                // An empty service list is replaced outright, and its start position and position
                // restore are reset so that playback starts fresh.
                if (serviceList == null || serviceList.size() == 0)
                {
                    Audio277702.this.audioService.setPlaylist(Audio277702.this.playlist);
                    Audio277702.this.audioService.startPosition = 0;
                    Audio277702.this.audioService.setRestorePosition(false);
                }
                else
                {
                    // A service list that is the same as this one is adopted as the activity's own
                    // object, so index, shuffle and state changes made through either reference
                    // are seen by both. A different non-empty service list is left playing
                    // untouched.
                    if (Audio277702.this.playlist.isSameAs(serviceList))
                    {
                        Audio277702.this.playlist = serviceList;
                        Audio277702.this.audioService.startPosition = 0;
                        Audio277702.this.audioService.setRestorePosition(false);
                        // The adapter is pointed at the same shared object so that its rows are
                        // drawn from the list the service uses.
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio277702.this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // autoPlayTrack comes from the launch intent and wins over autoPlayFirst. Both are
                // cleared after use so the request runs only once.
                if (Audio277702.this.autoPlayTrack >= 0)
                {
                    Audio277702.this.playTrack(Audio277702.this.autoPlayTrack);
                    Audio277702.this.autoPlayTrack = -1;
                    Audio277702.this.autoPlayFirst = false;
                }
                else if (Audio277702.this.autoPlayFirst)
                {
                    Audio277702.this.playTrack(0);
                    Audio277702.this.autoPlayFirst = false;
                }
            }

            Audio277702.this.updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only serviceBound is cleared here; audioService keeps its reference until onDestroy
            // sets it to null.
            Audio277702.this.serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it stores the service, sets its current file to
     * the shared cache index name and asks it to prefetch this activity's own cache file. On
     * disconnect it also drops the cache status listener.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            Audio277702.this.audioCacheService = (AudioCacheService) binder.serviceReference.get();
            Audio277702.this.cacheBound = true;
            Audio277702.this.audioCacheService.setCurrentFile("audio_cache.dat");

            Audio277702.this.audioCacheService.prefetchFile("Audio277702_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            Audio277702.this.cacheBound = false;
            Audio277702.this.cacheStatusListener = null;
        }
    };

    /**
     * Bundle keys for the track-info dialog state, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Dialog ids for showDialog: the filled track-info dialog, and the indeterminate wait dialog
     * shown while metadata loads.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Bundle keys for the title text and the refresh-action flags. EXPANDING stores
     * startProgressWhenReady, and NEED_EXPAND stores needRefreshAction.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String EXPANDABLE = "PlaylistIsExpandable";
    private static final String EXPANDING = "StartProgressWhenActionReady";
    private static final String NEED_EXPAND = "NeedRefreshAction";

    /**
     * Request code for the system write-settings screen; its result resumes a pending ringtone
     * request in onActivityResult.
     */
    private static final int REQUEST_SETTINGS = 50;

    private SeekBar seekBar;
    private TextView titleView;
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not set yet; onCreate fills it from AppDefaults, and the share fallback passes it
     * when asking for the app name.
     */
    int accentColor = -1;

    private View trackInfoView;
    /**
     * Values for the track-info dialog, filled by fillTrackInfo or restored from the bundle and
     * read by onPrepareDialog; a null or empty text hides its section. trackInfoScrollY is the
     * description's scroll offset, restored when the dialog is prepared.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private static AndromoActivity.NavigationChecker navigationChecker = new AndromoActivity.NavigationChecker();
    private static boolean enabled = true;
    /**
     * The list shown and handed to the service. After onServiceConnected it may be the very object
     * the service holds, so index and mode changes through either reference reach both.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * The ringtone kind (1 ringtone, 2 notification, 3 alarm) and the track index that wait for a
     * permission answer; -1 in both means nothing is pending. The kind also serves as the
     * permission request code, matching the cases in onRequestPermissionsResult.
     */
    private int ringtoneRequestCode = -1;
    private int ringtonePosition = -1;
    /**
     * Read from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private CacheUpdateTask cacheUpdateTask;
    private AudioCacheStatusListener cacheStatusListener;
    /**
     * The running metadata lookup, kept so that the wait dialog's cancel and onDestroy can stop
     * it.
     */
    MetadataTask metadataTask;
    /**
     * One Toast is reused, so a new mode message replaces the text of the previous one.
     */
    private Toast toast = null;
    /**
     * Every receiver here is registered through this LocalBroadcastManager, so only broadcasts
     * sent inside the app process reach them.
     */
    private LocalBroadcastManager broadcastManager;

    private int toolbarColor;
    /**
     * Both colors start equal and are recomputed by applyToolbarTheme. The shuffle and repeat
     * indicators use inactiveColor when off and activeColor when on.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBinding marks a bindService call issued but not yet connected. Together with
     * serviceBound it keeps onStart from binding twice and tells onStop that unbindService is
     * needed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Switches for the context-menu entries; each is checked again when its entry is picked.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    private boolean showShareAction = true;

    /**
     * Phase of the blink: each tick shows the time view when true and hides it when false, then
     * flips the value.
     */
    private boolean blinkOn = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * background callbacks run on the main thread.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Item whose metadata is being fetched. It is saved across recreation, and a non-null value
     * tells onCreate that the wait dialog was up.
     */
    AudioItem gettingTrackInfo;
    /**
     * Saved in the bundle. A live stream whose uri equals this value skips the remote query in
     * onPrepareDialog.
     */
    volatile String lastBadHtml;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * The toolbar refresh item, or null when the menu has none. startRefreshAnimation expands it,
     * and startProgressWhenReady holds a start request made before the menu existed.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    /**
     * True when the toolbar should offer the refresh item, which onCreateOptionsMenu otherwise
     * removes.
     */
    private boolean needRefreshAction;

    /**
     * True while the info dialog should be showing. It is saved so a recreated activity knows, and
     * the dialog's OK and cancel clear it.
     */
    boolean showingTrackInfo;

    /**
     * While started, the timer runs this runnable repeatedly; each run toggles the current-time
     * view so that a paused track's time blinks.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (Audio277702.this.currentTimeView != null)
            {
                Audio277702.this.currentTimeView.setVisibility(Audio277702.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
                Audio277702.this.blinkOn = !Audio277702.this.blinkOn;
            }
        }
    });

    /**
     * Polls the service while it plays. Each run copies the position to the seek bar and time
     * text, then posts itself again after 1000 ms only if the service is still playing, so the
     * loop ends on its own after a pause or a stop. A position of -1 goes to the bar unchanged and
     * the text shows 0:00.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (Audio277702.this.audioService == null)
            {
                return;
            }
            if (Audio277702.this.seekBar == null)
            {
                return;
            }

            int position = Audio277702.this.audioService.getCurrentPosition();
            if (position != -1)
            {
                Audio277702.this.seekBar.setProgress(position);
                Audio277702.this.setCurrentTime(TimeFormatter.format(position));
            }
            else
            {
                Audio277702.this.seekBar.setProgress(position);
                Audio277702.this.setCurrentTime("0:00");
            }

            if (Audio277702.this.audioService.isPlaying())
            {
                Audio277702.this.seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Request to start the first track once list and service are both ready; onCreate sets it to
     * false.
     */
    private boolean autoPlayFirst;
    /**
     * Launch-intent track index to start once list and service are ready; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Whether the track list comes from the playlist manager rather than being built straight from
     * resources; it decides loading in onCreate, the refresh in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    private int rotation = -1;

    /**
     * Row taps play the tapped index; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track context menu. The group id encodes the action and the item id carries
     * the track index, which onContextItemSelected reads back. Group 6 is info, and groups 1 to 4
     * are ringtone, notification, alarm and share, each added only when its switch is on; the
     * ringtone entry also needs telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (this.playlist == null || !this.playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem item = this.playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);

            menu.add(6/*info*/, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            // With no item there is no info entry, only the generic menu title.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (this.ringtoneEnabled && hasTelephony())
        {
            menu.add(1/*ringtone*/, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled)
        {
            menu.add(2/*notification*/, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled)
        {
            menu.add(3/*alarm*/, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareEnabled)
        {
            menu.add(4/*share*/, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio277702_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Return from the system write-settings screen. If writing is now allowed, the stored ringtone
     * request continues into the storage-permission check; otherwise the pending request is
     * dropped. The base class sees every request code afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_SETTINGS:
            {
                if (canWriteSettings())
                {
                    if (ringtoneRequestCode != -1 && ringtonePosition != -1)
                    {
                        checkAndSetRingtone(ringtoneRequestCode, ringtonePosition);
                    }
                }
                else
                {
                    ringtoneRequestCode = -1;
                    ringtonePosition = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        Intent intent;

        switch (view.getId())
        {
            case R.id.play:
            {
                if (this.audioService != null)
                {
                    // The list is handed over before the intent so that TRACK_INDEX refers to this
                    // list; a null playlist sends index 0.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.quaririo.kicauburungmasteran.extra.TRACK_INDEX", (this.playlist == null ? 0 : this.playlist.getCurrentIndex()));
                    intent.putExtra("com.quaririo.kicauburungmasteran.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            case R.id.pause:
            {
                if (this.audioService != null)
                {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            }

            case R.id.stop:
            {
                if (this.audioService != null)
                {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            }

            case R.id.prev:
            {
                // When the service is on another list, previous only moves the selection in this
                // list and redraws it, without starting playback; with no playlist a toast
                // explains.
                if (this.isPlayingPlaylist())
                {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                else if (this.playlist != null)
                {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.next:
            {
                if (this.isPlayingPlaylist())
                {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                else if (this.playlist != null)
                {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.indicator_shuffle:
            {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            case R.id.indicator_repeat:
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for
                // each new mode.
                Playlist.RepeatMode repeat = this.getRepeatMode();
                switch (repeat)
                {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;
            }

        }
    }

    /**
     * Handles context-menu picks: the item id is the track index and the group id is the action.
     * Group 6 starts the track-info flow, and the other groups run their action and return true
     * when it started. A disabled or failed action breaks out of the switch and still reaches the
     * final return true; item ids of -1 and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index != -1)
        {
            int groupId = item.getGroupId();
            if (groupId != 6)
            {
                Intent intent = null;

                switch (groupId)
                {
                    // Setting a sound needs the write-settings permission. Without it the request
                    // is kept and the user is sent to the system screen, and onActivityResult
                    // resumes it. The notification and alarm cases follow the same path.
                    case 1: // ringtone
                    {
                        if (!this.ringtoneEnabled)
                        {
                            break;
                        }
                        if (canWriteSettings())
                        {
                            checkAndSetRingtone(1, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, index);
                        }
                        return true;
                    }

                    case 2: // notification
                    {
                        if (!this.notificationEnabled)
                        {
                            break;
                        }
                        if (canWriteSettings())
                        {
                            checkAndSetRingtone(2, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, index);
                        }
                        return true;
                    }

                    case 3: // alarm
                    {
                        if (!this.alarmEnabled)
                        {
                            break;
                        }
                        if (canWriteSettings())
                        {
                            checkAndSetRingtone(3, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, index);
                        }
                        return true;
                    }

                    case 4: // share
                    {
                        if (!this.shareEnabled)
                        {
                            break;
                        }
                        // Share uses the picked row's item, not the track that is playing, and
                        // sends its text through the system share chooser as plain text.
                        if (this.playlist != null)
                        {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null)
                            {
                                String listeningToText = buildListeningText(audioItem);
                                if (listeningToText.length() == 0)
                                {
                                    // no track info available, so fall back to the app name
                                    listeningToText = getString(R.string.listening_to, AppDefaults.getAppName(this, this.accentColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            this.startActivity(intent);
                            return true;
                        }
                        break;
                    }

                    // Downloads a cacheable, non-live item and plays it when ready. A PLAY intent
                    // for this index, playlist id and manager prefix, plus a PendingIntent that
                    // loads the saved list file, is wrapped in a PendingIntent and handed to the
                    // cache service as the autoplay action. With no cache service bound, the same
                    // request goes out as a DOWNLOAD intent.
                    case 11: // download
                    {
                        if (this.playlist != null)
                        {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                            {
                                // Extras are not part of PendingIntent matching, so a fresh
                                // request code for each download keeps an earlier track's extras
                                // from being reused.
                                int pendingIntentId = IdGenerator.next();

                                Playlist playlist = this.playlist;
                                String itemTitle = audioItem.title;

                                Intent serviceIntent = new Intent("com.quaririo.kicauburungmasteran.audio.action.PLAY", null, this, AudioService.class);
                                serviceIntent.putExtra("com.quaririo.kicauburungmasteran.extra.TRACK_INDEX", index);
                                serviceIntent.putExtra("com.quaririo.kicauburungmasteran.extra.PLAYER_TYPE", 0);
                                if (playlist != null)
                                {
                                    serviceIntent.putExtra("com.quaririo.kicauburungmasteran.extra.PLAYLIST_ID", playlist.id);
                                }
                                serviceIntent.putExtra("com.quaririo.kicauburungmasteran.extra.PLAYLIST_MANAGER_PREFIX", Audio277702_PlaylistManager.getActionPrefix());
                                if (itemTitle != null && !itemTitle.isEmpty())
                                {
                                    serviceIntent.putExtra("com.quaririo.kicauburungmasteran.extra.TITLE", itemTitle);
                                }

                                intent = Audio277702_PlaylistManager.createLoadIntent(this, "Audio277702_playlist.json");
                                serviceIntent.putExtra("com.quaririo.kicauburungmasteran.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(),
                                    intent, 0));

                                PendingIntent launchPlayerWhenReady = PendingIntent.getService(this, pendingIntentId, serviceIntent, 0);
                                if (launchPlayerWhenReady != null)
                                {
                                    if (this.audioCacheService != null)
                                    {
                                        this.audioCacheService.enqueueDownload(audioItem.uri, false, true, launchPlayerWhenReady);
                                    }
                                    else
                                    {
                                        serviceIntent = new Intent("com.quaririo.kicauburungmasteran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.quaririo.kicauburungmasteran.extra.FROM_URI", audioItem.uri);
                                        serviceIntent.putExtra("com.quaririo.kicauburungmasteran.extra.AUTOPLAY", true);
                                        serviceIntent.putExtra("com.quaririo.kicauburungmasteran.extra.AUTOPLAY_INTENT", launchPlayerWhenReady);

                                        this.startService(serviceIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }

                                // true is returned even when no PendingIntent could be made, after
                                // the error toast.
                                return true;
                            }
                        }
                        break;
                    }

                    // Cache downloads the file without autoplay, through the bound service or a
                    // DOWNLOAD intent with AUTOPLAY false.
                    case 12: // cache
                    {
                        if (this.playlist != null)
                        {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                            {
                                if (this.audioCacheService != null)
                                {
                                    this.audioCacheService.downloadFile(audioItem.uri);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.quaririo.kicauburungmasteran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.quaririo.kicauburungmasteran.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.quaririo.kicauburungmasteran.extra.AUTOPLAY", false);

                                    this.startService(downloadIntent);
                                }

                                return true;
                            }
                        }
                        break;
                    }

                    // Cancelling a download needs the bound cache service; this entry has no
                    // intent fallback.
                    case 13: // remove cache item
                    {
                        if (this.playlist != null && this.audioCacheService != null)
                        {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null)
                            {
                                this.audioCacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        break;
                    }

                    case 14: // play
                    case 15:
                    {
                        playTrack(index);

                        getEventName();
                        getActivityTitleForAnalytics();

                        return true;
                    }

                    // Pause and stop act only when the service holds this list and the picked row
                    // is its current index, so the entry on any other row does nothing. Both clear
                    // startPosition and the restore flag first, as playTrack does.
                    case 16: // pause
                    {
                        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(index))
                        {
                            this.audioService.startPosition = 0;
                            this.audioService.setRestorePosition(false);
                            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(pauseIntent);
                            return true;
                        }
                        break;
                    }

                    case 17: // stop
                    {
                        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(index))
                        {
                            this.audioService.startPosition = 0;
                            this.audioService.setRestorePosition(false);
                            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(stopIntent);
                            return true;
                        }
                        break;
                    }

                    // Reset rewinds the current track in place with seekTo(0) and clears its
                    // stored progress. For other rows only the stored progress is cleared, which
                    // needs the cache service. The pick is reported as handled inside this case
                    // only when an adapter exists to redraw.
                    case 18: // reset
                    {
                        if (this.audioService != null && this.playlist != null)
                        {
                            boolean updateUi = false;
                            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))
                            {
                                this.audioService.startPosition = 0;
                                this.audioService.setRestorePosition(false);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null)
                                {
                                    this.audioCacheService.setItemProgress(this.playlist.getUri(index), 0);
                                }
                                updateUi = true;
                            }
                            else if (this.audioCacheService != null)
                            {
                                this.audioCacheService.setItemProgress(this.playlist.getUri(index), 0);
                                updateUi = true;
                            }

                            if (updateUi)
                            {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    }

                    case 19: // remove download
                    {
                        if (this.playlist != null)
                        {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null)
                            {
                                if (this.audioCacheService != null)
                                {
                                    this.audioCacheService.deleteCached(audioItem.uri);
                                }
                                else
                                {
                                    // With no cache service bound, deletion is requested through a
                                    // DELETE intent for the item's uri.
                                    Intent deleteIntent = new Intent("com.quaririo.kicauburungmasteran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.quaririo.kicauburungmasteran.extra.FROM_URI", audioItem.uri);

                                    this.startService(deleteIntent);
                                }
                                return true;
                            }
                        }
                        break;
                    }

                    default:
                        return super.onContextItemSelected(item);
                }
            }
            else if (this.playlist != null) // info
            {
                AudioItem audioItem = this.playlist.getItem(index);
                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    this.gettingTrackInfo = audioItem;
                    this.showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls, the list and the saved dialog state, then chooses how to get the
     * playlist. If the manager is idle, an expandable list is loaded from its saved file and a
     * fixed one is built straight from the resource arrays. If the manager is busy, its broadcasts
     * will deliver the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        boolean restoredState = false;

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio277702_activity_title);

        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) // inflate music controls now
        {
            controls.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            controls.setInflatedId(-1);
            if (controls.inflate() == null)
            {
                controls.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null)
        {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.accentColor == -1)
        {
            this.accentColor = AppDefaults.getAccentColor(this);
        }

        if (savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            // restoredState is true when the info dialog was showing or a lookup was in progress;
            // it makes the saved list load with a max age of 0.
            restoredState = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            this.gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (this.gettingTrackInfo != null)
            {
                restoredState = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            this.statusText = savedInstanceState.getString(STATUS_TEXT);
            if (this.statusText != null)
            {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean(EXPANDING);
            this.needRefreshAction = savedInstanceState.getBoolean(NEED_EXPAND);
            this.playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE);
        }

        Intent intent = this.getIntent();
        if (intent != null)
        {
            // Consumed by onServiceConnected or refreshPlaylistView, whichever sees both the list
            // and the service first.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirst = false;

        if (!Audio277702_PlaylistManager.isLoading(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio277702_track_types, R.array.Audio277702_track_files);
            if (this.playlistExpandable)
            {
                this.needRefreshAction = true;
                // A fresh start passes 1000*60*60*24 = 86,400,000 ms, one day, as the maximum age;
                // a recreated activity with dialog state passes 0.
                this.loadPlaylistService((!this.showingTrackInfo && !restoredState) ? 1000 * 60 * 60 * 24 : 0);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same fixed id is used by expandPlaylist, so both ways of building the list
                // give it one id.
                expander.id = "Audio277702/playlist_762656_633959_277702";
                expander = expander.fromResources(this, R.array.Audio277702_track_files, R.array.Audio277702_track_titles, R.array.Audio277702_track_descriptions, R.array.Audio277702_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistView();
            }
        }
        else
        {
            // While the manager is busy, a fresh instance only works out whether to offer the
            // refresh action; a recreated one keeps the flags restored above.
            if (savedInstanceState == null) // new instance, check if the playlist can be expanded
            {
                // The chained assignment sets playlistExpandable and needRefreshAction to the same
                // result.
                this.playlistExpandable = this.needRefreshAction = Playlist.isExpandable(this, R.array.Audio277702_track_types, R.array.Audio277702_track_files);
            }
            // A running expand shows the refresh animation; if the menu is not built yet,
            // startRefreshAnimation just records the request.
            if (Audio277702_PlaylistManager.isExpanding(this))
            {
                this.startRefreshAnimation();
            }
        }

        // The hardware volume keys control the music stream while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // get display rotation
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            this.rotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its color from the toolbar theme.
        this.applyToolbarTheme(-1);
    }

    /**
     * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView for
     * onPrepareDialog to fill, and OK or cancel clears showingTrackInfo. Cancelling the wait
     * dialog while a task runs stops the task and removes the dialog, so the next showDialog
     * builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Audio277702.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio277702.this.showingTrackInfo = false;
                    }
                }).create();

                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (Audio277702.this.metadataTask != null)
                        {
                            Audio277702.this.metadataTask.cancel(true);
                            Audio277702.this.metadataTask = null;
                            Audio277702.this.gettingTrackInfo = null;
                            Audio277702.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = pd;

                break;
            }

            default:
                return super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The share action is pinned to the toolbar when enabled and removed otherwise. The refresh
     * item is kept only when needRefreshAction is set, and an animation requested before the menu
     * existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction)
        {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady)
            {
                this.startRefreshAnimation();
            }
        }
        else
        {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Tears down what outlives the views: the blink timer, and the metadata lookup, which is
     * cancelled with interruption.
     */
    @Override
    protected void onDestroy()
    {
        // The blink timer keeps posting to the main thread until it is stopped.
        blinkTimer.stop();
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackInfo = null;

        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Shuffle items set handled to false, so the base class also sees them; repeat items reach it
     * only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent stopIntent = null;

        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.stop:
                if (this.audioService != null)
                {
                    stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.repeat_mode_off:
                if (this.playlist == null)
                {
                    handled = false;
                    break;
                }
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                break;

            case R.id.repeat_mode_single:
                if (this.playlist == null)
                {
                    handled = false;
                    break;
                }
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                break;

            case R.id.repeat_mode_all:
                if (this.playlist == null)
                {
                    handled = false;
                    break;
                }
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                break;

            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.share:
                String listeningToText = "";

                // While the service has a track, sharing uses its now-playing text and, where
                // allowed, its uri. Otherwise it uses the list's current item. If neither gives
                // text, it uses the app name.
                if (this.audioService != null && this.audioService.isPrepared())
                {
                    String currentTitle = this.audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 &&
                            !currentTitle.equals(this.getString(R.string.no_track)))
                        listeningToText = this.getString(R.string.listening_to, currentTitle);

                    // With a non-empty title and a shareable current item, the text becomes the
                    // formatted listening_to string, a space, then the item's uri.
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable())
                    {
                        if (listeningToText.length() > 0)
                            listeningToText += " ";
                        listeningToText += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    listeningToText = buildListeningText(this.playlist.getCurrentItem());
                }

                if (listeningToText.length() == 0)
                {
                    // no track info available, so fall back to the app name
                    listeningToText = this.getString(R.string.listening_to, AppDefaults.getAppName(this, this.accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                this.startActivity(intent);
                break;

            // The scroll position and current track are saved first, then the list is rebuilt by
            // an expand.
            case R.id.refresh:
                this.savePreferences();
                this.expandPlaylist();

                getEventName();
                this.getActivityTitleForAnalytics();
                break;

            default:
                handled = false;
                break;
        }

        if (!handled)
        {

            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            else
            {
                return false;
            }
        }

        return true;

    }

    /**
     * The list's scroll position, player state and current index are written to the activity's
     * preferences on every pause.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        this.savePreferences();

        this.retainingInstance = false;
    }

    /**
     * Fills the info dialog from the trackInfo fields each time it is shown. The title falls back
     * to a no-title text, and artist, album, year, server stats and description each show heading,
     * divider and text only when non-empty. For the wait dialog it starts the lookup for
     * gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                if (this.showingTrackInfo && this.trackInfoView != null)
                {
                    TextView titleTv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleTv != null)
                    {
                        titleTv.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
                            this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                    }

                    View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    boolean hasArtist = this.trackInfoArtist != null && this.trackInfoArtist.length() > 0;
                    if (hasArtist)
                    {
                        if (artistHeadingView != null)
                        {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null)
                        {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTv != null)
                        {
                            artistTv.setText(this.trackInfoArtist);
                            artistTv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeadingView != null)
                        {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null)
                        {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTv != null)
                        {
                            artistTv.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumTv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    int aTextLen = this.trackInfoAlbum != null ? this.trackInfoAlbum.length() : 0;
                    if (aTextLen > 0)
                    {
                        if (albumHeadingView != null)
                        {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null)
                        {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTv != null)
                        {
                            albumTv.setText(this.trackInfoAlbum);
                            albumTv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeadingView != null)
                        {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null)
                        {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTv != null)
                        {
                            albumTv.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearTv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    int yTextLen = this.trackInfoYear != null ? this.trackInfoYear.length() : 0;
                    if (yTextLen > 0)
                    {
                        if (yearHeadingView != null)
                        {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null)
                        {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTv != null)
                        {
                            yearTv.setText(this.trackInfoYear);
                            yearTv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeadingView != null)
                        {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null)
                        {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTv != null)
                        {
                            yearTv.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    int sTextLen = this.trackInfoShoutcast != null ? this.trackInfoShoutcast.length() : 0;
                    if (sTextLen > 0)
                    {
                        if (shoutcastHeadingView != null)
                        {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null)
                        {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTv != null)
                        {
                            shoutcastTv.setText(this.trackInfoShoutcast);
                            shoutcastTv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeadingView != null)
                        {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null)
                        {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTv != null)
                        {
                            shoutcastTv.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTv = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    int dTextLen = this.trackInfoDescription != null ? this.trackInfoDescription.length() : 0;
                    if (dTextLen > 0)
                    {
                        if (descriptionHeadingView != null)
                        {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null)
                        {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTv != null)
                        {
                            descriptionTv.setText(this.trackInfoDescription);
                            descriptionTv.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null)
                            {
                                // The scroll is posted so that it runs after layout has measured
                                // the new description text; ScrollView clamps a scroll to the
                                // content height it has at that moment.
                                scroll.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scroll.scrollTo(0, Audio277702.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeadingView != null)
                        {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null)
                        {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTv != null)
                        {
                            descriptionTv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem audioItem = this.gettingTrackInfo;
                if (audioItem != null)
                {
                    // Live streams are queried for server status. A uri equal to lastBadHtml
                    // skips the request, and the dialog opens with empty result data.
                    if (audioItem.type.isLiveStream()) // request to get stream info from the remote server
                    {
                        if (this.isNewHtml(audioItem.uri))
                        {
                            this.gettingTrackInfo = audioItem;

                            RemoteInfoTask infoTask = new RemoteInfoTask(new Audio277702_TrackInfoLoadListener(this, audioItem));
                            this.metadataTask = infoTask;
                            infoTask.execute(new String[]{audioItem.uri});
                        }
                        else
                        {
                            this.showTrackInfo(audioItem, StreamStats.empty());
                        }
                    }
                    else
                    {
                        this.gettingTrackInfo = audioItem;

                        TrackInfoCallback callback = new Audio277702_TrackInfoShowCallback(this, audioItem);

                        // Asset tracks are opened from the app's assets, under the playlist folder
                        // when one is set: folder "audio" and uri "t1.mp3" open "audio/t1.mp3". If
                        // openFd throws IOException, the task is dropped and a blank info dialog
                        // is posted.
                        if (audioItem.isAsset())
                        {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            this.metadataTask = assetTask;
                            try
                            {
                                String assetFilename = audioItem.uri;
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                String path = folder != null && !"".equals(folder) ? folder + "/" + assetFilename : assetFilename;
                                assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                this.metadataTask = null;
                                this.gettingTrackInfo = null;
                                if (this.handler != null)
                                {
                                    this.handler.post(new Audio277702_ShowBlankTrackInfo(this, audioItem));
                                }
                            }
                        }
                        else
                        {
                            // Other tracks are read by uri in a remote metadata task.
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                            this.metadataTask = remoteTask;
                            remoteTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else
                {
                    // With no item to look up, the wait dialog is removed on the next loop pass
                    // rather than during its own preparation, with a toast that the track info
                    // could not be fetched.
                    if (this.handler != null)
                    {
                        this.handler.post(new Audio277702_TrackInfoErrorToast(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null)
            {
                int id = Audio277702.this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem mi = shuffleMenu.findItem(id);
                if (mi != null)
                {
                    mi.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode repeatMode = Audio277702.this.getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem mi = repeatMenu.findItem(id);
                if (mi != null)
                {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone kinds used by checkAndSetRingtone; a grant sets that
     * sound for ringtonePosition. The pending request is cleared afterwards whatever the outcome,
     * so ringtonePosition must be read before that.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(this.ringtonePosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(this.ringtonePosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(this.ringtonePosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        this.ringtoneRequestCode = -1;
        this.ringtonePosition = -1;
    }

    /**
     * Coming back to an expandable list re-reads the manager's stored status: an EXPANDED list is
     * expanded again, and a SAVED one is reloaded with the one-day maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (this.playlistExpandable)
        {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio277702_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                this.loadPlaylistService(1000 * 60 * 60 * 24); // 1 day
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    /**
     * Marks that the activity is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll position is read from the live view only while the info dialog shows; otherwise
     * no value is put, and onCreate then reads the default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (this.gettingTrackInfo != null)
        {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, this.gettingTrackInfo);
        }
        outState.putString(STATE_LAST_BAD_HTML, this.lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View scrollview = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
            {
                this.trackInfoScrollY = scrollview.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        outState.putBoolean(EXPANDING, this.startProgressWhenReady);
        outState.putBoolean(NEED_EXPAND, this.needRefreshAction);
        outState.putBoolean(EXPANDABLE, this.playlistExpandable);
        outState.putString(STATUS_TEXT, this.statusText);
    }

    /**
     * Binds the playback service with a START intent unless it is already bound or binding, and
     * registers the three local receivers. Each receiver field also serves as a registered flag,
     * which onStop resets to null.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);

        IntentFilter filter;

        // audio service connection
        if (!this.serviceBound && !this.serviceBinding)
        {
            // serviceBinding is set before bindService so that a second onStart before the
            // connection arrives does not bind again.
            this.serviceBinding = true;
            Intent intent = new Intent("com.quaririo.kicauburungmasteran.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.quaririo.kicauburungmasteran.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null)
        {
            filter = new IntentFilter("com.quaririo.kicauburungmasteran.broadcast.STATE_CHANGED");
            filter.addAction("com.quaririo.kicauburungmasteran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.quaririo.kicauburungmasteran.broadcast.POSITION_CHANGED");
            filter.addAction("com.quaririo.kicauburungmasteran.broadcast.TRACK_CHANGED");
            filter.addAction("com.quaririo.kicauburungmasteran.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null)
        {
            filter = new IntentFilter("com.quaririo.kicauburungmasteran.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.quaririo.kicauburungmasteran.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null)
        {
            filter = new IntentFilter("com.quaririo.kicauburungmasteran.Audio277702.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.quaririo.kicauburungmasteran.Audio277702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.quaririo.kicauburungmasteran.Audio277702.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.quaririo.kicauburungmasteran.Audio277702.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.quaririo.kicauburungmasteran.Audio277702.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // While audioService is still null, this shows the no-track state until onServiceConnected
        // refreshes the controls.
        this.updateControls();
    }

    /**
     * Saves an expandable list unless a save is already running, cancels the cache task, unbinds,
     * and unregisters the receivers so nothing updates the views while stopped. It then drops the
     * cached title and seek bar views so that they are looked up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (this.playlistExpandable && !Audio277702_PlaylistManager.isSaving(this))
        {
            this.savePlaylist();
        }

        if (this.cacheUpdateTask != null)
        {
            this.cacheUpdateTask.cancel(true);
            this.cacheUpdateTask = null;
        }

        if (this.serviceBound || this.serviceBinding)
        {
            // unbindService is called even if only a bind was started, which also drops a
            // connection still pending.
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;

        this.stopRefreshAnimation();
    }

    /**
     * Colors the control bar with the toolbar color and reapplies the text color to the controls;
     * a primary color of -1 leaves the bar's background as it was.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleTextColor)
    {
        if (primaryColor != -1)
        {
            this.toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarTheme(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share text: the title, then any non-empty artist, album and year in parentheses
     * separated by commas, then a space and the uri when the item is shareable. With no title it
     * is just the uri. The result is always formatted into listening_to, so a null item still
     * yields that string with an empty argument. Example: title "Song", artist "A", year "1999"
     * gives "Song (A, 1999)".
     */
    private String buildListeningText(AudioItem item)
    {
        String listeningToText = "";
        if (item != null)
        {
            String currentTitle = item.title;
            if (currentTitle != null && currentTitle.length() > 0)
            {
                String currentArtist = item.artist;
                String currentAlbum = item.album;
                String currentYear = item.year;
                boolean hasArtist = currentArtist != null && currentArtist.length() > 0;
                boolean hasAlbum = currentAlbum != null && currentAlbum.length() > 0;
                boolean hasYear = currentYear != null && currentYear.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    currentTitle += " (";

                    if (hasArtist)
                    {
                        currentTitle += currentArtist;
                        if (hasAlbum)
                            currentTitle += ", " + currentAlbum;
                        if (hasYear)
                            currentTitle += ", " + currentYear;
                    }
                    else if (hasAlbum)
                    {
                        currentTitle += currentAlbum;
                        if (hasYear)
                            currentTitle += ", " + currentYear;
                    }
                    else if (hasYear)
                    {
                        currentTitle += currentYear;
                    }

                    currentTitle += ")";
                }

                if (item.isShareable())
                {
                    listeningToText = (currentTitle.length() > 0 ? currentTitle + " " : currentTitle) + item.uri;
                }
                else
                {
                    listeningToText = currentTitle;
                }
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    listeningToText = item.uri;
            }
        }

        listeningToText = this.getString(R.string.listening_to, listeningToText);
        return listeningToText;
    }

    /**
     * Sets activeColor from the given text color or, for -1, from the toolbar theme's primary text
     * color; with -1 and no theme attribute, activeColor keeps its value. inactiveColor is derived
     * from it through the theme, or equals it. Play, pause, previous, next and the texts use
     * activeColor; shuffle and repeat start at inactiveColor.
     */
    private void applyToolbarTheme(int primaryColor)
    {
        if (primaryColor == -1)
        {
            int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0)
            {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, styleId));
                this.activeColor = primaryColor;
            }
        }
        else
        {
            this.activeColor = primaryColor;
        }
        this.inactiveColor = this.activeColor;

        int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0)
        {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, styleId), this.activeColor);
        }

        ImageView playIv = (ImageView) this.findViewById(R.id.play);
        if (playIv != null)
        {
            playIv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIv = (ImageView) this.findViewById(R.id.pause);
        if (pauseIv != null)
        {
            pauseIv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTv = (TextView) this.findViewById(R.id.track_title);
        if (titleTv != null)
        {
            titleTv.setTextColor(this.activeColor);
        }

        TextView currentTimeTv = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeTv != null)
        {
            currentTimeTv.setTextColor(this.activeColor);
        }

        ImageView prevIv = (ImageView) this.findViewById(R.id.prev);
        if (prevIv != null)
        {
            prevIv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIv = (ImageView) this.findViewById(R.id.next);
        if (nextIv != null)
        {
            nextIv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIv = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIv != null)
        {
            shuffleIv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIv = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIv != null)
        {
            repeatIv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTv = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeTv != null)
        {
            totalTimeTv.setTextColor(this.activeColor);
        }
    }

    /**
     * Stores the pending request, then checks the external-storage write permission. If it is not
     * granted, the method either shows the rationale dialog or requests it directly, using the
     * ringtone kind as the request code so that onRequestPermissionsResult picks it up. If it is
     * granted, the sound is set now and the pending request cleared. Kinds 1, 2 and 3 map to the
     * RingtoneManager ringtone, notification and alarm types.
     */
    private void checkAndSetRingtone(int ringtoneType, int index)
    {
        this.ringtoneRequestCode = ringtoneType;
        this.ringtonePosition = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                this.showConfirmDialog(
                    this.getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored ringtoneRequestCode is used because this callback
                                    // runs after checkAndSetRingtone has returned.
                                    ActivityCompat.requestPermissions(Audio277702.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio277702.this.ringtoneRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    Audio277702.this.ringtoneRequestCode = -1;
                                    Audio277702.this.ringtonePosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            Audio277702.this.ringtoneRequestCode = -1;
                            Audio277702.this.ringtonePosition = -1;
                        }
                    }
                );
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]
                {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            return;
        }

        switch (ringtoneType)
        {
            case 1:
            {
                this.setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2:
            {
                this.setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3:
            {
                this.setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }

        this.ringtoneRequestCode = -1;
        this.ringtonePosition = -1;
    }

    /**
     * The runtime write-settings check exists only from Android API 23 (M); earlier versions
     * always return true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays and to save it
     * afterwards. A list carrying only the fixed id, source, modes and owner is set as the
     * manager's current list first. The result arrives as a PLAYLIST_EXPANDED broadcast, and the
     * refresh animation runs until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.quaririo.kicauburungmasteran.Audio277702.PlaylistManager.action.EXPAND", null,
            this.getApplicationContext(), Audio277702_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio277702/playlist_762656_633959_277702";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Audio277702_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio277702_track_files);
        intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio277702_track_titles);
        intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio277702_track_descriptions);
        intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio277702_track_types);
        intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME", "Audio277702_playlist.json");
        intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        this.startRefreshAnimation();
    }

    /**
     * Fills the dialog fields from stream stats. With real stats, the title gains two line breaks
     * and the stream's song title, unless that title is empty. The server text lists status,
     * listeners, peak, max and bitrate, one per line. For null or the StreamStats.empty()
     * instance, only the item title and description are set. Artist, album and year are always
     * cleared, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem feedItem, StreamStats result)
    {
        String shoutcastText;

        if (result != null && result != StreamStats.empty())
        {
            String separator = System.getProperty("line.separator");

            this.trackInfoTitle = result.getSongTitle().length() > 0 ?
                feedItem.title + separator + separator + result.getSongTitle() : feedItem.title;

            shoutcastText =
                this.getString(
                    result.status != 0 ?
                        R.string.metadata_status_online :
                        R.string.metadata_status_offline) +
                        separator +
                    this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                        separator +
                    this.getString(R.string.metadata_peak_listeners, result.peakListeners) +
                        separator +
                    this.getString(R.string.metadata_max_listeners, result.maxListeners) +
                        separator +
                    this.getString(R.string.metadata_bitrate, result.bitrate);
        }
        else
        {
            this.trackInfoTitle = feedItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = feedItem.description;
    }

    /**
     * "Audio" lower-cased gives "audio", so the name is always "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A preferences file shared by name across the app, unlike getPreferences, which is private to
     * this activity; the repeat and shuffle modes are kept here.
     */
    private SharedPreferences getPrefs()
    {
        return this.getSharedPreferences("com.quaririo.kicauburungmasteran.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored name, with OFF when none is stored. Because that lookup yields a value
     * whenever prefs exist, the fallbacks to the list, the service and OFF are reached only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeat = null;

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            String repeatString = prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(repeatString);
        }

        if (repeat == null)
        {
            if (this.playlist != null)
                repeat = this.playlist.repeatMode;
            else if (this.audioService != null)
                repeat = this.audioService.getRepeatMode();
            else
                repeat = Playlist.RepeatMode.OFF;
        }

        return repeat;
    }

    /**
     * Works like getRepeatMode, with SEQUENTIAL as the default and the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffle = null;

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            String shuffleString = prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle = Playlist.ShuffleMode.valueOf(shuffleString);
        }

        if (shuffle == null)
        {
            if (this.playlist != null)
                shuffle = this.playlist.shuffleMode;
            else if (this.audioService != null)
                shuffle = this.audioService.getShuffleMode();
            else
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffle;
    }

    /**
     * True only for a non-empty file name whose path, as resolved by the cache service, exists on
     * disk; with no cache service bound it is false.
     */
    private boolean hasCachedFile(String fileName)
    {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means the device
     * has no phone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True for any uri that differs from lastBadHtml. A null uri is never new.
     */
    private boolean isNewHtml(String mp3Url)
    {
        return mp3Url != null && !mp3Url.equals(this.lastBadHtml);
    }

    /**
     * True when a service is bound and holds a list isSameAs this one; it does not check whether
     * anything is actually playing.
     */
    private boolean isPlayingPlaylist()
    {
        return (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()));
    }

    /**
     * Asks the manager to load the saved JSON list, passing the maximum age in milliseconds; the
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistService(long maxAgeMillis)
    {
        Intent intent = new Intent("com.quaririo.kicauburungmasteran.Audio277702.PlaylistManager.action.LOAD", null,
            this, Audio277702_PlaylistManager.class);
        intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME", "Audio277702_playlist.json");
        intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Moves the list's current index. If the adapter has an item at that index and a service is
     * bound, it hands the list to the service and sends PLAY for the index. When the connection
     * was lost it binds again with the play intent; otherwise the controls are refreshed at once.
     * With no service the index still moves but nothing plays.
     */
    private void playTrack(int index)
    {
        if (this.playlist != null)
            this.playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && this.audioService != null)
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setRestorePosition(false);

            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.quaririo.kicauburungmasteran.extra.TRACK_INDEX", index);
            this.startService(playIntent);

            // Clearing titleView makes the next setTrackTitle look the view up again.
            this.titleView = null;

            if (!this.serviceBound)
            {
                this.serviceBinding = true;
                this.bindService(playIntent, this.playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                this.updateControls();
            }
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps its list, then scrolls to the saved row
     * index (0 when none). With both list and service ready it runs any pending auto-play request.
     * A requested track starts only if the service is stopped, or paused on another list, and the
     * request is cleared either way.
     */
    private void refreshPlaylistView()
    {
        if (this.recyclerView == null)
            return;

        if (this.recyclerView.getAdapter() == null)
        {
            // The activity is passed as the context and as the row listener interfaces it
            // implements.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio277702));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(this.playlist);
        }

        SharedPreferences prefs = this.getPreferences(Audio277702.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(listIndex);
        }

        if (this.playlist != null && this.audioService != null)
        {
            if (this.autoPlayTrack >= 0)
            {
                boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList))
                    // start playing if stopped, or if paused on another playlist
                    this.playTrack(this.autoPlayTrack);

                this.autoPlayTrack = -1;
            }
            else if (this.autoPlayFirst)
            {
                boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList))
                    // start playing if stopped, or if paused on another playlist
                    this.playTrack(0);
            }

            this.autoPlayFirst = false;
        }
    }

    /**
     * Stores the request and asks the user to open this package's page in the system
     * write-settings screen; the result comes back to onActivityResult under REQUEST_SETTINGS. The
     * negative button and a cancel both clear the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index)
    {
        this.ringtoneRequestCode = ringtoneType;
        this.ringtonePosition = index;
        this.showConfirmDialog(
            this.getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.quaririo.kicauburungmasteran"));
                            Audio277702.this.startActivityForResult(intent, REQUEST_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            Audio277702.this.ringtoneRequestCode = -1;
                            Audio277702.this.ringtonePosition = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    Audio277702.this.ringtoneRequestCode = -1;
                    Audio277702.this.ringtonePosition = -1;
                }
            }
        );
    }

    /**
     * Looks the seek bar up again when onStop has dropped it, then zeroes the bar and the time
     * text.
     */
    private void resetProgress()
    {
        if (this.seekBar == null)
        {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null)
        {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * The list travels through the manager's static current-playlist slot rather than the intent,
     * so it must be set before startService.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.quaririo.kicauburungmasteran.Audio277702.PlaylistManager.action.SAVE", null,
            this, Audio277702_PlaylistManager.class);
        intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME", "Audio277702_playlist.json");
        Audio277702_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Runs only when the layout manager exists. The first fully visible row is saved, and
     * NO_POSITION, when no row is fully visible, is stored as 0. commit writes synchronously.
     */
    private void savePreferences()
    {
        if (this.layoutManager != null)
        {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", listIndex);
                    if (this.playlist != null)
                    {
                        ed.putString("playerState", this.playlist.playerState.name());
                        ed.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    private void setCurrentTime(String currentTime)
    {
        if (this.currentTimeView == null)
        {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null)
        {
            this.currentTimeView.setText(currentTime);
        }
    }

    /**
     * Applies the mode to the service, the activity's list and the indicator, then stores it so
     * that getRepeatMode returns it next time. A null or empty toastText shows nothing, which the
     * options-menu path uses.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toastText)
    {
        if (this.audioService != null)
            this.audioService.setRepeatMode(repeat);

        if (this.playlist != null)
            this.playlist.repeatMode = repeat;

        this.updateRepeatIndicator(repeat);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", repeat.name());
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            this.showToast(toastText);
        }
    }

    /**
     * Checks in order that external storage is mounted, that there is a list with a valid item,
     * that the item is not a live stream and, for the phone ringtone, that the device has
     * telephony; each failure shows a toast. The work itself goes to SetRingtoneService with the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int index, int ringtoneType)
    {
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (this.playlist != null)
            {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(index))
                {
                    audioItem = this.playlist.getItem(index);
                }
                if (audioItem != null)
                {
                    // live streams can't be used as ringtone, notification or alarm sounds
                    if (audioItem.type.isLiveStream())
                    {
                        String unableToSet = this.getString(R.string.unable_to_set_live_stream,
                            this.getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, unableToSet, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.quaririo.kicauburungmasteran.SetRingtoneService.AUDIO_ITEM", audioItem);
                    serviceIntent.putExtra("com.quaririo.kicauburungmasteran.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    serviceIntent.putExtra("com.quaririo.kicauburungmasteran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    this.startService(serviceIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        String unableToSet = this.getString(R.string.unable_to_set_no_external_storage,
            this.getRingtoneTypeName(ringtoneType));
        Toast.makeText(this, unableToSet, Toast.LENGTH_LONG).show();
    }

    /**
     * SHUFFLE reshuffles the activity's list. The service's list is reshuffled only when it lacks
     * the same tracks as the activity's list, or when there is no activity list, so a list shared
     * with the activity is not shuffled twice. The mode is then shown and stored.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastText)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = shuffle;

            if (shuffle == Playlist.ShuffleMode.SHUFFLE)
            {
                this.playlist.shuffle();
            }
        }

        Playlist serviceList = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffle;

            // if this is shuffle mode for the current song set, shuffle it
            if (shuffle == Playlist.ShuffleMode.SHUFFLE)
            {
                if (this.playlist != null ? !serviceList.hasSameTracks(playlist) : true)
                {
                    serviceList.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(shuffle);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", shuffle.name());
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            this.showToast(toastText);
        }
    }

    private void setTotalTime(String totalTime)
    {
        if (this.totalTimeView == null)
        {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null)
        {
            this.totalTimeView.setText(totalTime);
        }
    }

    /**
     * statusText keeps the text even when the view cannot be found, because it is saved in the
     * bundle and compared with the no-track text elsewhere.
     */
    private void setTrackTitle(String title)
    {
        this.statusText = title;

        if (this.titleView == null)
        {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null)
        {
            this.titleView.setText(title);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by BUTTON_POSITIVE and
     * BUTTON_NEGATIVE.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).
            setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Empty text shows nothing; otherwise the single reused Toast gets the new text and is shown.
     */
    private void showToast(String toastText)
    {
        if (toastText == null || toastText.length() <= 0)
            return;

        if (this.toast == null)
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (this.toast != null)
        {
            this.toast.setText(toastText);
            this.toast.show();
        }
    }

    /**
     * Reports a finished lookup. It clears the task and item at once and posts the dialog swap to
     * the handler: remove the wait dialog, fill the fields, scroll back to the top and show the
     * info dialog.
     */
    void showTrackInfo(final AudioItem feedItem, final StreamStats result)
    {
        this.metadataTask = null;
        this.gettingTrackInfo = null;

        if (Audio277702.this.handler != null)
        {
            Audio277702.this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Audio277702.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    Audio277702.this.fillTrackInfo(feedItem, result);
                    Audio277702.this.trackInfoScrollY = 0;
                    Audio277702.this.showingTrackInfo = true;
                    Audio277702.this.showDialog(DIALOG_TRACK_INFO);

                    Audio277702.this.isNewHtml(feedItem.uri);
                }
            });
        }
    }

    private void startBlink()
    {
        if (this.blinkTimer != null)
        {
            this.blinkTimer.start();
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request so that onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation()
    {
        if (this.refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
        }
        else
        {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * The timer stops only when the time view exists, and the view is left visible, so a stop
     * during the hidden phase does not leave the time blank.
     */
    private void stopBlink()
    {
        if (this.blinkTimer != null && this.currentTimeView != null)
        {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopRefreshAnimation()
    {
        if (this.refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again and rebuilds the control bar from the service. When the service
     * holds this list and is prepared, the bar, both times and, if it is unset or no-track, the
     * title are set, and the poll starts while playing. An unprepared service zeroes the bar.
     * Otherwise the bar is disabled and reset to 0:00 and no-track. Nothing happens without a seek
     * bar.
     */
    private void updateControls()
    {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);

        if (this.seekBar != null)
        {
            if (this.audioService != null && this.isPlayingPlaylist())
            {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared())
                {
                    int duration = this.audioService.getDuration();
                    this.seekBar.setMax(duration);
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track)))
                    {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    duration = this.audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total time.
                    if (duration != -1)
                    {
                        this.setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        this.setTotalTime("0:00");
                    }

                    if (this.audioService.isPlaying())
                    {
                        this.seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    this.seekBar.setProgress(0);
                }

                // A new listener is set on every refresh. Only user drags seek, and only while the
                // service holds this list; the time text follows the thumb whenever a service is
                // bound.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int currentValue, boolean fromUser)
                    {
                        if (!fromUser)
                        {
                            return;
                        }

                        if (Audio277702.this.audioService != null)
                        {
                            if (Audio277702.this.isPlayingPlaylist())
                            {
                                Audio277702.this.audioService.seekTo(currentValue);
                            }
                            Audio277702.this.setCurrentTime(TimeFormatter.format(currentValue));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else
            {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);

                this.updatePlayPauseButtons(false);

                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));

                this.stopBlink();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Both indicators are drawn from the stored modes, not from the list or the service.
     */
    private void updateIndicators()
    {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * holds this list.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing;

        if (!this.isPlayingPlaylist())
        {
            showPause = false;
        }

        if (this.playButton == null)
        {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            if (showPause)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            if (showPause)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in inactiveColor. ONE_TRACK shows the repeat-one icon, and
     * ALL_TRACKS the plain icon, both in activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat)
    {
        ImageView repeatIv = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIv != null)
        {
            switch (repeat)
            {
                case OFF:
                    repeatIv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Hands a new list to the service while keeping the playing track selected. If the service's
     * list does not match this.playlist, it goes on only when that list isSameAs the new one. It
     * then searches the new list for the playing item, first as an item and then by uri, and makes
     * a found index current. The service's playback state is copied onto the new list. With no
     * service list, the new list is simply set.
     */
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        if (this.audioService != null && newPlaylist != null)
        {
            Playlist serviceList = this.audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.ensureInitialized();
                if (!serviceList.matches(this.playlist))
                {
                    if (!serviceList.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    int oldIndex = serviceList.getCurrentIndex();
                    // if currently playing track isn't at the current index in the playlist, try to find it
                    if (oldIndex == -1 || !AudioItem.areSame(serviceList.getItem(oldIndex), this.audioService.getCurrentItem()))
                    {
                        AudioItem playingTrack = this.audioService.getCurrentItem();
                        if (playingTrack != null)
                        {
                            oldIndex = newPlaylist.indexOf(playingTrack);
                            if (oldIndex == -1)
                            {
                                oldIndex = newPlaylist.indexOfUri(playingTrack.uri);
                            }
                        }
                        else
                        {
                            oldIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(oldIndex))
                    {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Every mode other than SHUFFLE sets the shuffle icon with inactiveColor. SHUFFLE only
     * recolors the icon already shown, to activeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle)
    {
        ImageButton shuffleIv = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIv != null)
        {
            switch (shuffle)
            {
                case SEQUENTIAL:
                    shuffleIv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers pass only the three types.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int name;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                name = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return this.getString(name);
    }
}
