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
 * Displays a list of audio tracks and lets the user play them, cache them,
 * view track information, set them as ringtone and share them.
 */
public class Audio277705 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstPlaylistHeightReport = true;

    /**
     * Shared by all instances of the activity; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.NavigationChecker parentNavigator = new AndromoActivity.NavigationChecker();

    /**
     * Dialog ids passed to showDialog and removeDialog; onCreateDialog builds and onPrepareDialog
     * fills the dialog for each id.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;

    private static final int GET_TRACK_INFO_DIALOG_ID = 3;

    /**
     * These values serve both as the permissionType argument of requestRingtonePermission and as
     * the request code of the storage permission request, so onRequestPermissionsResult can map
     * the code straight back to a ringtone, notification or alarm sound.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int REQUEST_ALARM_SOUND_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen started with startActivityForResult;
     * onActivityResult matches on it to resume the pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Group ids for the track context menu; onContextItemSelected switches on the group while the
     * item id carries the track position.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * System theme color for the toolbar.
     */
    private int toolbarColor;

    /**
     * The status text, usually the name of the current track. Saved and
     * restored during configuration changes.
     */
    private String statusText;
    
    /**
     * The audio service we use to play audio.
     */
    private AudioService audioService;
    
    /**
     * Our receiver for listening to the broadcasts from the AudioService.
     */
    private AudioServiceReceiver audioServiceReceiver;
    
    /**
     * True if the cache-service is bound, otherwise false.
     */
    private boolean cacheServiceBound;
    
    /**
     * The audio cache service.
     */
    private AudioCacheService audioCacheService;
    
    /**
     * Our receiver for listening to the broadcasts from the SetRingtoneService.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    
    /**
     * Our receiver for listening to the broadcasts from the PlaylistManager.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    /**
     * Broadcast manager used to register and unregister broadcast receivers.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Task for keeping the cache state up to date.
     */
    private CacheSyncTask cacheSyncTask;
    
    /**
     * The view currently shown in the track-info dialog.
     */
    private View trackInfoDialogView;
    
    /**
     * The amount the track-info dialog is scrolled. Used to maintain the
     * scroll position during configuration changes.
     */
    int trackInfoScrollY;

    /**
     * These fields are used for displaying track-info using the
     * track-info dialog.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * The item for which we are currently retrieving information.
     */
    AudioItem pendingInfoItem;

    /**
     * The task for retrieving metadata.
     */
    MetadataTask metadataTask;

    /**
     * The last track whose HTML info was bad; saved during configuration
     * changes.
     */
    volatile String lastBadHtml;

    /**
     * Indicates whether the playlist file is expandable.
     */
    private boolean playlistExpandable;

    /**
     * Set when a track should be played as soon as the service is connected.
     */
    private boolean autoPlayPending;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * RecyclerView to show the playlist.
     */
    protected RecyclerView recyclerView;
    
    /**
     * LayoutManager for recyclerView.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, used for the refresh animation.
     */
    private MenuItem refreshMenuItem;

    /**
     * True if we should start a refresh animation after the menu item becomes ready for use.
     */
    private boolean progressWanted;

    /**
     * When true, onCreateOptionsMenu keeps the refresh item; onCreate sets it for expandable
     * playlists and it is kept through configuration changes in the saved state bundle.
     */
    private boolean needRefreshAction;

    /**
     * Keeps track of whether we're currently showing track info.
     */
    boolean showingTrackInfo;

    /**
     * The activity's own playlist. onCreate builds it from resources, a PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED broadcast replaces it, and onServiceConnected swaps in the service's
     * object when both hold the same tracks; it stays null until one of these happens.
     */
    private Playlist playlist;

    private AudioCacheStatusListener cacheStatusListener;

    /**
     * Player views looked up lazily with findViewById; onStop clears trackTitleView and seekBar so
     * the next setter or refreshPlayerUi looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 marks the value as not yet fetched; onCreate replaces it with the accent color from
     * AppDefaults, and only then.
     */
    int defaultColor = -1;

    /**
     * Requested permission during an operation, remembered while a permission
     * request is pending.
     */
    private int pendingPermissionType = -1;

    /**
     * The index of the track for which a permission request is pending.
     */
    private int pendingPermissionTrack = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Created once by showToast and reused so a new message replaces the text of the visible
     * toast.
     */
    private Toast toast = null;

    /**
     * Color for the player controls.
     */
    private int themeColor = -536870913;
    
    /**
     * Color for the shuffle and repeat indicators when they are off.
     */
    private int accentColor = -536870913;

    /**
     * True between onServiceConnected and onStop or onServiceDisconnected; playTrack checks it to
     * decide whether to bind before refreshing the UI.
     */
    private boolean serviceBound = false;

    /**
     * Set when bindService has been called, before the connection arrives, so onStart does not
     * bind a second time; onStop clears both flags after unbinding.
     */
    private boolean bindRequested = false;

    /**
     * Flags telling whether each of the context menu actions is offered.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    /**
     * Flag used to tell whether to show the Share menu item.
     */
    private boolean shareMenuVisible = true;
 
    /**
     * Toggled on every blink of the current time view.
     */
    private boolean titleBlinkVisible = false;

    /**
     * The no-argument Handler uses the Looper of the thread that constructs the activity, so
     * runnables posted from metadata callbacks run on that thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Filled once in onCreate from the default display's rotation; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Index of the track to play when the service is connected, or -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it refreshes the player views, reconciles the
     * activity's playlist with the one the service holds, runs any pending auto-play and redraws
     * the shuffle and repeat indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder is cast to ServiceBinder and its referenced service taken; every later
            // use of audioService in this method is guarded by a null check.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();

            serviceBound = true;
            
            // Runs before the playlist reconciliation below, so isPlayingCurrentPlaylist compares
            // the service's playlist against the activity's current one.
            refreshPlayerUi();

            isVerboseLogging();

            // A service already paused on this playlist gets the blinking time display straight
            // away, the same check the PLAYLIST_LOADED handler makes.
            if(audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if(titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service that already holds tracks keeps them; the activity only adopts them
                // when they are the same tracks as its own.
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service has a playlist; use it if it matches ours.
                    if(playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's object means current index, order and player
                        // state shown in the list are those of what is actually playing, and the
                        // adapter is switched to the same object.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        // shouldYield returns false, so the service is told not to restore a saved
                        // position here.
                        audioService.setRestorePosition(shouldYield());

                        shouldYield();

                        // The cast relies on refreshPlaylistAdapter having installed a
                        // PlaylistAdapter.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service has no playlist or an empty one; give it ours.
                    audioService.setPlaylist(playlist);
                    // Same reset as in the branch above, after the service has been given the
                    // activity's playlist.
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(shouldYield());
                }

                shouldYield();

                // A specific track from the launch intent wins over the generic pending flag,
                // which plays index 0. Example: launched with AutoPlayTrack 3, track 3 plays and
                // autoPlayTrack becomes -1, so a later reconnection does not play it again.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            
            // The indicators show the modes saved in preferences, not whatever the service
            // currently reports.
            updateShuffleIndicator(getSavedShuffleMode());
            
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; onDestroy is where audioService is set to null.
            serviceBound = false;
        }
    };
    
    /**
     * Connection to AudioCacheService; on connect it stores the service in audioCacheService and
     * points it at its cache data files by name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The same ServiceBinder cast as in playerConnection; audioCacheService is used as-is
            // afterwards without a null check in this method.
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();

            cacheServiceBound = true;
            
            audioCacheService.setCurrentFile("audio_cache.dat");
            
            audioCacheService.prefetchFile("Audio277705_cache.dat");

            shouldYield();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            
            // A cache status listener that refers to the old connection would reach a dead service,
            // so it is dropped here.
            cacheStatusListener = null;

            shouldYield();
        }
    };

    /**
     * Blinks the current time view while playback is paused.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each run flips the view. titleBlinkVisible starts false, so the first run after
            // start hides the time and the next shows it again; stopTitleBlink makes the view
            // visible whatever the last state was.
            if(currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    
    /**
     * Updates the progress bar and current time while playing audio.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Does nothing once audioService is null, so a pending run after onDestroy stops here.
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    
                    // getCurrentPosition returns -1 when there is no position; the label then
                    // reads 0:00.
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    
                    // Reposts itself every 1000 ms only while the service is playing; once
                    // playback stops the chain ends and refreshPlayerUi starts it again on the
                    // next Playing state.
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }

                    return;
                }

                isVerboseLogging();
            }
        }
    };

    private static boolean isPlayerUiEnabled() {
        return true;
    }

    private static boolean isVerboseLogging() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean shouldYield() {
        return false;
    }
    
    /**
     * Returns a string for sharing the specified track: its title with any
     * artist, album and year, or its URI if it has no title.
     * 
     * @param item The track.
     * 
     * @return The "listening to" text for the track.
     */
    private String buildNowPlayingText(AudioItem item) {
        // The result is always passed through R.string.listening_to, so the caller receives the
        // formatted string even when audioValue stays empty.
        String audioValue = "";
        
        if(item != null) {
            String title = item.title;
            
            // A titled item yields the title plus optional details; an untitled one falls back to
            // its URI alone, without details.
            if(title != null && title.length() > 0) {
                audioValue = title;
                
                String details = "";
                
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                
                // Details join the non-empty fields in the order artist, album, year with ", ".
                // Example: artist "A", no album, year "2001" gives "Song (A, 2001)"; only album
                // "X" and year "1999" gives "Song (X, 1999)".
                if(hasArtist || hasAlbum || hasYear) {
                    if(hasArtist) {
                        details += artist;
                        
                        if(hasAlbum) {
                            details += ", " + album;
                        }
                        
                        if(hasYear) {
                            details += ", " + year;
                        }
                    }
                    else {
                        if(hasAlbum) {
                            details += album;
                            
                            if(hasYear) {
                                details += ", " + year;
                            }
                        }
                        else {
                            if(hasYear) {
                                details += year;
                            }
                        }
                    }
                    
                    audioValue += " (" + details + ")";
                }
                
                // Shareable items get their URI appended after a space, so the shared text carries
                // a link to the track.
                if(item.isShareable()) {
                    if(audioValue.length() > 0) {
                        audioValue += " ";
                    }
                    
                    audioValue += item.uri;
                }
            }
            else {
                String uri = item.uri;
                
                if(uri != null && uri.length() > 0) {
                    audioValue = item.uri;
                }
            }
        }
        
        return getString(R.string.listening_to, audioValue);
    }
    
    /**
     * Requests permission to write external storage if it is not yet granted,
     * showing a rationale first if needed, otherwise sets the specified type
     * of sound.
     * 
     * @param permissionType The type of sound to set.
     * 
     * @param position Position of the track to set as a sound.
     */
    private void requestRingtonePermission(int permissionType, int position) {
        // Stored before anything else because the rationale dialog and the asynchronous permission
        // result both need the sound type and track after this method has returned.
        pendingPermissionType = permissionType;
        pendingPermissionTrack = position;

        // Without storage permission the method only starts the request and returns; the sound is
        // then set in onRequestPermissionsResult when the user grants it.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending sound type doubles as the request code, so the
                                // result callback's switch recovers which sound to set.
                                ActivityCompat.requestPermissions(Audio277705.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending track so a later permission result
                                // cannot act on it.
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);

                return;
            }

            // Asked directly when no rationale is needed; the result comes back to
            // onRequestPermissionsResult with permissionType as its request code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);

            return;
        }

        // Permission already held: the sound is set immediately and the pending state cleared
        // below, since no callback will follow.
        switch(permissionType) {
            case REQUEST_RINGTONE_PERMISSION:
                setRingtoneFromList(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION_SOUND_PERMISSION:
                setRingtoneFromList(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM_SOUND_PERMISSION:
                setRingtoneFromList(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Starts loading the playlist file from internal data.
     * @param maxAgeMillis A playlist file is used only if it was modified less
     * than maxAgeMillis ago.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        // The playlist manager service reads the JSON file in the background; its answer arrives
        // as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
        // PlaylistManagerReceiver, and NOT_LOADED makes it expand the playlist from resources
        // instead.
        Intent intent = new Intent("com.quaririo.kicauburungmasteran.Audio277705.PlaylistManager.action.LOAD", null, this, Audio277705_PlaylistManager.class);

        intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME", "Audio277705_playlist.json");
        intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }
    
    /**
     * Shows the track-info dialog for the item, using the stream statistics
     * if there are any.
     */
    void showTrackInfo(final AudioItem item, final StreamStats stats) {
        // Clearing these first means onSaveInstanceState no longer stores the item and the
        // progress dialog's cancel listener, which checks metadataTask, does nothing.
        metadataTask = null;
        pendingInfoItem = null;
        
        if(uiHandler != null) {
            // All dialog work is posted, so it runs on the handler's thread whichever thread the
            // metadata callback calls from.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, so the next request builds a fresh one and
                    // runs onPrepareDialog again.
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);
                    
                    String statsText;
                    
                    // The check compares against the StreamStats.empty() instance by reference;
                    // only real stream statistics produce the extra lines.
                    if(stats != null && stats != StreamStats.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        
                        String songTitle;
                        
                        // A stream song title is added below the item title after a blank line.
                        if(stats.getSongTitle().length() > 0) {
                            songTitle = item.title + lineSeparator + lineSeparator + stats.getSongTitle();
                        }
                        else {
                            songTitle = item.title;
                        }
                        
                        trackInfoTitle = songTitle;
                        
                        // A non-zero status reads as online. The statistics text is five lines:
                        // status, current and unique listeners, peak, maximum and bitrate, joined
                        // with the platform line separator.
                        String online = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listeners = getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
                        String peak = getString(R.string.metadata_peak_listeners, stats.peakListeners);
                        String max = getString(R.string.metadata_max_listeners, stats.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, stats.bitrate);
                        
                        statsText = online + lineSeparator + listeners + lineSeparator + peak + lineSeparator + max + lineSeparator + bitrate;
                    }
                    else {
                        trackInfoTitle = item.title;
                        statsText = "";
                    }

                    trackInfoShoutcast = statsText;
                    // This path fills only title, stream statistics and description, so
                    // onPrepareDialog hides the artist, album and year rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly shown dialog starts scrolled to the top; only a restored one uses a
                    // saved offset.
                    trackInfoScrollY = 0;
                    
                    showingTrackInfo = true;
                    
                    showDialog(TRACK_INFO_DIALOG_ID);
                    
                    isNewTrackHtml(item.uri);
                }
            });
        }
    }
    
    private boolean isNewTrackHtml(String trackHtml) {
        // True when the URI is non-null and differs from lastBadHtml. onPrepareDialog uses it to
        // choose between fetching live-stream info and showing the info already held; a null URI
        // gives false.
        return (trackHtml != null && ! trackHtml.equals(lastBadHtml));
    }

    /**
     * @return True if the cached file with the given name exists.
     */
    private boolean isCachedFilePresent(String fileName) {
        // False when the cache service is not connected or the name is null or empty; otherwise
        // the file at the service's path for that name must exist. CacheSyncTask uses it to
        // reconcile cache flags.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }
 
    /**
     * Asks for permission to modify system settings. Once we have it,
     * onActivityResult continues with requestRingtonePermission.
     * 
     * @param permissionType The type of sound to set.
     * 
     * @param position The track position in the list
     */
    private void requestWriteSettingsPermission(int permissionType, int position) {
        // Stored first so onActivityResult can resume the same request after the system settings
        // screen returns.
        pendingPermissionType = permissionType;
        pendingPermissionTrack = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The settings screen opens for the package named in the data URI; its
                        // result comes back to onActivityResult under REQUEST_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.quaririo.kicauburungmasteran"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Declining clears the pending request, so onActivityResult finds nothing
                        // to resume.
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };
        
        // OK and Cancel share the listener above, which tells them apart by the button code;
        // dismissing the dialog any other way reaches the cancel listener.
        Audio277705.this.showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * Makes the service use the given playlist, keeping the service's current
     * track and state if the playlist holds the same tracks.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Needs both a service and a playlist; otherwise nothing is handed over.
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if(servicePlaylist != null) {
                // Playlist.ensureInitialized is called before the comparisons below.
                Playlist.ensureInitialized();

                // When the service's playlist does not match the activity's and is not the same
                // set of tracks as newPlaylist either, the method returns and the service keeps
                // its playlist.
                if(! servicePlaylist.matches(playlist)) {
                    if(! servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept if it still points at the item being played;
                    // otherwise the playing item is looked up in newPlaylist by item, then by URI.
                    // Example: the service plays an item found at position 6 of the new list, so
                    // newPlaylist's current index becomes 6.
                    int index = servicePlaylist.getCurrentIndex();

                    if(index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();

                        if(current != null) {
                            index = newPlaylist.indexOf(current);

                            if(index == -1) {
                                // Maybe the items differ; look the URI up instead.
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one outside newPlaylist leaves its current index as it
                    // was.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copying the playback state lets the list rows and savePlaybackState reflect what
                // the service is doing.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // Also reached when the service has no playlist at all, in which case newPlaylist is
            // simply handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
    
    /**
     * Displays a single short message to the user, reusing one toast so that
     * repeated clicks don't pile up messages.
     * 
     * @param message The message to display. 
     */
     private void showToast(String message) {
         // Null or empty messages show nothing.
         if(message != null && message.length() > 0) {
            if(toast == null) {
                // Made once with empty text; each later call only replaces the text and shows it
                // again.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
         }
     }
    
    /**
     * Used to display a confirmation dialog.
     * 
     * @param message The message to display in the dialog.
     * 
     * @param listener Called when the user clicks a button.
     * 
     * @param cancelListener Called if the dialog is cancelled.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons call the same listener, which distinguishes BUTTON_POSITIVE from
        // BUTTON_NEGATIVE by its which argument; back or outside taps go to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }
 
    /**
     * Changes the colors of the player controls.
     * 
     * @param color The color to use. If this is -1, the color is taken from
     * the toolbar theme instead.
     */
    private void applyThemeColors(int color) {
        // -1 asks for the primary text color of the toolbar theme; when that theme attribute is
        // missing, themeColor keeps its previous value.
        if(color == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            
            if(resId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, resId));

                themeColor = color;
            }
        }
        else {
            themeColor = color;
        }

        // The accent starts as the theme color and is replaced by the theme's inactive color when a
        // toolbar theme exists.
        accentColor = themeColor;

        // With a toolbar theme the accent becomes that theme's inactive color; without one it
        // equals themeColor, so on and off indicators then look the same.
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if(resId != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, resId), themeColor);
        }
        
        ImageView view;
        
        view = (ImageView) findViewById(R.id.play);
        if(view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if(view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(themeColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if(view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if(view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        // Accent color
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if(view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if(view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // The total time label uses the theme color, not the accent.
        textView = (TextView) findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(themeColor);
        }
    }
  
    /** Called when the user clicks one of the player controls. */
    @Override
    public void onClick(View view) {
        
        if(view != null) {
            int id = view.getId();

            // Play hands the activity's playlist to the service and starts it at the playlist's
            // current index, or 0 when there is no playlist.
            if(id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    
                    // The action and class come from the bound service itself, so the intent
                    // reaches that same service.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.quaririo.kicauburungmasteran.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.quaririo.kicauburungmasteran.extra.PLAYER_TYPE", 0);
                    
                    startService(intent);

                    buildEventName();

                    getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause) {
                // Pause and stop do nothing until the service is bound.
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    
                    startService(intent);
                }
            }
            else if(id == R.id.stop) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    
                    startService(intent);
                }
            }
            else if(id == R.id.prev) {
                // When the service is playing this playlist it moves to the previous track;
                // otherwise only the local current index moves and the list is redrawn, and
                // nothing starts playing.
                if(isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.next) {
                // Same split as for previous: the service advances when it plays this playlist,
                // otherwise only the local index moves, with reason MANUAL.
                if(isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    
                    startService(intent);
                }
                else if(playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.indicator_shuffle) {
                // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE and any other saved
                // mode becomes SEQUENTIAL; the new mode is saved and announced in a toast.
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                
                String message;

                if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    
                    message = getString(R.string.audio_shuffle_is_off);
                }
                
                setShuffleMode(mode, message);
            }
            else if(id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, saving each step and showing
                // its toast.
                switch(mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));

                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * This is called when an item in the context menu is selected.
     * 
     * @param menuItem The context menu item that was selected.
     * 
     * @return True if the selection was handled here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The menu item id carries the track position, as set by onCreateTrackContextMenu. -1
        // is passed on to the superclass.
        int position = menuItem.getItemId();

        if(position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();

        boolean reportEvent = false;
        
        switch(groupId) {
            case MENU_GROUP_RINGTONE:
                if(ringtoneAllowed) {
                    // Before Android M no write-settings check is needed; from M on, the storage
                    // permission step runs only once the app may write system settings, otherwise
                    // the settings screen is requested first. The same pattern repeats for
                    // notification and alarm sounds.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || canWriteSystemSettings()) {
                        requestRingtonePermission(REQUEST_RINGTONE_PERMISSION, position);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, position);
                    }
                }
                
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if(notificationAllowed) {
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || canWriteSystemSettings()) {
                        requestRingtonePermission(REQUEST_NOTIFICATION_SOUND_PERMISSION, position);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND_PERMISSION, position);
                    }
                }
                
                break;
            case MENU_GROUP_ALARM_SOUND:
                if(alarmAllowed) {
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || canWriteSystemSettings()) {
                        requestRingtonePermission(REQUEST_ALARM_SOUND_PERMISSION, position);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_ALARM_SOUND_PERMISSION, position);
                    }
                }
                
                break;
            case MENU_GROUP_SHARE:
                if(shareAllowed) {
                    Intent intent = null;

                    // Share builds the text from the selected track rather than from what the
                    // service is playing, and sends it only when the item was found.
                    if(playlist != null) {
                        AudioItem item = playlist.getItem(position);

                        if(item != null) {
                            String text = buildNowPlayingText(item);

                            if(text.length() == 0) {
                                text = getString(R.string.listening_to, AppDefaults.getAppName(this, defaultColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case MENU_GROUP_TRACK_INFO: {
                if(playlist != null) {
                    AudioItem item = playlist.getItem(position);

                    if(item != null) {
                        boolean isLiveStream = item.type.isLiveStream();

                        // Stored before showDialog because onPrepareDialog for the progress dialog
                        // reads it to choose and start the metadata task.
                        pendingInfoItem = item;

                        showDialog(GET_TRACK_INFO_DIALOG_ID);
                    }
                }

                break;
            }
            // Groups 11 to 19 are handled here but are not added by onCreateTrackContextMenu.
            // Their ids need to stay clear of the MENU_GROUP_* values.
            case 11: {
                if(playlist != null) {
                    AudioItem item = playlist.getItem(position);

                    // Only cacheable, non-live items can be downloaded; others fall through with
                    // nothing done.
                    if(item != null && item.isCacheable() && ! item.type.isLiveStream()) {
                        // Two fresh request codes from IdGenerator keep the play and load
                        // PendingIntents distinct, so one does not replace the other.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        // This play intent is wrapped in a PendingIntent and handed to the
                        // download along with the autoplay flag, carrying the track index,
                        // playlist id, manager prefix, title and a PendingIntent for loading the
                        // playlist file.
                        Intent intent = new Intent("com.quaririo.kicauburungmasteran.audio.action.PLAY", null, Audio277705.this, AudioService.class);

                        intent.putExtra("com.quaririo.kicauburungmasteran.extra.TRACK_INDEX", position);
                        intent.putExtra("com.quaririo.kicauburungmasteran.extra.PLAYER_TYPE", 0);

                        if(currentPlaylist != null) {
                            intent.putExtra("com.quaririo.kicauburungmasteran.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        intent.putExtra("com.quaririo.kicauburungmasteran.extra.PLAYLIST_MANAGER_PREFIX", Audio277705_PlaylistManager.getActionPrefix());

                        if(title != null && ! title.isEmpty()) {
                            intent.putExtra("com.quaririo.kicauburungmasteran.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio277705_PlaylistManager.createLoadIntent(Audio277705.this, "Audio277705_playlist.json");

                        intent.putExtra("com.quaririo.kicauburungmasteran.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio277705.this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playNow = PendingIntent.getService(Audio277705.this, requestCode, intent, 0);

                        if(playNow != null) {
                            // A connected cache service gets the download queued directly;
                            // otherwise AudioCacheService is started with a DOWNLOAD intent
                            // carrying the same URI, autoplay flag and PendingIntent.
                            if(audioCacheService != null) {
                                audioCacheService.enqueueDownload(item.uri, false, true, playNow);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.quaririo.kicauburungmasteran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.quaririo.kicauburungmasteran.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.quaririo.kicauburungmasteran.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.quaririo.kicauburungmasteran.extra.AUTOPLAY_INTENT", playNow);

                                startService(downloadIntent);
                            }

                            reportEvent = true;
                        }
                        else {
                            Toast.makeText(Audio277705.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }
            // Download without autoplay, through the connected cache service or a DOWNLOAD intent.
            case 12: {
                if(playlist != null) {
                    AudioItem item = playlist.getItem(position);

                    if(item != null && item.isCacheable() && ! item.type.isLiveStream()) {
                        if(audioCacheService != null) {
                            audioCacheService.downloadFile(item.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.quaririo.kicauburungmasteran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.quaririo.kicauburungmasteran.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.quaririo.kicauburungmasteran.extra.AUTOPLAY", false);

                            startService(cacheIntent);
                        }
                    }
                }

                break;
            }
            case 13: {
                // Cancelling a download needs a connected cache service; without one nothing
                // happens.
                if(playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);

                    if(item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }

                break;
            }
            case 14:
            case 15: {
                playTrack(position);

                reportEvent = true;
                break;
            }
            // Pause and stop apply only when the chosen row is the current track of the playlist
            // the service is playing.
            case 16: {
                if(audioService != null && playlist != null) {
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                }

                break;
            }
            case 17: {
                if(audioService != null && playlist != null) {
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                }

                break;
            }
            // Restart seeks the playing track to 0 and resets its stored progress; for any other
            // track only the stored progress is reset, which needs the cache service. The list is
            // redrawn only when one of these happened.
            case 18: {
                if(audioService != null && playlist != null) {
                    boolean done = false;

                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        audioService.seekTo(0);

                        if(audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }

                        done = true;
                    }
                    else if(audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        
                        done = true;
                    }

                    if(done) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }
            // Deletion goes through the connected cache service or a DELETE intent with the item's
            // URI.
            case 19: {
                if(playlist != null) {
                    AudioItem item = playlist.getItem(position);

                    if(item != null) {
                        if(audioCacheService != null) {
                            audioCacheService.deleteCached(item.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.quaririo.kicauburungmasteran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.quaririo.kicauburungmasteran.extra.FROM_URI", item.uri);

                            startService(cacheIntent);
                        }
                    }
                }

                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }

        if(reportEvent) {
            buildEventName();
            
            getActivityTitleForAnalytics();
        }

        // Every handled group returns true, including when its allowed flag is false and nothing
        // was done.
        return true;
    }
    
    /**
     * Called when the activity is first created.
     * 
     * @param savedInstanceState State information from last saved instance, if
     * any.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio277705_activity_title);
        
        {
            // The player controls are inflated from music_controls into the stub's place; NO_ID
            // lets the inflated root keep the id from its own layout, and the stub is hidden if
            // inflation yields nothing.
            ViewStub audioControlViewStub = (ViewStub) findViewById(R.id.music_controls);
            
            if(audioControlViewStub != null) {
                audioControlViewStub.setLayoutResource(R.layout.music_controls);
                audioControlViewStub.setInflatedId(ViewStub.NO_ID);
                
                View inflatedView = audioControlViewStub.inflate();
                
                if(inflatedView == null) {
                    audioControlViewStub.setVisibility(View.GONE);
                }
            }
        }

        // Each control routes clicks to onClick, which dispatches on the view id.
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if(prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if(next != null) {
            next.setOnClickListener(this);
        }
        
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if(indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since the next line and many methods use
        // recyclerView without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // defaultColor holds the accent color and is later passed to AppDefaults.getAppName for
        // the share fallback text.
        if(defaultColor == -1) {
            defaultColor = AppDefaults.getAccentColor(this);
        }

        // True if track info is being shown or retrieved.
        boolean restoringTrackInfo;

        // Restoring: track info counts as in progress when the dialog was showing or a fetch item
        // was saved, and that decides below how old a playlist file may be.
        if(savedInstanceState != null) {
            // Restoring from a configuration change
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            // The keys here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingInfoItem != null) {
                restoringTrackInfo = true;
            }
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            
            // The saved status text is put back into the title view at once.
            if(statusText != null) {
                setTrackTitleText(statusText);
            }

            progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        
        Intent intent = getIntent();

        if(intent != null) {
            // -1 when the extra is absent, which means no track is auto-played.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Without a load or expansion already running, expandable playlists are read from their
        // saved file, while others are built synchronously from the resource arrays.
        if(!Audio277705_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio277705_track_types, R.array.Audio277705_track_files);

            if(playlistExpandable) {
                // We need a refresh feature.
                needRefreshAction = true;

                // 86400000 ms is 24 hours, so a fresh start accepts a playlist file up to a day
                // old; 0 is passed while track info is shown or being restored.
                long maxAgeMillis = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;

                loadPlaylistFile(maxAgeMillis);
            }
            else {
                // The resource arrays are turned straight into a playlist with the saved shuffle
                // and repeat modes, and the list is filled immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // The same id is given to the playlist built in expandPlaylist.
                expander.id = "Audio277705/playlist_762656_633959_277705";

                Playlist.PlaylistExpander loadedExpander = expander.fromResources(this, R.array.Audio277705_track_files, R.array.Audio277705_track_titles, R.array.Audio277705_track_descriptions, R.array.Audio277705_track_types);

                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;

                loadedExpander.shuffleMode = getSavedShuffleMode();

                loadedExpander.repeatMode = getSavedRepeatMode();

                loadedExpander.ownerClassName = getClass().getName();

                playlist = loadedExpander.build();

                refreshPlaylistAdapter();
            }
        }
        else {
            // A playlist file load or expand is already underway.
            if(savedInstanceState == null) {
                // Only on a fresh start; after a configuration change the values restored from the
                // bundle stand.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio277705_track_types, R.array.Audio277705_track_files);

                needRefreshAction = playlistExpandable;
            }
            
            // An expansion already running gets its refresh animation back.
            if(Audio277705_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        
        AdManager.loadContentAd(this, layout);

        {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

            Display display = windowManager.getDefaultDisplay();

            if(display != null) {
                displayRotation = display.getRotation();
            }
        }

        // -1 takes the control colors from the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        applyThemeColors(-1);
    }
    
    /**
     * Called when a dialog is being created for the first time.
     * 
     * @param id The ID of the dialog to create.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Runs once per id until removeDialog discards the dialog; onPrepareDialog fills in the
        // content before every showing.
        Dialog dialog = null;
        
        switch(id) {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater inflater = LayoutInflater.from(this);

                // Kept in a field so onPrepareDialog can fill the rows and onSaveInstanceState can
                // read the scroll offset.
                trackInfoDialogView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoDialogView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Both closing paths clear showingTrackInfo, so a configuration change
                            // afterwards does not bring the dialog back.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

                break;
            case GET_TRACK_INFO_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only acts while a task is running: it cancels it, drops the
                        // pending item and removes the dialog so the next request builds a new
                        // one.
                        if(metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;

                            pendingInfoItem = null;
                            
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }
    
    /**
     * Creates the options menu, which is shown in the action bar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;
        
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is always shown in the action bar when visible and is removed from the
        // menu otherwise.
        if(shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; if an animation was asked for
        // before the menu existed, progressWanted starts it now.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            
            if(progressWanted) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the content ad into the same layout that onCreate used.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        
        AdManager.loadContentAd(this, layout);
    }
    
    @Override
    protected void onDestroy() {
        // The blink timer keeps posting to the main thread until it is stopped.
        titleBlinker.stop();
        // A running fetch is cancelled and its pending item dropped so no result is shown after
        // the activity is gone.
        if(metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        
        pendingInfoItem = null;
        
        // Cleared before super.onDestroy so progressUpdater and other late callbacks find no
        // service.
        audioService = null;

        super.onDestroy();
    }
    
    /**
     * Called when the user selects one of our options menu items.
     * 
     * @param item The options menu item the user selected.
     * 
     * @return true to consume this event here, false to let the framework
     * process it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This item only shows a toast that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                result = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved first, then the playlist is rebuilt from resources
                // with the refresh animation running.
                savePlaybackState();
                
                expandPlaylist();
                
                buildEventName();

                getActivityTitleForAnalytics();

                result = true;
                break;
            }
            // Repeat items need a playlist; without one result stays false and the item goes to
            // the superclass.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    result = true;
                }
                break;
            }
            case R.id.share: {
                String text = "";

                // A prepared service supplies its own now-playing text, ignoring the no_track
                // placeholder, plus the URI of a shareable current item; without one, the text is
                // built from the playlist's current item.
                if(audioService != null && audioService.isPrepared()) {
                    String nowPlayingTextValue = audioService.getNowPlayingText();

                    if(nowPlayingTextValue != null && nowPlayingTextValue.length() > 0 && !nowPlayingTextValue.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingTextValue);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if(currentItem != null && currentItem.isShareable()) {
                        if(text.length() > 0) {
                            text += " ";
                        }

                        text += currentItem.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Empty text falls back to the app name so the share never sends an empty message.
                if(text.length() == 0) {
                    text = getString(R.string.listening_to, AppDefaults.getAppName(this, defaultColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                result = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                // result stays false for the shuffle items, so the superclass also receives them
                // after the mode is set.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;
            }
            case R.id.stop: {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }

                result = true;
                break;
            }
            default:
                break;
        }

        if(! result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
    
    @Override
    protected void onPause() {
        super.onPause();

        // Runs on every pause, so refreshPlaylistAdapter can later scroll back to the saved list
        // index.
        savePlaybackState();

        retainingInstance = false;
    }
    
    /**
     * Called before showing a dialog. Sets up the dialog views, or starts
     * retrieving track info.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch(id) {
            case TRACK_INFO_DIALOG_ID: {
                // Each row below, made of a heading, a divider line and a text, is shown only when
                // its field is non-empty and hidden with GONE otherwise; the title falls back to
                // track_has_no_title.
                if(showingTrackInfo && trackInfoDialogView != null) {
                    TextView titleView = (TextView) trackInfoDialogView.findViewById(R.id.title_text);
                    
                    if(titleView != null) {
                        if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        }
                        else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    
                    View heading = trackInfoDialogView.findViewById(R.id.artist_heading);
                    View line = trackInfoDialogView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoDialogView.findViewById(R.id.artist_text);

                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if(text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if(text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoDialogView.findViewById(R.id.album_heading);
                    line = trackInfoDialogView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoDialogView.findViewById(R.id.album_text);

                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if(text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if(text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoDialogView.findViewById(R.id.year_heading);
                    line = trackInfoDialogView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoDialogView.findViewById(R.id.year_text);

                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoDialogView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoDialogView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoDialogView.findViewById(R.id.shoutcast_text);

                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoDialogView.findViewById(R.id.description_heading);
                    line = trackInfoDialogView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoDialogView.findViewById(R.id.description_text);

                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            
                            // Scroll only when we have a description.
                            final ScrollView scrollview = (ScrollView) trackInfoDialogView.findViewById(R.id.scrollview);
                            
                            if(scrollview != null) {
                                // Posted so the scroll happens after the dialog has been laid out
                                // and the description measured.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Scroll to stored scrollY position.
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }
            case GET_TRACK_INFO_DIALOG_ID: {
                // Null here means the fetch has finished or been aborted, which the failure branch
                // at the end handles.
                final AudioItem item = pendingInfoItem;

                if(item != null) {
                    // Live streams fetch remote stream info only when their URI is new; otherwise
                    // the dialog opens with what the item holds.
                    if(item.type.isLiveStream()) {
                        if(isNewTrackHtml(item.uri)) {
                            pendingInfoItem = item;

                            RemoteInfoTask.Listener listener = new RemoteInfoListener(this, item);

                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);

                            // Stored so the progress dialog's cancel listener and onDestroy can
                            // cancel it.
                            metadataTask = remoteInfoTask;

                            remoteInfoTask.execute(new String[] { item.uri });

                            return;
                        }

                        // Show the info we have without retrieving it again.
                        showTrackInfo(item, StreamStats.empty());

                        return;
                    }

                    pendingInfoItem = item;

                    TrackInfoCallback listener = new TrackInfoReadyCallback(this, item);

                    // Assets are read from a file descriptor; the path is prefixed with the
                    // playlist folder when one is set. Example: folder "tracks" and URI "a.mp3"
                    // give "tracks/a.mp3", an empty folder gives "a.mp3".
                    if(item.isAsset()) {
                        AssetMetadataTask assetInfoTask = new AssetMetadataTask(listener);

                        metadataTask = assetInfoTask;

                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

                            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });

                            return;
                        }
                        catch(IOException e) {
                            // An unreadable asset still opens the info dialog with the title
                            // and description the item holds. It is posted so the progress
                            // dialog is prepared first.
                            e.printStackTrace();

                            metadataTask = null;
                            pendingInfoItem = null;

                            if(uiHandler != null) {
                                uiHandler.post(new TrackInfoFallback(this, item));
                            }

                            return;
                        }
                    }

                    // Remaining items are read remotely from their URI.
                    RemoteMetadataTask remoteFileInfoTask = new RemoteMetadataTask(listener);

                    metadataTask = remoteFileInfoTask;

                    remoteFileInfoTask.execute(new String[] { item.uri });

                    return;
                }

                // Already done or aborted: the progress dialog is removed, with a toast that no
                // track info could be had.
                if(uiHandler != null) {
                    uiHandler.post(new TrackInfoFailure(this));
                }
                break;
            }
        }
    }
    
    /**
     * Checks the menu items for the current shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = true;
        
        // Mark the appropriate shuffle menu item as checked.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            
            if (subMenu != null) {
                MenuItem subMenuItem;

                // The checked items come from the saved preferences, not from the playlist or
                // service.
                if(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    subMenuItem = subMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    subMenuItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        
        // Mark the appropriate repeat menu item as checked.
        item = menu.findItem(R.id.repeat_mode);
        
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            
            if (subMenu != null) {
                int subMenuItemId = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                
                // Any mode other than ONE_TRACK and ALL_TRACKS checks the off item.
                switch (repeatMode) {
                    case ONE_TRACK:
                        subMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                
                MenuItem subMenuItem = subMenu.findItem(subMenuItemId);
                
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        
        result = result && super.onPrepareOptionsMenu(menu);
        
        return result;
    }
    
    /**
     * Respond to the result of the permissions request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case REQUEST_RINGTONE_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The track was stored by requestRingtonePermission before the request was
                    // made.
                    setRingtoneFromList(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case REQUEST_NOTIFICATION_SOUND_PERMISSION: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromList(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case REQUEST_ALARM_SOUND_PERMISSION: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromList(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        
        // Cleared for every request code, including ones passed to the superclass.
        pendingPermissionType = -1;

        pendingPermissionTrack = -1;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        
        // Only expandable playlists react: an EXPANDED status expands again, a SAVED status
        // reloads a file up to 24 hours old, and any other status leaves the playlist alone.
        if(playlistExpandable) {
            AdManager.onActivityRestart();
            
            PlaylistStatus status = Audio277705_PlaylistManager.getStatus(this);
            
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED) {
                final long maxAgeMillis = 24 * 60 * 60 * 1000;
                
                loadPlaylistFile(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Saves the state of the activity.
     * 
     * @param outState Bundle to hold the state information.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Saved only while a fetch is in progress; onCreate treats its presence as track info
        // being restored.
        if(pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        
        outState.putString("LastBad7Html", lastBadHtml);
        
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The offset is read from the live scroll view so the dialog reopens at the same place
        // after rotation.
        if(showingTrackInfo) {
            if(trackInfoDialogView != null) {
                View view = trackInfoDialogView.findViewById(R.id.scrollview);

                if(view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWanted);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }
    
    /**
     * Called when the activity becomes visible.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start so a changed preference takes effect.
        streamType = PodcastPreferences.getPlayerType(this);
        
        // Bind the audio service unless we're already bound.
        if(! serviceBound && ! bindRequested) {
            bindRequested = true;

            // BIND_AUTO_CREATE creates the service if it is not running; the connection arrives
            // later in playerConnection.
            Intent intent = new Intent("com.quaririo.kicauburungmasteran.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.quaririo.kicauburungmasteran.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Register broadcast receivers for listening for service broadcasts.
        if(audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.quaririo.kicauburungmasteran.broadcast.STATE_CHANGED");
            
            broadcastFilter.addAction("com.quaririo.kicauburungmasteran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.quaririo.kicauburungmasteran.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.quaririo.kicauburungmasteran.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.quaririo.kicauburungmasteran.broadcast.ERROR");
            
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }

        // Register broadcast receivers for listening for ringtone broadcasts.
        if(setRingtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.quaririo.kicauburungmasteran.SetRingtoneService.RINGTONE_SET");

            broadcastFilter.addAction("com.quaririo.kicauburungmasteran.SetRingtoneService.ERROR");
            
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
            }
        }

        // Register broadcast receivers for listening for playlist events.
        if(playlistManagerReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.quaririo.kicauburungmasteran.Audio277705.PlaylistManager.broadcast.PLAYLIST_LOADED");
            
            broadcastFilter.addAction("com.quaririo.kicauburungmasteran.Audio277705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.quaririo.kicauburungmasteran.Audio277705.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.quaririo.kicauburungmasteran.Audio277705.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            
            broadcastFilter.addAction("com.quaririo.kicauburungmasteran.Audio277705.PlaylistManager.broadcast.ERROR");
            
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
            }
        }

        // If audioService is still null the player shows the idle no-track state until
        // onServiceConnected refreshes it again.
        refreshPlayerUi();
    }
    
    /**
     * Called when the activity is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        
        // The playlist is written back on stop unless the manager is already saving or expanding.
        if(playlistExpandable && ! Audio277705_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding only when a bind was asked for keeps unbindService from throwing for a
        // connection that was never made.
        if(serviceBound || bindRequested) {
            // Flags are cleared after unbinding so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        
        // Unregister the broadcast receivers.
        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next setTrackTitleText and refreshPlayerUi look the views up again.
        trackTitleView = null;
        seekBar = null;
        
        // Broadcasts from the playlist manager are no longer received after unregistering, so the
        // animation is stopped here.
        stopRefreshAnimation();
    }

    /**
     * Colors the player controls to match the toolbar swatch.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int controlColor) {
        // A color of -1 leaves the controls background unchanged; controlColor is passed on, where
        // -1 means the toolbar theme color.
        if(color != -1) {
            toolbarColor = color;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if(musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        
        applyThemeColors(controlColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The layout must contain the views looked up by id throughout the activity, including the
        // player controls stub and R.id.recycler.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Our receiver for listening to the broadcasts from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            shouldYield();
        }
    }
    
    /**
     * Our receiver for listening to the broadcasts from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(! isPlayingCurrentPlaylist()) {
                // We concern ourselves only with the current playlist.
                return;
            }

            if("com.quaririo.kicauburungmasteran.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.quaririo.kicauburungmasteran.extra.STATE");

                intent.getIntExtra("com.quaririo.kicauburungmasteran.extra.PLAYER_TYPE", 0);

                // stateName must be the name of a PlaybackState constant; Enum.valueOf throws for
                // null or unknown names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                
                switch(state) {
                    // Preparing shows the service's title, the pause button and a zeroed progress.
                    case Preparing: {
                        if(audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        
                        stopTitleBlink();
                        
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        
                        break;
                    }
                    case Stopped: {
                        // The seek bar is looked up again because onStop may have cleared it.
                        if(seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        
                        updatePlayPauseButtons(false);
                        
                        stopTitleBlink();
                        
                        // The title is cleared unless it already shows the no_track placeholder.
                        if(statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        
                        break;
                    }
                    case Playing: {
                        isPlayerUiEnabled();

                        // refreshPlayerUi restarts progressUpdater, which stops on its own when
                        // playback stops.
                        refreshPlayerUi();
                        
                        updatePlayPauseButtons(true);
                        
                        stopTitleBlink();
                        
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        
                        if(titleBlinker != null) {
                            titleBlinker.start();
                        }
                        
                        break;
                    }
                    default:
                        break;
                }
                
                // The list is redrawn on every state change so rows show the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.quaririo.kicauburungmasteran.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while the seek bar reference is null.
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.quaririo.kicauburungmasteran.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    isVerboseLogging();
                }
            }
            else if("com.quaririo.kicauburungmasteran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();

                String nowPlayingText = intent.getStringExtra("com.quaririo.kicauburungmasteran.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text while the service is
                // stopped clears the title if it shows something other than the placeholder, so a
                // stopped player does not keep naming a track.
                if(nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if(statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitleText(nowPlayingText);
            }
            else if("com.quaririo.kicauburungmasteran.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here.
            }
            else if("com.quaririo.kicauburungmasteran.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title view.
                String errorMessage = intent.getStringExtra("com.quaririo.kicauburungmasteran.extra.ERROR_MESSAGE");

                if(errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }
    
    /**
     * Used to update the cache state of the items in the playlist.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        
        /**
         * Must be set before execute; doInBackground dereferences it without a check and reads the
         * activity's fields from the background thread.
         */
        Audio277705 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;

            boolean changed = false;
            
            if(currentPlaylist != null && activity.audioCacheService != null) {
                // Storage availability and download policy are read once per run and applied to
                // every item.
                boolean cacheAvailable = NetworkPolicy.isStorageAvailable();
                boolean prefetchAllowed = NetworkPolicy.isDownloadAllowed();
                
                if(activity.audioService != null) {
                    // Playing states are only compared against the service's current item when the
                    // service plays this playlist.
                    boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    
                    AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int totalItems = activity.playlist.size();
                    
                    // The loop ends early once the task is cancelled, for example by onStop.
                    for (int i = 0; i < totalItems && ! isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        
                        if(item == null) {
                            continue;
                        }
                        
                        String uri = item.uri;

                        boolean isCurrentTrack = item.isSameAs(currentItem);

                        if(activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            // Reconciles the cached flag with the file on disk: a cached item
                            // whose file is gone or whose storage is unavailable loses its flag; a
                            // DOWNLOADED item gets the flag when its file exists, otherwise its
                            // state falls back to NONE.
                            if (cacheItem.cached) {
                                if (!(cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(uri, false);

                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            
                            // Queued items are downloaded when policy allows; items left PLAYING
                            // or STREAMING that are no longer the service's current track become
                            // STOPPED.
                            if(prefetchAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlayingPlaylist || ! isCurrentTrack)) {
                                // The user is no longer listening to this track.
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                
                                changed = true;
                            }
                        }
                        
                        // The current track's state follows the service: streaming or playing
                        // while it plays, paused while it is paused.
                        if(isPlayingPlaylist && isCurrentTrack) {
                            if(activity.audioService.isPlaying()) {
                                if(activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                }

                                changed = true;
                            }
                            else if(activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);

                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the flag reconciliation runs; the continue statements
                    // skip items that need no change so changed stays false for them.
                    int totalItems = activity.playlist.size();
                    
                    for (int i = 0; i < totalItems && ! isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        
                        if(item == null) {
                            continue;
                        }
                        
                        String uri = item.uri;

                        if(activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            if (cacheItem.cached) {
                                if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }

                                activity.audioCacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                            }

                            changed = true;
                        }
                    }
                }
            }
            else if(activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // The list is redrawn only when something changed and the task was not cancelled.
            if(!isCancelled() && changed && activity.recyclerView != null) { 
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Our receiver for listening to the broadcasts from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(! "com.quaririo.kicauburungmasteran.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.quaririo.kicauburungmasteran.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Our receiver for listening to the broadcasts from the PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // swapPlaylist is decided against the old playlist before it is replaced: it stays
            // true only when the service exists and holds no playlist or the same tracks.
            if("com.quaririo.kicauburungmasteran.Audio277705.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Give the service the loaded playlist only if it has no
                // playlist or a matching one.
                boolean swapPlaylist = true;

                if(audioService == null || (audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist))) {
                    swapPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio277705_PlaylistManager.getCurrentPlaylist();

                if(loadedPlaylist != null) {
                    // The saved shuffle and repeat modes override the modes stored in the loaded
                    // playlist.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getSavedShuffleMode());
                    
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Writing the playlist back also makes it the manager's current playlist.
                    savePlaylist();

                    if(swapPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    isPlayerUiEnabled();

                    refreshPlayerUi();

                    isVerboseLogging();

                    if(audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if(titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }

                    shouldYield();
                }
            }
            else if("com.quaririo.kicauburungmasteran.Audio277705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A file that could not be loaded is replaced by expanding the playlist from
                // resources.
                expandPlaylist();
            }
            else if("com.quaririo.kicauburungmasteran.Audio277705.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled as for a load, except that no save is started here, since expandPlaylist
                // asked the manager to save after expanding.
                boolean swapPlaylist = true;

                if(audioService == null || (audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist))) {
                    swapPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio277705_PlaylistManager.getCurrentPlaylist();

                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getSavedShuffleMode());

                    updateRepeatIndicator(getSavedRepeatMode());

                    if(swapPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    shouldYield();
                }

                // The animation stops even when the manager had no playlist to hand over.
                stopRefreshAnimation();
            }
            else if("com.quaririo.kicauburungmasteran.Audio277705.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here.
            }
            else if("com.quaririo.kicauburungmasteran.Audio277705.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.STATUS");

                if(playlistStatus != null) {
                    // The status must be a PlaylistStatus constant name; only an expansion error
                    // stops the refresh animation.
                    switch(PlaylistStatus.valueOf(playlistStatus)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();

                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * Called when the user clicks on an item in the track list. We play the
     * specified track.
     * 
     * @param position The adapter position of the click, which is the same as the index of the track.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as the adapter's no-position value -1, are ignored.
        if(position < 0) {
            return;
        }

        playTrack(position);

        buildEventName();

        getActivityTitleForAnalytics();
    }
    
    /**
     * Called when the context menu should be created for an item in the track list.
     * 
     * @param menu The menu where the items should be created.
     * @param position Position of the item for which to create the menu.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The track position is stored as each item's id so onContextItemSelected can recover it;
        // track info is offered only for existing items and the ringtone entry only on devices
        // with telephony.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);

                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if(ringtoneAllowed) {
                    if(hasTelephony()) {
                        menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if(notificationAllowed) {
                    menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if(alarmAllowed) {
                    menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if(shareAllowed) {
                    menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }
    
    /**
     * Called when an activity we started exits. Handles the return from the
     * system's write settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                // Resuming depends on canWriteSystemSettings, not on resultCode; without the
                // permission the pending request is dropped.
                if (canWriteSystemSettings()) {
                    if(pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
                    }
                }
                else {
                    pendingPermissionType = -1;

                    pendingPermissionTrack = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts the service that sets the track at the given position as a
     * ringtone, notification sound or alarm sound.
     */
    private void setRingtoneFromList(int position, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, telephony for ringtones. Each failure shows a toast and stops.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
                AudioItem item;

                if(playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                else {
                    item = null;
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service receives the item, the playlist folder and the sound type; its
                    // outcome is broadcast with the RINGTONE_SET or ERROR actions that
                    // SetRingtoneReceiver listens for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.quaririo.kicauburungmasteran.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.quaririo.kicauburungmasteran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.quaririo.kicauburungmasteran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * @return The display name of the given ringtone type.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;

        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException, which the callers here never pass.
        if(ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch(ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        else {
            resId = R.string.alarm_sound;
        }

        return getString(resId);
    }

    /**
     * Starts expanding the playlist from the track resources.
     */
    private void expandPlaylist() {
        // The manager's current playlist is set to one built from the fixed id and the saved modes
        // before the service starts; the intent carries the resource array ids and asks for the
        // result to be saved to the playlist file, and the outcome returns as a PLAYLIST_EXPANDED
        // or ERROR broadcast.
        Intent intent = new Intent("com.quaririo.kicauburungmasteran.Audio277705.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio277705_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio277705/playlist_762656_633959_277705";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio277705_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio277705_track_files);
        intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio277705_track_titles);
        intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio277705_track_descriptions);
        intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio277705_track_types);
        intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME", "Audio277705_playlist.json");
        intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The animation runs until the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast, or onStop,
        // stops it.
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list, restores the list position and
     * plays a track if one was requested.
     */
    private void refreshPlaylistAdapter() {
        if(recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as its three listeners; later
        // calls only swap the playlist.
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio277705));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if(prefs != null) {
            // Restores the first visible index written by savePlaybackState, defaulting to 0.
            int listIndex = prefs.getInt("listIndex", 0);

            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs both a playlist and a service, so it waits for whichever of this method
        // and onServiceConnected runs second.
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // && binds tighter than ||, so a track plays when the service is stopped, or
                // paused on a different playlist. Example: a service paused on this same playlist
                // is left paused.
                if(audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else {
                // Without a pending request the method returns here and leaves autoPlayPending
                // untouched.
                if(!autoPlayPending) {
                    return;
                }

                boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if(audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A named preferences file that holds the shuffle and repeat modes, separate from the
        // activity preferences that hold the list position.
        return getSharedPreferences("com.quaririo.kicauburungmasteran.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * @return The saved repeat mode, or the current one if none is saved.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();

        Playlist.RepeatMode repeatMode;

        if(prefs != null) {
            // A missing key reads as OFF; a stored name that is not a RepeatMode constant makes
            // valueOf throw. The playlist, service and OFF fallbacks below are used only when no
            // preferences object is returned.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }

        if(repeatMode == null) {
            if(playlist != null) {
                return playlist.repeatMode;
            }

            if(audioService != null) {
                return audioService.getRepeatMode();
            }

            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * @return The saved shuffle mode, or the current one if none is saved.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();

        Playlist.ShuffleMode shuffleMode;

        if(prefs != null) {
            // A missing key reads as SEQUENTIAL, the value setShuffleMode writes under
            // PLAYLIST_MODE; the fallbacks below apply only when no preferences object is
            // returned.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }

        if(shuffleMode == null) {
            if(playlist != null) {
                return playlist.shuffleMode;
            }

            if(audioService != null) {
                return audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }
    
    /**
     * Saves the first visible list index, the player state and the current
     * track to the activity preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no item is fully visible; it is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if(listIndex == -1) {
                listIndex = 0;
            }
            
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if(editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if(playlist != null) {
                        // The player state name and current index are saved alongside the list
                        // position; playerState must be non-null here.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously before onPause returns.
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * @return True if our playlist is the one the service is playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        // Compares track sets, so a different object holding the same tracks still counts as the
        // current playlist.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSystemSettings() {
        // Before Android M no permission is needed to write system settings, so the method returns
        // true there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }
    
    /**
     * @return True if the device has telephony, or if the telephony service
     * can't be retrieved.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // PHONE_TYPE_NONE means the device has no phone radio, so a Wi-Fi-only tablet returns
        // false; a missing service returns true.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /** 
     * Starts the refresh animation, or remembers to start it once the menu
     * item is ready.
     */
    private void startRefreshAnimation() {
        // Expands the refresh item's action view when the menu exists; otherwise progressWanted is
        // set and onCreateOptionsMenu starts it later.
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            progressWanted = false;
        }
        else {
            progressWanted = true;
        }
    }
    
    /** 
     * Stops the refresh animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        
        // Cleared in all cases so a menu created later does not start the animation again.
        progressWanted = false;
    }
    
    /**
     * Updates the seek bar, times, track title and buttons from the service.
     */
    private void refreshPlayerUi() {
        // Looked up fresh on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if(seekBar != null) {
            boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();

            // Without a service, or when it plays another playlist, the player shows the idle
            // state: disabled bar, zero times, no_track title and the play button.
            if(audioService == null || ! playingCurrentPlaylist) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                
                stopTitleBlink();
                
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);

                // Only a prepared service reports a usable duration; it becomes the bar's maximum
                // and the total time label, -1 showing as 0:00.
                if(audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    
                    // The service's title replaces the current one only when there is none or it
                    // is the placeholder, so error text set by the receiver survives a refresh.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int currentTimeInMillis = audioService.getCurrentPosition();

                    if(currentTimeInMillis != -1) {
                        seekBar.setProgress(currentTimeInMillis);
                        String currentTimeString = TimeFormatter.format(currentTimeInMillis);
                        setCurrentTimeText(currentTimeString);
                    }
                    else {
                        seekBar.setProgress(0);
                        String currentTimeString = "0:00";
                        setCurrentTimeText(currentTimeString);
                    }

                    int totalTimeInMillis = audioService.getDuration();

                    String totalTimeString;
                    if(totalTimeInMillis != -1) {
                        totalTimeString = TimeFormatter.format(totalTimeInMillis);
                        setTotalTimeText(totalTimeString);
                    }
                    else {
                        totalTimeString = "0:00";
                        setTotalTimeText(totalTimeString);
                    }

                    if(audioService.isPlaying()) {
                        // Starts the once-per-second progress updates, which continue only while
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                
                // Replaced on every refresh; only user drags seek, and only when the service plays
                // this playlist, while the time label follows the drag in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if(audioService != null) {
                                if(isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }
    
    /**
     * Updates the shuffle indicator to reflect the specified shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            int color;

            // SEQUENTIAL resets the icon and uses the accent tint; SHUFFLE keeps the current icon
            // in the theme color, the same color as the other controls.
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                }
                case SHUFFLE: {
                    color = themeColor;
                    break;
                }
                default: {
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Sets the shuffle mode on our playlist and the service's, updates the
     * indicator and saves the mode.
     * 
     * @param shuffleMode The shuffle mode to set.
     * 
     * @param showToast The text to display in a toast. If null or empty,
     * nothing is displayed.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String showToast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // The activity's playlist is reordered at once when shuffle is turned on.
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist;

        if(audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        else {
            audioServicePlaylist = null;
        }
        
        if(audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;

            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Don't reshuffle the service's playlist if it has the same
                // order as ours.
                if(playlist == null || ! audioServicePlaylist.hasSameTracks(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAudioPreferences();

        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null) {
                // Saved under the key getSavedShuffleMode reads, so the mode survives restarts.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());

                editor.commit();
            }
        }

        if(showToast != null && showToast.length() > 0) {
            showToast(showToast);
        }
    }
    
    /**
     * Stops the blinking and makes the current time view visible.
     */
    private void stopTitleBlink() {
        if(titleBlinker != null) {
            // The timer is stopped only once currentTimeView has been found; the blink runnable
            // likewise does nothing while that view is null.
            if(currentTimeView != null) {
                titleBlinker.stop();

                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Saves the playlist to its file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.quaririo.kicauburungmasteran.Audio277705.PlaylistManager.action.SAVE", null, this, Audio277705_PlaylistManager.class);

        intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME", "Audio277705_playlist.json");

        // Set before the service starts because the SAVE intent carries only the file name, not
        // the playlist.
        Audio277705_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }
    
    /**
     * Sets the text in the "Now playing" view.
     * @param text The text to set. It may be an empty string.
     */
    private void setTrackTitleText(String text) {
        // Stored even when the view is missing, since onSaveInstanceState and the placeholder
        // comparisons read statusText.
        statusText = text;
        
        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    
    /**
     * Updates the repeat indicator image. Doesn't modify the saved repeat mode.
     * 
     * @param repeatMode Indicates which repeat image to set.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            // OFF uses the plain icon in the accent color; ONE_TRACK switches to the repeat-one
            // icon in the theme color.
            switch (repeatMode) {
                case OFF: {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

                    break;
                }
                case ONE_TRACK: {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

                    break;
                }
                case ALL_TRACKS: {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    // The later setColorFilter call is the one that stays in effect, so ALL_TRACKS
                    // shows the plain icon in the theme color.
                    indicatorRepeat.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

                    break;
                }
                default: {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

                    break;
                }
            }
        }
    }
    
    /**
     * Sets the repeat mode on the AudioService and the playlist, updates the
     * indicator and saves the mode.
     * 
     * @param repeatMode The repeat mode to set.
     * 
     * @param showToast The text to display in a toast. If null or empty,
     * nothing is displayed.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String showToast) {
        if (audioService != null) {
            // The service gets the mode through its setter while the playlist field is set
            // directly; both happen before the mode is saved.
            audioService.setRepeatMode(repeatMode);
        }
        
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        
        updateRepeatIndicator(repeatMode);
        
        SharedPreferences prefs = getAudioPreferences();

        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null) {
                // Saved under the key getSavedRepeatMode reads.
                editor.putString("REPEAT_MODE", repeatMode.name());

                editor.commit();
            }
        }
        
        if(showToast != null && showToast.length() > 0) {
            showToast(showToast);
        }
    }
    
    /**
     * Shows either the play or the pause button.
     * 
     * @param isPlaying Whether the audio player is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while this playlist is the one playing. Example: a service
        // playing another list leaves the play button visible here.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if(isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Sets the text for the total time view.
     * @param text The text to display in the total time view.
     */
    private void setTotalTimeText(String text) {
        // Looked up once and reused afterwards.
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    
    /**
     * Makes the track at the given position current and starts playing it.
     * 
     * @param position The zero-based index of the track to play. 
     */
    private void playTrack(int position) {
        if(playlist != null) {
            // The index is set first so the service receives the playlist already pointing at the
            // chosen track.
            playlist.setCurrentIndex(position);
        }
        
        // The item comes from the adapter; without an adapter or item, or without a service,
        // nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            // A track started from the list always plays from its beginning.
            audioService.setRestorePosition(false);
            
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.quaririo.kicauburungmasteran.extra.TRACK_INDEX", position);

            startService(intent);

            // Force getting a new title view.
            trackTitleView = null;

            // When not yet bound, the same play intent is used to bind, and onServiceConnected
            // refreshes the player views instead.
            if(! serviceBound) {
                bindRequested = true;
                
                bindService(intent, playerConnection, BIND_AUTO_CREATE);

                return;
            }

            refreshPlayerUi();
        }
    }
    
    private void setCurrentTimeText(String timeString) {
        // Looked up once and reused; the blink runnable and stopTitleBlink depend on this field
        // being set.
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if(currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }
    
    /**
     * Builds the name of an event.
     * 
     * @return The name of the event.
     */
    private static String buildEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio277705_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent activities are listed in a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
