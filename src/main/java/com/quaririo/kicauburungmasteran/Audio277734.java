/*
 * Shows a playlist of audio tracks in a RecyclerView, with transport controls, and keeps both in
 * step with a bound AudioService. onCreate either builds the playlist straight from resource
 * arrays or asks Audio277734_PlaylistManager (through service intents) to load or expand a saved
 * one. onStart binds the audio service and registers three local broadcast receivers; the results
 * come back through them. PlaylistManagerReceiver swaps in each loaded or expanded playlist,
 * passes it to the service and refreshes the adapter, while AudioServiceReceiver drives the seek
 * bar, time labels, title and play/pause buttons. onStop undoes onStart. The fields playlist,
 * audioService and cacheService are shared by all of these paths, and shuffle and repeat modes are
 * kept in a named SharedPreferences file. The per-track context menu leads to track info dialogs,
 * sharing, cache downloads, and setting a track as ringtone, notification or alarm sound through a
 * chain of permission requests.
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

public class Audio277734 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Last text passed to setTrackTitleText, kept even when the title view is missing. It is saved
     * in the instance state, and several paths compare it with the "no track" string to decide
     * whether to overwrite the title.
     */
    private String statusText;
    /**
     * When true, the first moment both a playlist and a bound service exist, onServiceConnected or
     * refreshPlaylistAdapter starts track 0 and clears the flag. onCreate resets it to false.
     */
    private boolean autoPlayPending;

    /**
     * Request code of a ringtone, notification or alarm action, held across the settings screen,
     * rationale dialog and permission callbacks. -1 means nothing is pending. It is paired with
     * pendingTrackIndex, and onActivityResult resumes only when both are set.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position that goes with pendingPermissionType. It is reset to -1 together with it
     * on every cancel, denial or completion path.
     */
    private int pendingTrackIndex = -1;

	/**
	 * Cancelled and cleared in onStop, so a sync that is still running cannot touch the list after
	 * the activity stops.
	 */
	private Audio277734.CacheSyncTask cacheSyncTask;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Refresh action item, cached by onCreateOptionsMenu so the spinner methods can expand or
	 * collapse it. It stays null when the menu has no refresh entry, and the spinner calls then
	 * only set flags.
	 */
	private MenuItem refreshMenuItem;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Recomputed by applyToolbarTheme. normalColor tints active controls and text, dimColor tints
	 * the shuffle and repeat indicators when their mode is off.
	 */
	private int normalColor = 0xdfffffff;
	private int dimColor = 0xdfffffff;

    /**
     * Flipped by the blinker on each tick so the current time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread. Task callbacks post their dialog and toast
     * work here so it runs on the UI thread.
     */
    private final Handler uiHandler = new Handler();

	/**
	 * Made once by showToast and then reused, so quick successive mode changes replace the text of
	 * one toast instead of queueing several.
	 */
	private Toast defaultToast = null;
	private Playlist playlist;

	/**
	 * Read again from PodcastPreferences in every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	/**
	 * Gate both the context menu entries and their handlers. Each action is offered and carried
	 * out only while its flag is true.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action from the toolbar.
	 */
	private boolean shareMenuEnabled = true;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the static themeHelper shared by all instances, checking reachability under
		// the "material" key.
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio277734_activity_title);
	}

	/**
	 * Lowercases the type name and appends a suffix, so the result is "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Sets up the screen in a fixed order: inflate the controls and wire their listeners, create
	 * the list, restore saved state, read the intent extras, then either request a saved or
	 * expanded playlist from the manager or build one at once from resources. Colors are applied
	 * last, once every control exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be assigned before onStart registers the receivers on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio277734_activity_title);

        // Inflate the controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
        	// With NO_ID as the inflated id, the inflated root keeps whatever id the
        	// music_controls layout gives it. A null result hides the stub so no empty space is
        	// left.
        	stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
            	stub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields so updatePlayPauseButtons can switch their visibility
        // later. Each lookup allows for a layout that lacks the view.
        if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
        } 
        if (playButton != null) {
        	playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        } 
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(this);
        }        
        
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
        	prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
        	nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
        	shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
        	repeatIndicator.setOnClickListener(this);
        }

		// Create the RecyclerView
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The list's own size does not change with the adapter's content, so RecyclerView can skip
		// re-measuring itself on data changes.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Create a default color
		if (defaultAccentColor == -1) {
			defaultAccentColor = AppDefaults.getAccentColor(this);
		}

		boolean showingInfo = false;
		// Restores the keys written by onSaveInstanceState. The key names must match exactly on
		// both sides.
		if (savedInstanceState != null) {
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A parcelled track means a track info fetch was under way before recreation.
			// showingInfo is then set so the playlist load below skips the age limit.
			pendingTrack =
				(AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				showingInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
				savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
				savedInstanceState.getString("TrackInfoDescription");
			// Scroll offset of the track info text, applied again when onPrepareDialog rebuilds
			// the dialog.
			trackInfoScrollY =
				savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Puts the saved title back at once, before the service reconnects and
            // refreshPlaybackUi may replace it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

			// Make sure we resume the refresh spinner
			refreshSpinning =
				savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
				savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
				savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get any extra info from the intent
        Intent myintent = getIntent();
        if (myintent != null) {
        	// -1 means no track was requested. A requested index is used once, by
        	// onServiceConnected or refreshPlaylistAdapter, whichever finds both a playlist and a
        	// service first, and is then reset to -1.
        	autoPlayTrack = myintent.getIntExtra("AutoPlayTrack", -1);

        	myintent.getBooleanExtra("fromNotification", false);
        }
        // Clears the flag on every create, so auto-play of track 0 is off unless something sets it
        // after this point.
        autoPlayPending = false;

		// If the manager is already loading or expanding, for example across a rotation, its
		// result still arrives through PlaylistManagerReceiver, so no second request is sent here.
		boolean loadingOrExpanding =
			Audio277734_PlaylistManager.isLoadingOrExpanding(this);

		// If we're not already loading or expanding a playlist
		if (!loadingOrExpanding) {
			// Expandable playlists go through the manager, which loads them from the saved JSON
			// file. All others are built synchronously from the four parallel resource arrays.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio277734_track_types,
					R.array.Audio277734_track_files);
			// If the playlist can be expanded
			if (playlistExpandable) {
				// Keeps the refresh action in the menu so the user can expand the playlist again
				// by hand.
				needRefreshAction = true;

				// Only limit the playlist's age when no track info is being restored
				boolean verifyPlaylist = !showingTrackInfo && !showingInfo;

				// Try to load a previous expanded playlist
				loadPlaylist(verifyPlaylist ? 86400000L : 0L);
			} else {
				// Builds a playlist from the file, title, description and type arrays, marks it
				// AUTOMATIC, and copies the stored shuffle and repeat modes and this class's name
				// into it. refreshPlaylistAdapter then attaches it to the list.
				Playlist.PlaylistExpander expander =
					new Playlist.PlaylistExpander(this);
				expander.id =
					"Audio277734/playlist_762656_633959_277734";
				expander = expander.fromResources(this,
					R.array.Audio277734_track_files,
					R.array.Audio277734_track_titles,
					R.array.Audio277734_track_descriptions,
					R.array.Audio277734_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();

				refreshPlaylistAdapter();
			}
		} else {
			// Only a fresh create works out expandability again. On recreation the values restored
			// from the bundle are kept.
			if (savedInstanceState == null) {
				playlistExpandable =
					Playlist.isExpandable(this,
						R.array.Audio277734_track_types,
						R.array.Audio277734_track_files);
				needRefreshAction = playlistExpandable;
			}

			boolean expanding =
				Audio277734_PlaylistManager.isExpanding(this);
			// If the menu does not exist yet, this only sets refreshSpinning, and
			// onCreateOptionsMenu starts the spinner once the item is there.
			if (expanding) {
				showRefreshSpinner();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout =
			(LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			// The rotation stays -1 when no default display is returned.
			displayRotation = display.getRotation();
		}

		// -1 tells applyToolbarTheme to take its colors from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
			R.array.activity_000_classes);
	}

	/**
	 * Configures the toolbar actions. Share, when enabled, is forced into the bar with its icon.
	 * Refresh is kept only when needRefreshAction is set, and it is cached in refreshMenuItem for
	 * the spinner methods.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// If the refresh spinner is currently spinning
			if (refreshSpinning) {
				showRefreshSpinner();
			}
		} else {
			// Clearing the cached item makes later spinner calls leave the menu alone.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs each time the menu is shown, so the checked sub-items always match the modes in
	 * preferences. Every shuffle mode other than SEQUENTIAL checks "on", and unknown repeat modes
	 * fall through to "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the current shuffle mode
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode currentMode = getShuffleMode();
				int checkId;
				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
					checkId = R.id.shuffle_mode_off;
				} else {
					checkId = R.id.shuffle_mode_on;
				}

				MenuItem check = submenu.findItem(checkId);
				if (check != null) {
					check.setChecked(true);
				}
			}
		}

		// Check the current repeat mode
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null) {
				int checkId;
				Playlist.RepeatMode currentMode = getRepeatMode();
				switch (currentMode) {
					default:
					case OFF:
						checkId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkId = R.id.repeat_mode_all;
						break;
				}

				MenuItem check = submenu.findItem(checkId);
				if (check != null) {
					check.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles toolbar actions. Items this method does not mark as handled are passed to the
	 * superclass, and false is returned only when neither side handles them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = false;

		switch (id) {
			case R.id.refresh:

				// Save the current Activity state
				savePlaybackState();

				// Expand the playlist
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				// Repeat choices take effect only while a playlist exists. Otherwise they fall
				// through to the superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// Builds the share text from the service's now playing text, skipping the "no track"
			// placeholder, and appends the current item's URI when it is shareable. Example: text
			// "Song A" and URI "u" give the listening_to string filled with "Song A", then " u".
			// Without a prepared service the local current item is used, and the last fallback
			// names the app.
			case R.id.share:
			{
				String title = "";

				if ((audioService != null) && audioService.isPrepared()) {
					String currentTitle = audioService.getNowPlayingText();
					if ((currentTitle != null)
						&& (currentTitle.length() > 0)
						&& !currentTitle.equals(
								getString(R.string.no_track))) {
						title =
							getString(R.string.listening_to, currentTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isShareable()) {
							if (title.length() > 0) {
								title += " ";
							}
							title += currentItem.uri;
						}
					}
				} else if ((playlist != null)
						&& (playlist.getCurrentIndex() != -1)) {
					title = getNowPlayingText(playlist.getCurrentItem());
				}

				// If we didn't find a title to share
				if (title.length() == 0) {
					title = getString(R.string.listening_to,
						AppDefaults.getAppName(this, defaultAccentColor));
				}

				Intent shareIntent = new Intent(
					Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(
					Intent.EXTRA_TEXT, title);
				startActivity(shareIntent);

				handled = true;
				break;
			}

			case R.id.stop:
				if (audioService != null) {
					// The stop action is delivered as a start command to the service's own class,
					// so it reaches the running instance whether or not it is bound.
					Intent stopIntent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(stopIntent);
				} 

				handled = true;
				break;

			default:
				break;
		}

		if (!handled && !super.onOptionsItemSelected(item)) {
			return false;
		}

		return true;
	}

 	/**
 	 * Receives colors picked for the toolbar. A primary color other than -1 also becomes the
 	 * background of the control bar. The dark color then recolors the controls, and -1 there falls
 	 * back to the theme colors.
 	 */
 	@Override
 	protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor)
	{
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
		
	        LinearLayout controlsLayout =
	        	(LinearLayout)findViewById(R.id.music_controls);
	        if (controlsLayout != null) {
	        	controlsLayout.setBackgroundColor(toolbarColor);
	        }
		}
		
		applyToolbarTheme(primaryDarkColor);
	}

	/**
	 * Connects to the services and broadcasts. The player type is read again, the audio service is
	 * bound once, and the three receivers are registered. Each null check pairs with onStop
	 * clearing the field, so a second onStart never registers a receiver twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);

		// If the service isn't bound yet
		if (!serviceBound && !bindRequested) {
			// bindRequested blocks a second bind while the first is still waiting for
			// onServiceConnected.
			bindRequested = true;
			// Bind the service
			Intent audioIntent = new Intent(
				"com.quaririo.kicauburungmasteran.audio.action.START", null,
				this, AudioService.class);
			audioIntent.putExtra(
				"com.quaririo.kicauburungmasteran.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE starts the service if needed. The connection arrives later in
			// playbackConnection, so audioService may still be null when refreshPlaybackUi runs
			// below.
			bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Register the audio broadcast receiver
		if (audioReceiver == null) {
			// Playback state, now playing text, position, track changes and errors from the audio
			// service all reach AudioServiceReceiver through this one filter.
			IntentFilter filter = new IntentFilter(
				"com.quaririo.kicauburungmasteran.broadcast.STATE_CHANGED");
			filter.addAction(
				"com.quaririo.kicauburungmasteran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction(
				"com.quaririo.kicauburungmasteran.broadcast.POSITION_CHANGED");
			filter.addAction(
				"com.quaririo.kicauburungmasteran.broadcast.TRACK_CHANGED");
			filter.addAction("com.quaririo.kicauburungmasteran.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.quaririo.kicauburungmasteran.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.quaririo.kicauburungmasteran.SetRingtoneService.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Register the playlist manager broadcast receiver
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.quaririo.kicauburungmasteran.Audio277734.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
				"com.quaririo.kicauburungmasteran.Audio277734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
				"com.quaririo.kicauburungmasteran.Audio277734.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
				"com.quaririo.kicauburungmasteran.Audio277734.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.quaririo.kicauburungmasteran.Audio277734.PlaylistManager.broadcast.ERROR");
			filter.addCategory(
				android.content.Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Until the service connects, this shows the idle state: disabled seek bar, 0:00 labels
		// and the "no track" title.
		refreshPlaybackUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Handles the return from the system write-settings screen. If the permission is now granted,
	 * the saved track action resumes through setTrackAsSound. If not, the pending pair is cleared.
	 */
	@Override
	protected void onActivityResult(
			int requestCode, int resultCode, Intent data) {
		// If we requested write settings permission
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			// If the user granted the settings permission

			if (canWriteSettings()) {
				if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
					setTrackAsSound(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				// Abort the operation
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Finishes a storage permission request. The request code is the pending action (1 ringtone, 2
	 * notification, 3 alarm) and maps to sound types 1, 2 and 4. An empty results array, as with
	 * an interrupted request, counts as denied. The pending pair is cleared afterwards on every
	 * path, including codes handled by the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults)
	{
		boolean granted = (grantResults.length > 0)
			&& (grantResults[0] == PackageManager.PERMISSION_GRANTED);

		switch (requestCode) {
			// If we requested the ringtone permission
			case RINGTONE_REQUEST_CODE:
				if (granted) {
					applyTrackAsSound(pendingTrackIndex, RINGTONE_TYPE);
				}
				break;
			// If we requested the notification permission
			case NOTIFICATION_REQUEST_CODE:
				if (granted) {
					applyTrackAsSound(pendingTrackIndex, NOTIFICATION_TYPE);
				}
				break;
			// If we requested the alarm permission
			case ALARM_REQUEST_CODE:
				if (granted) {
					applyTrackAsSound(pendingTrackIndex, ALARM_TYPE);
				}
				break;
			default:
				super.onRequestPermissionsResult(
					requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * When coming back to an expandable playlist, the manager's status decides the refresh:
	 * EXPANDED runs the expansion again, SAVED reloads the file with the 24 hour limit, and any
	 * other status leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// If the playlist can be expanded
		if (playlistExpandable) {

			AdManager.onActivityRestart();

			PlaylistStatus status =
				Audio277734_PlaylistManager.getStatus(Audio277734.this);
			if (status == PlaylistStatus.EXPANDED) {
				// Expand the playlist
				expandPlaylist();
			} else {
				if (status == PlaylistStatus.SAVED) {
					// Try to load a previous expanded playlist
					loadPlaylist(86400000L);
				}
			}
		}
	}

	/**
	 * Saves the list position and player state each time the screen leaves the foreground.
	 * retainingInstance is cleared so only a configuration change in progress sets it.
	 */
	@Override
	protected void onPause() {

		super.onPause();

		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Undoes onStart. It saves the playlist unless the manager is already saving or expanding,
	 * cancels the cache sync, unbinds, unregisters the receivers and drops the cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// If the playlist can be expanded, but isn't expanding
		if (playlistExpandable) {
			if (!Audio277734_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// If an asynchronous cache sync task is running
		if (cacheSyncTask != null) {
			// Cancel the task
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// If the audio service is bound
		if (serviceBound || bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the views makes setTrackTitleText and refreshPlaybackUi look them up again.
		// progressUpdater stops rescheduling itself while seekBar is null.
		trackTitleView = null;
		seekBar = null;

		// Hide the progress spinner
		hideRefreshSpinner();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// The blink timer keeps posting to the main thread until it is stopped.
		blinker.stop();
		// Cancels any metadata fetch, so its callback cannot open a dialog on a destroyed
		// activity.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress. The next onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Writes the keys that onCreate reads back. The track info scroll offset is taken from the
	 * live dialog view, and only while that dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Creates the two managed dialogs. The track info view is kept in trackInfoView so
	 * onPrepareDialog can fill it, and OK or cancel clears showingTrackInfo. The progress dialog's
	 * cancel stops the running fetch and removes the dialog, so the next showDialog builds a new
	 * one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(
					R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder =
						new android.support.v7.app.AlertDialog.Builder(this).setTitle(
								R.string.audio_context_menu_track_info).setView(
								trackInfoView).setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										showingTrackInfo = false;
									}
								}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});

				result = builder.create();

				break;
			case GETTING_INFO_DIALOG_ID:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog) {
						// The null check means a second cancel after the task has finished does
						// nothing.
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingTrack = null;
							removeDialog(GETTING_INFO_DIALOG_ID);
						}
					}
				});
				result = dialog;
				break;
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}
	
	/**
	 * Fills the track info dialog on each showing, or starts the metadata fetch when the progress
	 * dialog is shown. For track info, each optional field (artist, album, year, stream
	 * statistics, description) shows its heading, divider and text only when non-empty, and an
	 * empty title shows a placeholder.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// If we should restore the track info dialog
		if (id == TRACK_INFO_DIALOG_ID) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = 
					(TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String titleString;
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleString = trackInfoTitle;
					} else {
						titleString = getString(R.string.track_has_no_title);
					}
					titleText.setText(titleString);
				}

				View artistHeading = 
					trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText =
					(TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = 
					trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = 
					(TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = 
					trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = 
					(TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = 
					trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine =
					trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText =
					(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading =
					trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine =
					trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = 
					(TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new text has been laid out.
						// Scrolling earlier would be limited to the old content height.
						final ScrollView scrollView =
							(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
							    @Override
							    public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
							    }
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GETTING_INFO_DIALOG_ID) {
			// Copied to a local, because the calls below reassign pendingTrack.
			final AudioItem track = pendingTrack;
			if (track != null) {
				// If the track is a live stream
				if (track.type.isLiveStream()) {

					String fileUri = track.uri;

					// If the HTML has changed since the most recent play error,
					// get the stream's statistics
					if (hasNewHtml(fileUri)) {
						pendingTrack = track;
						// Live streams get stream statistics. The listener receives the track so
						// the dialog can be shown when the task completes.
						RemoteInfoTask infoTask =
							new RemoteInfoTask(new Audio277734_TrackInfoLoadListener(this, track));
						currentTask = infoTask;
						infoTask.execute(new String[] {fileUri});
					} else {
						// Show the track info without stream statistics
						showTrackInfo(track, StreamStats.empty());
					}

				} else {
					pendingTrack = track;
					final TrackInfoCallback listener =
						new Audio277734_TrackInfoShowCallback(this, track);
					// Asset tracks are opened as a file descriptor from the APK assets. The
					// playlist folder is prefixed when set, so folder "sounds" and URI "a.mp3"
					// give "sounds/a.mp3".
					if (track.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						currentTask = assetTask;

						try {
							String assetPathName = track.uri;
							String assetFolder = playlist != null ? playlist.folder : null;
							if ((assetFolder != null) && !"".equals(assetFolder)) {
								assetPathName = assetFolder + "/" + assetPathName;
							}

							assetTask.execute(new AssetFileDescriptor[] {
								getAssets().openFd(assetPathName)});
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch is dropped. On the UI thread
							// after this callback returns, the spinner gives way to the info that
							// the item itself holds.
							e.printStackTrace();

							currentTask = null;
							pendingTrack = null;
							if (uiHandler != null) {
								// Posted so the progress dialog has finished preparing before the
								// track info dialog replaces it.
								uiHandler.post(new Audio277734_ShowBlankTrackInfo(this, track));
							}
						}
					} else {
						// Tracks that are neither live streams nor assets have their metadata read
						// remotely from their URI.
						RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
						currentTask = remoteTask;
						remoteTask.execute(new String[] {track.uri});
					}
				}
			} else {
				// Without a pending track there is nothing to describe, so an error toast is
				// posted instead.
				if (uiHandler != null) {
					uiHandler.post(new Audio277734_TrackInfoErrorToast(this));
				}
			}
		}
	}		
	
	/**
	 * Handles the control bar buttons. Play hands the playlist to the service and starts at the
	 * current index, or 0 without a playlist. Previous and next go through the service when it
	 * plays this playlist, and otherwise only move the local cursor and redraw the list. Shuffle
	 * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast each
	 * time.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		switch (v.getId()) {
			case R.id.play:
				// If the audio service is bound
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					// Resets the start offset so the track plays from its beginning.
					audioService.startPosition = 0;

					// Start the service
					Intent playIntent = new Intent(
						audioService.getPlayAction(), null,
						this, audioService.getClass());
					playIntent.putExtra(
						"com.quaririo.kicauburungmasteran.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra(
						"com.quaririo.kicauburungmasteran.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				// If the audio service is bound
				if (audioService != null) {
					// Start the service to update the player state
					Intent pauseIntent = new Intent(
						audioService.getPauseAction(), null, this,
						audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case R.id.stop:
				// If the audio service is bound
				if (audioService != null) {
					Intent stopIntent = new Intent(
						audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case R.id.prev:
				// If this is the current playlist
				if (isPlayingCurrentPlaylist()) {
					// Create the play intent
					Intent prevIntent = new Intent(
						audioService.getPreviousAction(), null,
						Audio277734.this, audioService.getClass());

					// Start the service
					startService(prevIntent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				// If this is the current playlist
				if (isPlayingCurrentPlaylist()) {
					// Create the play intent
					Intent nextIntent = new Intent(
						audioService.getNextAction(), null,
						Audio277734.this, audioService.getClass());

					// Start the service
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				String message;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						message = getString(
							R.string.repeating_current_song);
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
						break;
					case ONE_TRACK:
						message = getString(
							R.string.repeating_all_songs);
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
						break;
					case ALL_TRACKS:
						message = getString(
							R.string.repeat_is_off);
						setRepeatMode(Playlist.RepeatMode.OFF, message);
						break;
					default:
						break;
				}
				break;
		}
	}

	/**
	 * Builds a track's context menu. Every item uses the track's position as its item id and the
	 * action as its group id, and onContextItemSelected reads both back. An invalid position gives
	 * an empty menu, and the ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);

					menu.add(TRACK_INFO_MENU_GROUP, position, 0,
							R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneAllowed) {
					if (hasTelephony()) {
						menu.add(RINGTONE_MENU_GROUP, position, 0,
								R.string.audio_context_menu_ringtone);
					}
				}

				if (notificationAllowed) {
					menu.add(NOTIFICATION_MENU_GROUP, position, 0,
							R.string.audio_context_menu_notification_sound);
				}

				if (alarmAllowed) {
					menu.add(ALARM_MENU_GROUP, position, 0,
							R.string.audio_context_menu_alarm_sound);
				}

				if (shareAllowed) {
					menu.add(SHARE_MENU_GROUP, position, 0,
							R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Runs the action chosen from a track's context menu: the group id selects the action and the
	 * item id is the position. Most cases return true. Items with id -1 or an unknown group go to
	 * the superclass, and the sound cases fall through to true when their flag is off.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			// Stop and pause act only when the service holds this playlist and the position is its
			// current track. Restore-position is turned off first so the track does not resume
			// where it stopped.
			case STOP_MENU_GROUP:
				// If the audio service is bound
				if ((audioService != null) && (playlist != null)) {
					// If the track is the one the audio service is playing
					if (playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setRestorePosition(false);

						Intent stopIntent = new Intent(
							audioService.getStopAction(), null,
							this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			case PAUSE_MENU_GROUP:
				// If the audio service is bound
				if ((audioService != null) && (playlist != null)) {
					// If the track is the one the audio service is playing
					if (playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setRestorePosition(false);

						Intent pauseIntent = new Intent(
							audioService.getPauseAction(), null,
							this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			// Resets the current track by seeking to 0 and clearing its stored progress. Any other
			// track has its progress cleared only when the cache service is bound. The list is
			// redrawn only if something was reset.
			case RESET_MENU_GROUP:
			{
				boolean reset = false;

				// If the audio service is bound
				if ((audioService != null) && (playlist != null)) {
					boolean isCurr = playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position);
					// If the track is the one the audio service is playing
					if (isCurr) {
						audioService.startPosition = 0;
						audioService.setRestorePosition(false);

						// Immediately reset the current seek position
						audioService.seekTo(0);

						// Reset the position
						if (cacheService != null) {
							cacheService.setItemProgress(
								playlist.getUri(position), 0);
						}

						reset = true;
					}
					// Else if the audio cache service is bound
					else if (cacheService != null) {
						// Reset the position
						cacheService.setItemProgress(
							playlist.getUri(position), 0);
						reset = true;
					}

					if (reset) {
						// Refresh the adapter
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case RESUME_MENU_GROUP:
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();

				break;
			case PLAY_MENU_GROUP:
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();

				break;
			case TRACK_INFO_MENU_GROUP:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						track.type.isLiveStream();

						pendingTrack = track;
						showDialog(GETTING_INFO_DIALOG_ID);
					}
				}
				break;
			// Queues a download that plays the track when finished. The play intent carries the
			// position, playlist id, manager prefix and title, plus a pending load intent so the
			// playlist can be loaded again. It is wrapped in a PendingIntent and given to the
			// bound cache service, or to a newly started one.
			case CACHE_MENU_GROUP:
			{
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						if (track.isCacheable() && !track.type.isLiveStream()) {
							// Fresh request codes from IdGenerator keep the pending intents of
							// different tracks from matching, and so replacing, one another.
							int requestId = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = track.title;

							// Intent that plays the track once it has been downloaded
							Intent playIntent = new Intent(
								"com.quaririo.kicauburungmasteran.audio.action.PLAY",
								null, this, AudioService.class);
							playIntent.putExtra(
								"com.quaririo.kicauburungmasteran.extra.TRACK_INDEX", position);
							playIntent.putExtra(
								"com.quaririo.kicauburungmasteran.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra(
									"com.quaririo.kicauburungmasteran.extra.PLAYLIST_ID",
									currentPlaylist.id);
							}
							playIntent.putExtra(
								"com.quaririo.kicauburungmasteran.extra.PLAYLIST_MANAGER_PREFIX",
								Audio277734_PlaylistManager.getPrefix());
							if ((title != null) && !title.isEmpty()) {
								playIntent.putExtra(
									"com.quaririo.kicauburungmasteran.extra.TITLE", title);
							}
							Intent loadIntent = Audio277734_PlaylistManager.createLoadIntent(
								this, "Audio277734_playlist.json");
							playIntent.putExtra(
								"com.quaririo.kicauburungmasteran.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent autoplayIntent =
								PendingIntent.getService(this, requestId, playIntent, 0);
							if (autoplayIntent != null) {
								if (cacheService != null) {
									cacheService.enqueueDownload(track.uri,
										false, true, autoplayIntent);
								} else {
									// Start the cache service to download the file
									// and autoplay it
									Intent downloadIntent = new Intent(
										"com.quaririo.kicauburungmasteran.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra(
										"com.quaririo.kicauburungmasteran.extra.FROM_URI", track.uri);
									downloadIntent.putExtra(
										"com.quaririo.kicauburungmasteran.extra.AUTOPLAY", true);
									downloadIntent.putExtra(
										"com.quaririo.kicauburungmasteran.extra.AUTOPLAY_INTENT",
										autoplayIntent);
									startService(downloadIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
				}
				break;
			}
			// Queues a download with no auto-play. Live streams and non-cacheable items are
			// skipped.
			case ENQUEUE_MENU_GROUP:
			{
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						if (track.isCacheable() && !track.type.isLiveStream()) {
							// Queue the file in the cache service
							if (cacheService != null) {
								cacheService.downloadFile(track.uri);
							} else {
								// Create the intent to start the cache service
								Intent enqueueIntent = new Intent(
									"com.quaririo.kicauburungmasteran.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);

								// Specify the URL and any preferences
								enqueueIntent.putExtra(
									"com.quaririo.kicauburungmasteran.extra.FROM_URI", track.uri);
								enqueueIntent.putExtra(
									"com.quaririo.kicauburungmasteran.extra.AUTOPLAY", false);

								// Start the service
								startService(enqueueIntent);
							}
						}
					}
				}
				break;
			}
			case REMOVE_MENU_GROUP:
			{
				// Cancelling needs the bound cache service. No intent path is offered for it.
				if ((playlist != null) && (cacheService != null)) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						// Cancel the file's download
						cacheService.cancelDownload(track.uri);
					}
				}
				break;
			}
			case DELETE_MENU_GROUP:
			{
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						// Delete the cached file
						if (cacheService != null) {
							cacheService.deleteCached(track.uri);
						} else {
							// Create the intent to start the cache service
							Intent deleteIntent = new Intent(
								"com.quaririo.kicauburungmasteran.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);

							// Specify the URL
							deleteIntent.putExtra(
								"com.quaririo.kicauburungmasteran.extra.FROM_URI", track.uri);

							// Start the service
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			// Shares one track's now playing line through a text send intent. A missing playlist
			// or item gives an error toast and no share.
			case SHARE_MENU_GROUP:
			{
				if (shareAllowed) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							// Get the now playing line
							String nowPlaying = getNowPlayingText(track);
							if (nowPlaying.length() == 0) {
								// Use a default text
								nowPlaying = getString(R.string.listening_to,
									AppDefaults.getAppName(this,
										defaultAccentColor));
							}

							intent = new Intent(
								Intent.ACTION_SEND);
							intent.setType(
								"text/plain");
							intent.putExtra(
								Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			// If settings are writable the action runs at once. Otherwise the user is asked to
			// open the system settings screen, and onActivityResult continues from there.
			case RINGTONE_MENU_GROUP:
				if (ringtoneAllowed) {
					// If we can write to the settings
					if (canWriteSettings()) {
						setTrackAsSound(RINGTONE_REQUEST_CODE, position);
					} else {
						requestWriteSettingsPermission(
							RINGTONE_REQUEST_CODE, position);
					}
					return true;
				}
				break;
			case NOTIFICATION_MENU_GROUP:
				if (notificationAllowed) {
					// If we can write to the settings
					if (canWriteSettings()) {
						setTrackAsSound(NOTIFICATION_REQUEST_CODE, position);
					} else {
						requestWriteSettingsPermission(
							NOTIFICATION_REQUEST_CODE, position);
					}
					return true;
				}
				break;
			case ALARM_MENU_GROUP:
				if (alarmAllowed) {
					// If we can write to the settings
					if (canWriteSettings()) {
						setTrackAsSound(ALARM_REQUEST_CODE, position);
					} else {
						requestWriteSettingsPermission(
							ALARM_REQUEST_CODE, position);
					}
					return true;
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Static, so all instances share one checker.
	 */
	private static AndromoActivity.NavigationChecker themeHelper =
			new AndromoActivity.NavigationChecker();

	private int toolbarColor;
	/**
	 * Stays -1 until onCreate reads the default display.
	 */
	private int displayRotation = -1;

	/**
	 * Taken from the binder in playbackConnection. It is null before the connection is made and
	 * again after onDestroy.
	 */
	private AudioService audioService;

	/**
	 * serviceBound is set on connect and cleared on disconnect or onStop. bindRequested marks a
	 * bind sent but not yet undone, and guards both binding and unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean cacheBound;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private View trackInfoView;
    /**
     * Track info dialog contents. They are filled by setTrackInfo or restored from the bundle,
     * read by onPrepareDialog and saved again in onSaveInstanceState.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

	boolean showingTrackInfo;
	/**
	 * Track whose info is being fetched. It is set before showDialog(GETTING_INFO_DIALOG_ID) and
	 * cleared when the fetch completes, fails or is cancelled.
	 */
	AudioItem pendingTrack;
	MetadataTask currentTask;
	/**
	 * volatile so that a write made on a worker thread is seen by hasNewHtml on the UI thread.
	 */
	volatile String lastBadHtml;

	private boolean playlistExpandable;

	private boolean retainingInstance;

	private LocalBroadcastManager broadcastManager;

	/**
	 * -1 means no track was requested through the launching intent.
	 */
	private int autoPlayTrack = -1;

	/**
	 * refreshSpinning records a spinner request made while no refresh item existed.
	 * needRefreshAction decides whether the refresh item is kept in the menu.
	 */
	private boolean refreshSpinning;
	private boolean needRefreshAction;

	private AudioCacheService cacheService;
	private AudioCacheStatusListener pendingLoader;

	/**
	 * On connect, the service is stored, the UI refreshed and blinking started if it is paused on
	 * this playlist. The playlists are then reconciled: an empty service list receives ours, and a
	 * matching one is adopted. Only then does any requested auto-play run, so it uses the
	 * reconciled list.
	 */
	private ServiceConnection playbackConnection =
			new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
			final ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

			refreshPlaybackUi();

			if ((audioService != null) && isPlayingCurrentPlaylist() &&
				(audioService.getPlaybackState() ==
					AudioService.PlaybackState.Paused))
			{
				if (blinker != null) {
					blinker.start();
				}
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setRestorePosition(false);
				}
				// Else if the playlist to play is the current playlist
				else if (playlist.isSameAs(servicePlaylist)) {
					// Using the service's own object means the activity and the service share one
					// instance, so track changes made by the service show up in the list without
					// copying.
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setRestorePosition(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// If we have a specific track to play
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					// Start playing the first track
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
	};

	/**
	 * Records the cache service on connect and points it at its data files. Disconnecting clears
	 * the bound flag and the pending loader.
	 */
	private ServiceConnection cacheConnection =
			new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
			final ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.prefetchFile("Audio277734_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
			pendingLoader = null;
        }
    };  

	/**
	 * Each tick toggles the current time label. Paused states start it, and stopBlinking stops it
	 * and leaves the label visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
           	if (currentTimeView != null) {
				currentTimeView.setVisibility(
					blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
           	}
        }
	});

	/**
	 * Updates the seek bar and time label from the service, then reschedules itself 1000 ms later
	 * while playback continues. It stops when playback stops, the service is gone or seekBar is
	 * null.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// If the service is bound
			if (audioService != null) {
				// If the seek bar is visible
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(
							TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Brings the whole control bar in line with the service. When the service plays this playlist,
	 * the bar is enabled, its maximum set to the duration, the title, position and total time
	 * filled in, the per-second updates started and seek dragging wired up. Otherwise everything
	 * is reset to the idle "no track" state. It does nothing if the layout has no seek bar.
	 */
	private void refreshPlaybackUi() {
		// If the seek bar is visible
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// If the service is bound and we're playing songs in the current playlist
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				// Enable the seek bar
				seekBar.setEnabled(true);

				// If there is a track, update the track title
				if (audioService.isPrepared()) {
					// Get the audio duration
					int duration = audioService.getDuration();
					// The bar's range is the duration in the same units as getCurrentPosition, so
					// progress maps straight to the playback position.
					seekBar.setMax(duration);

					// Set the now playing text
					if ((trackTitleView == null) || (statusText == null) ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}

					// Set the current time to the current
					// position in the audio service
					String timeText;
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);

					// Set the total duration
					duration = audioService.getDuration();
					if (duration != -1) {
						timeText = TimeFormatter.format(duration);
					} else {
						timeText = "0:00";
					}
					setTotalTimeText(timeText);

					// If the player is playing
					if (audioService.isPlaying()) {
						// Update the position once per second
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// Reset the seek bar to its leftmost position
					seekBar.setProgress(0);
				}

				// Set the seek bar change listener so we can
				// get track movement events
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(
						SeekBar seekBar, int position, boolean fromUser)
					{
						// If the user moved the seek bar, seek to the new position
						if (fromUser && (audioService != null)) {
							// Drags seek the service only while it plays this playlist, but the
							// time label follows the thumb either way.
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(position);
							}

							// Set the current time
							setCurrentTimeText(TimeFormatter.format(position));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			} else {
				// Disable and reset the seek bar
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				// Show the play button and hide the pause button
				updatePlayPauseButtons(false);

				// Set the current time
				setCurrentTimeText("0:00");

				// Set the total time
				setTotalTimeText("0:00");

				// Set the track title
				setTrackTitleText(getString(R.string.no_track));

				// Hide the blinker
				stopBlinking();

				// Redrawing the rows clears any playing marks left in the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Receives the playlist manager's results. Loaded and expanded playlists replace the
	 * activity's list and keep the stored repeat and shuffle modes. A failed load falls back to
	 * expanding, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, android.content.Intent intent)
		{
			boolean syncPlaylists;
			String action = intent.getAction();

			// If the Playlist has been loaded
			if ("com.quaririo.kicauburungmasteran.Audio277734.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Worked out before the field is replaced, so it compares the service's list with
				// the playlist shown before this broadcast. A service with no list also counts as
				// in sync.
				syncPlaylists = (audioService != null) &&
					((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSameAs(Audio277734.this.playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist = Audio277734_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio277734.this.playlist = playlist;
					Audio277734.this.playlist.repeatMode = repeatMode;
					Audio277734.this.playlist.shuffleMode = shuffleMode;

					acceptPlaylist(Audio277734.this.playlist);
					refreshPlaylistAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save the playlist so we can load it next time.
					savePlaylist();

					// If we found a playlist to play
					if (syncPlaylists) {
						audioService.setPlaylist(Audio277734.this.playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();

					if ((audioService != null) && isPlayingCurrentPlaylist() &&
						(audioService.getPlaybackState() ==
							AudioService.PlaybackState.Paused))
					{
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			// Else if the Playlist failed to load
			else if ("com.quaririo.kicauburungmasteran.Audio277734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Expand the playlist
				expandPlaylist();
			// Else if the Playlist was expanded
			} else if ("com.quaririo.kicauburungmasteran.Audio277734.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				syncPlaylists = (audioService != null) &&
					((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSameAs(Audio277734.this.playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist = Audio277734_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio277734.this.playlist = playlist;
					Audio277734.this.playlist.repeatMode = repeatMode;
					Audio277734.this.playlist.shuffleMode = shuffleMode;

					acceptPlaylist(Audio277734.this.playlist);
					refreshPlaylistAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// If we found a playlist to play
					if (syncPlaylists) {
						audioService.setPlaylist(Audio277734.this.playlist);
						audioService.startPosition = 0;
					}
				}
				// Stops the spinner even if the manager had no playlist to hand over.
				hideRefreshSpinner();
			// Else if the Playlist was saved
			} else if ("com.quaririo.kicauburungmasteran.Audio277734.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			// Else if the playlist manager reported an error
			} else if ("com.quaririo.kicauburungmasteran.Audio277734.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// Extract the status
				String statusText = intent.getStringExtra(
					"com.quaririo.kicauburungmasteran.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					if (status == PlaylistStatus.ERROR_EXPANDING) {
						hideRefreshSpinner();
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, android.content.Intent intent)
		{
			String action = intent.getAction();

			if ("com.quaririo.kicauburungmasteran.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.quaririo.kicauburungmasteran.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies the audio service's broadcasts to the control bar. All of them are ignored unless
	 * the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, android.content.Intent intent)
		{
			String action = intent.getAction();

			boolean currentPlaylist = isPlayingCurrentPlaylist();
			if (!currentPlaylist) {
				return;
			}

			if ("com.quaririo.kicauburungmasteran.broadcast.STATE_CHANGED".equals(action)) {
				// Get the player State
				String stateName = intent.getStringExtra(
					"com.quaririo.kicauburungmasteran.extra.STATE");
				intent.getIntExtra(
					"com.quaririo.kicauburungmasteran.extra.PLAYER_TYPE", 0);
				// valueOf throws for a null or unknown state name, so the service must always send
				// a valid state extra.
				AudioService.PlaybackState state =
					AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
					// Preparing shows the pause button early and resets the position so the bar
					// does not show the previous track's time.
					case Preparing:
						// If there is a current track
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					// The seek bar may have been dropped by onStop, so it is looked up again
					// before being reset.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						stopBlinking();

						// Blanks the title when stopping unless it is already the placeholder.
						if ((statusText != null) &&
							!statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}

						break;
					default:
						break;
				}

				// Every state change redraws the rows so their per-track playing marks match the
				// new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.quaririo.kicauburungmasteran.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the seek position from the broadcast
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
						"com.quaririo.kicauburungmasteran.extra.SEEK_POSITION", 0);

					// Update the seek bar
					seekBar.setProgress(seekPosition);

					// Set the current time
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.quaririo.kicauburungmasteran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra(
					"com.quaririo.kicauburungmasteran.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the placeholder. While the service is stopped, a real
				// status already on screen is blanked instead of replaced.
				if ((nowPlayingText == null) ||
					(nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				// Else if the service is stopped and the
				// status text is not the "no track" message
				} else if ((audioService != null) &&
						(audioService.getPlaybackState() ==
							AudioService.PlaybackState.Stopped) &&
						(statusText != null) &&
						!statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}

				setTrackTitleText(nowPlayingText);
			} else if ("com.quaririo.kicauburungmasteran.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.quaririo.kicauburungmasteran.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra(
					"com.quaririo.kicauburungmasteran.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitleText(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, android.content.Intent intent)
		{
		}
	}

	/**
	 * Runs on a worker thread and brings the cache service's per-track records in line with the
	 * files on disk and the service's current track. It returns whether anything changed, and
	 * onPostExecute redraws the list in that case. activity must be assigned before execute,
	 * because doInBackground reads it at once.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio277734 activity;

		@Override
		protected Object doInBackground(Object[] params) {

			boolean cacheChanged = false;

			// If we don't have the necessary data
			if ((activity.playlist == null) ||
				(activity.cacheService == null))
			{
				return new Boolean(cacheChanged);
			}

			// Read once per run. Without storage, every cached file counts as missing below.
			boolean canStoreFiles = NetworkPolicy.isStorageAvailable();
			boolean canQueueFiles = NetworkPolicy.isDownloadAllowed();

			// If the audio service is bound
			if (activity.audioService != null) {
				Playlist audioPlaylist = activity.audioService.getPlaylist();

				// If the audio service's playlist is the one we're displaying
				boolean isCurrentPlaylist =
						activity.playlist.isSameAs(audioPlaylist);

				// Get the current audio item
				AudioItem currentItem = isCurrentPlaylist
						? activity.audioService.getCurrentItem()
						: AudioItem.empty();

				int size = activity.playlist.size();

				// Iterate over all of the tracks
				for (int i = 0; (i < size) && !isCancelled(); ++i) {
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						String uri = item.uri;
						boolean isCurrentUri = item.isSameAs(currentItem);

						// If the cache service has an item state
						if (activity.cacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

							// If the item is marked as cached
							if (cacheItem.cached) {
								// A file exists only if storage is available, the record has a
								// non-empty file name and the file is present. Otherwise the
								// cached flag is cleared.
								boolean exists = canStoreFiles &&
										(activity.cacheService != null) &&
										(cacheItem.fileName != null) &&
										(cacheItem.fileName.length() > 0) &&
										new File(activity.cacheService.getFilePath(
											cacheItem.fileName)).exists();
								// If the file doesn't exist
								if (!exists) {
									// Clear its cached mark
									activity.cacheService.setItemFlag(uri, false);
									cacheChanged = true;
								}
							// Else if the file has been downloaded
							} else if (cacheItem.state ==
								CacheItem.CacheState.DOWNLOADED)
							{
								boolean exists = canStoreFiles &&
										(activity.cacheService != null) &&
										(cacheItem.fileName != null) &&
										(cacheItem.fileName.length() > 0) &&
										new File(activity.cacheService.getFilePath(
										cacheItem.fileName)).exists();
								// If the file exists
								if (exists) {
									activity.cacheService.setItemFlag(uri, true);
								// Else
								} else {
									activity.cacheService.setItemState(uri,
										CacheItem.CacheState.NONE);
								}
								cacheChanged = true;
							}

							CacheItem.CacheState itemState =
								cacheItem.state;

							// If we're allowed to queue files and the file
							// was queued
							if (canQueueFiles &&
									(itemState == CacheItem.CacheState.QUEUED))
							{
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.cacheService.downloadFile(
											item.uri);
								}
							}
							// Else if we're either playing or streaming the sound
							else if ((itemState ==
								CacheItem.CacheState.PLAYING) ||
							    (itemState == CacheItem.CacheState.STREAMING))
							{
								// If this is not the current playlist or
								// if it is, make sure it's not the current file
								if (!isCurrentPlaylist || !isCurrentUri) {
									activity.cacheService.setItemState(uri,
										CacheItem.CacheState.STOPPED);
									cacheChanged = true;
								}
							}
						}

						// If this is the current playlist and the audio service
						// is either playing or paused
						if (isCurrentPlaylist && isCurrentUri) {
							CacheItem.CacheState updateItemState;
							AudioCacheService audioCacheService =
								activity.cacheService;
							if (activity.audioService.isPlaying()) {
								if(activity.audioService.isStreaming()) {
									updateItemState = CacheItem.CacheState.
										STREAMING;
								} else {
									updateItemState = CacheItem.CacheState.
										PLAYING;
								}
							} else if (activity.audioService.isPaused()) {
								updateItemState = CacheItem.CacheState.PAUSED;
							} else {
								continue;
							}
							audioCacheService.setItemState(
								uri, updateItemState);
							cacheChanged = true;
						}
					}
				}
			// Else the audio service is not bound
			} else {
				int size = activity.playlist.size();

				// Iterate over all of the tracks
				for (int i = 0; (i < size) && !isCancelled(); ++i) {
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						String uri = item.uri;
						// If the cache service has an item state
						if (activity.cacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

							// If the item is marked as cached
							if (cacheItem.cached) {
								boolean exists = canStoreFiles &&
										(activity.cacheService != null) &&
										(cacheItem.fileName != null) &&
										(cacheItem.fileName.length() > 0) &&
										new File(activity.cacheService.getFilePath(
											cacheItem.fileName)).exists();
								// If the file doesn't exist
								if (!exists) {
									// Clear its cached mark
									activity.cacheService.setItemFlag(uri, false);
									cacheChanged = true;
								}
							// Else if the file has been downloaded
							} else if (cacheItem.state ==
								CacheItem.CacheState.DOWNLOADED)
							{
								boolean exists = canStoreFiles &&
										(activity.cacheService != null) &&
										(cacheItem.fileName != null) &&
										(cacheItem.fileName.length() > 0) &&
										new File(activity.cacheService.getFilePath(
										cacheItem.fileName)).exists();

								// If the file exists
								if (exists) {
									activity.cacheService.setItemFlag(uri, true);
								// Else
								} else {
									activity.cacheService.setItemState(uri,
											CacheItem.CacheState.NONE);
								}
								cacheChanged = true;
							}
						}
					}
				}
			}

			return new Boolean(cacheChanged);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object results) {
			Boolean cacheChanged = (Boolean)results;
			// If the cache status changed
			if (!isCancelled() && cacheChanged && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter =
						activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}

		// Play the selected track
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Colors the control bar. -1 takes the primary text color of the toolbar theme, and any other
	 * value is used as given. The dim color is derived from the normal one through the theme. With
	 * -1 and no toolbar theme, the previous normalColor is kept.
	 */
	private void applyToolbarTheme(int defaultColor) {
		if (defaultColor == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				// Take the default color from the theme
				defaultColor = ThemeUtils.getPrimaryTextColor(
					ThemeUtils.createThemedContext(this, themeId));
				normalColor = defaultColor;
			}
		} else {
			normalColor = defaultColor;
		}

		dimColor = normalColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			// Get the dimmed color
			dimColor = ThemeUtils.getInactiveColor(
				ThemeUtils.createThemedContext(this, themeId), normalColor);
		}

        // Set the play color
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

        // Set the pause color
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

        // Set the track title text
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(normalColor);
		}

        // Set the start time text
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(normalColor);
		}

		// Set the previous icon color
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the next icon color
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the shuffle indicator color
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the repeat indicator color
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}

        // Set the end time text
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(normalColor);
		}
	}

	/**
	 * Maps a sound type to its display name. Types other than the three constants throw
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int nameId;
		switch (type) {
			case RINGTONE_TYPE:
				nameId = R.string.ringtone;
				break;
			case NOTIFICATION_TYPE:
				nameId = R.string.notification_sound;
				break;
			case ALARM_TYPE:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameId);
	}

	/**
	 * Sends a track to SetRingtoneService as the given sound type. It needs mounted external
	 * storage, a playlist and a valid position, and refuses live streams, and ringtones on devices
	 * without a phone. Each refusal shows a toast instead.
	 */
	private void applyTrackAsSound(int position, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// If we have a playlist
			if (playlist != null) {
				AudioItem track = null;
				if (playlist.isValidIndex(position)) {
					track = playlist.getItem(position);
				}
				if (track != null) {
					// If the sound is streaming
					if (track.type.isLiveStream()) {
						// Display a toast
						String message;
						message = getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(type));
							Toast.makeText(this, message,
							Toast.LENGTH_LONG).show();
						return;
					}
					// Else if the user doesn't have a phone

					if (!hasTelephony() && (type == RINGTONE_TYPE)) {
						// Display a toast
						String message = getString(
							R.string.unable_to_set_ringtone_on_wifi);

						Toast.makeText(this, message,
							Toast.LENGTH_LONG).show();

						return;
					}

					// Create the intent to start the ringtone service
					Intent ringtoneIntent =
							new Intent(this, SetRingtoneService.class);

					// Specify the track, its folder and the sound type
					ringtoneIntent.putExtra(
						"com.quaririo.kicauburungmasteran.SetRingtoneService.AUDIO_ITEM", track);
					// The playlist folder is passed along with the track, as the asset path
					// handling elsewhere in this activity also prefixes it.
					ringtoneIntent.putExtra(
						"com.quaririo.kicauburungmasteran.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
					ringtoneIntent.putExtra(
						"com.quaririo.kicauburungmasteran.SetRingtoneService.RINGTONE_TYPE", type);

					// Start the service
					startService(ringtoneIntent);
				} else {
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else {
			// Display a toast
			String soundType = getSoundTypeName(type);
			String message;
			message = getString(R.string.unable_to_set_no_external_storage,
				soundType);
			Toast.makeText(this,  message,
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * At most one of the two buttons is visible. Pause shows only when the caller says playing and
	 * the service is playing this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingCurrentPlaylist();

		// Show the pause button and hide the play button if
		// the audio service is playing
        if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
        } 
        if (playButton != null) {
        	if (isPlaying) {
        		playButton.setVisibility(View.GONE);
        	} else {
        		playButton.setVisibility(View.VISIBLE);
        	}
        }
        if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        } 
        if (pauseButton != null) {
        	if (isPlaying) {
        		pauseButton.setVisibility(View.VISIBLE);
        	} else {
        		pauseButton.setVisibility(View.GONE);
        	}
        }
	}

	/**
	 * Runs a ringtone, notification or alarm action once external storage may be written. The
	 * request code and position are recorded first. If the permission is missing it is requested,
	 * with a rationale dialog when the system asks for one, and onRequestPermissionsResult
	 * finishes the action. If it is held, the code is mapped to its sound type and applied at
	 * once.
	 */
	private void setTrackAsSound(int requestCode, int position) {
		pendingPermissionType = requestCode;
		pendingTrackIndex = position;

		String permissionId = Manifest.permission.WRITE_EXTERNAL_STORAGE;

		// If we don't have permission to write to the media store
		if (ContextCompat.checkSelfPermission(this,
			permissionId) != PackageManager.PERMISSION_GRANTED)
		{
			// If we should explain why we need the permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				permissionId))
			{
				String message = getString(
					R.string.file_save_permission_request);

				DialogInterface.OnClickListener okListener =
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
									Audio277734.this,
									new String[] {
										Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(message, okListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		} else {
			switch (requestCode) {
				case RINGTONE_REQUEST_CODE:
					applyTrackAsSound(position, RINGTONE_TYPE);
					break;
				case NOTIFICATION_REQUEST_CODE:
					applyTrackAsSound(position, NOTIFICATION_TYPE);
					break;
				case ALARM_REQUEST_CODE:
					applyTrackAsSound(position, ALARM_TYPE);
					break;
				default:
					break;
			}

			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Shows a confirmation with OK and Cancel buttons. Both share one listener, which tells them
	 * apart by the which argument, and back or an outside touch goes to the cancel listener.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener okListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder =
			new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, okListener);
		builder.setNegativeButton(android.R.string.cancel, okListener);
		builder.setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Explains why the settings permission is needed. On OK it opens the system screen for this
	 * app, whose result reaches onActivityResult. Any other choice clears the pending pair.
	 */
	private void requestWriteSettingsPermission(
		final int requestCode, final int position) {

		pendingPermissionType = requestCode;
		pendingTrackIndex = position;

		// Display the confirmation dialog
		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener okListener =
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					// If the user clicked the OK button
					case DialogInterface.BUTTON_POSITIVE:
						// Request write settings permission
						Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the write-settings page for this app directly
						// instead of the full app list.
						intent.setData(Uri.parse(
								"package:com.quaririo.kicauburungmasteran"));
						startActivityForResult(intent,
								WRITE_SETTINGS_REQUEST_CODE);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener =
			new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog) {
				// Abort any pending operation
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(message, okListener, cancelListener);
	}

	/**
	 * Before API 23 the system exposes no run-time check here, so this returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
			(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing telephony manager counts as having telephony. PHONE_TYPE_NONE marks a device
		// with no phone radio.
		return (telephonyManager == null)
			|| (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Plays the track at position. The local cursor moves first. Nothing else happens unless the
	 * adapter returns an item and the service exists. If the service exists but is not yet bound,
	 * the play intent is also used to bind, and onServiceConnected refreshes the UI.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem track = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if ((track != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setRestorePosition(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
			playIntent.putExtra(
				"com.quaririo.kicauburungmasteran.extra.TRACK_INDEX", position);
			startService(playIntent);

			trackTitleView = null;

			// Bind the service if it isn't bound yet
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			refreshPlaybackUi();
		}
	}

	/**
	 * Attaches the playlist to the list, building the adapter the first time, and scrolls back to
	 * the "listIndex" position stored by savePlaybackState. It then handles auto-play: a requested
	 * track, or track 0 when pending, starts only if the service is stopped or is paused on
	 * another playlist. The request is cleared either way.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		// If we don't have a playlist adapter
		if (recyclerView.getAdapter() == null) {
			// Create a playlist adapter for the RecyclerView
			PlaylistAdapter adapter = new PlaylistAdapter(
				this, this, this,
					playlist, R.layout.audio_list_row_audio277734);

			// Attach the adapter to the RecyclerView
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter =
				(PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				// Give the adapter the current playlist
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// getPreferences is private to this activity, unlike getPrefs, so the scroll position
			// is not shared with other screens.
			int itemIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(itemIndex);
			}
		}

		if ((playlist != null) && (audioService != null)) {
			// If we have a track to play
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist =
					playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !isCurrentPlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}

				boolean isCurrentPlaylist =
						playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !isCurrentPlaylist))
				{
					// Start playing the first track
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Carries the service's current track over into a new playlist before the service receives it.
	 * When the service's list does not match the activity's playlist but is the same list as
	 * newPlaylist, the service's index is used if it still points at its current item. Otherwise
	 * the item is searched in newPlaylist, first as an item and then by URI. Example: service
	 * index -1 with current URI "b", which sits at position 3 in newPlaylist, makes 3 the new
	 * current index.
	 */
	private void acceptPlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Called before the playlist comparisons below.
				Playlist.ensureInitialized();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// Find the track the audio service is playing
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(
							servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's play state, so saved state and row marks
				// match what is playing.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds.
	 * The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
			"com.quaririo.kicauburungmasteran.Audio277734.PlaylistManager.action.LOAD", null,
			this, Audio277734_PlaylistManager.class);
		intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME",
			"Audio277734_playlist.json");
		intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAge);

		startService(intent);
	}

	/**
	 * Named preferences file that holds the shuffle and repeat modes. The scroll position lives in
	 * the activity's own preferences instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.quaririo.kicauburungmasteran.AudioActivity",
			Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored repeat mode, OFF if none was stored. valueOf throws for an unknown name.
	 * The playlist and service fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode savedRepeatMode = null;

		String repeatModeName;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatModeName = prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name());
			savedRepeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}

		if (savedRepeatMode == null) {
			// If we have a current playlist, use its repeat mode
			if (playlist != null) {
				savedRepeatMode = playlist.repeatMode;
			} else {
				// Else if the audio service is bound
				if (audioService != null) {
					savedRepeatMode = audioService.getRepeatMode();
				} else {
					savedRepeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return savedRepeatMode;
	}

	/**
	 * Reads the stored shuffle mode, SEQUENTIAL if none was stored, with the same fallback order
	 * as getRepeatMode.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode savedPlaylistMode = null;

		String playlistModeName;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			playlistModeName = prefs.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name());
			savedPlaylistMode = Playlist.ShuffleMode.valueOf(playlistModeName);
		}

		if (savedPlaylistMode == null) {
			// If we have a current playlist, use its shuffle mode
			if (playlist != null) {
				savedPlaylistMode = playlist.shuffleMode;
			} else {
				// Else if the audio service is bound
				if (audioService != null) {
					savedPlaylistMode = audioService.getShuffleMode();
				} else {
					savedPlaylistMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return savedPlaylistMode;
	}

	/**
	 * Applies a shuffle mode to the local playlist, to the service's list when bound, to the
	 * indicator and to preferences, then shows the message if it is not empty. Choosing SHUFFLE
	 * reshuffles the local list immediately.
	 */
	private void setShuffleMode(
			Playlist.ShuffleMode playlistMode, String message) {
		// If the playlist is not null
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		// If the audio service is bound
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = playlistMode;
			// The service's list is reshuffled only when it does not hold this playlist's
			// tracks in the same order. Otherwise the shuffle done above is kept.
			if ((playlistMode == Playlist.ShuffleMode.SHUFFLE) &&
					((playlist == null) || !servicePlaylist.hasSameTracks(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(playlistMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		// If we want to alert the user
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Applies a repeat mode to the service, the local playlist, the indicator and preferences,
	 * then shows the message if it is not empty.
	 */
	private void setRepeatMode(
			Playlist.RepeatMode repeatMode, String message) {
		// If the audio service is bound
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		// If the playlist is not null
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// If we want to alert the user
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the dim color, and SHUFFLE keeps the current drawable
	 * in the normal color. A missing indicator view is skipped.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
		ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon == null) {
			return;
		}

		int color;
		switch (playlistMode) {
			case SEQUENTIAL:
				shuffleIcon.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_shuffle_black_24dp));
				color = dimColor;
				break;
			case SHUFFLE:
				color = normalColor;
				break;
			default:
				shuffleIcon.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
				return;
		}

		shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * OFF shows the plain repeat icon dimmed. ONE_TRACK switches to the single-repeat icon and
	 * ALL_TRACKS to the plain one, and both end with the normal color filter from the last line.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon == null) {
			return;
		}

		int color;
		switch (repeatMode) {
			case OFF:
				repeatIcon.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
				color = dimColor;
                break;
			case ONE_TRACK:
				repeatIcon.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_one_black_24dp));
				color = normalColor;
				break;
			case ALL_TRACKS:
				repeatIcon.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(
					ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = normalColor;
				break;
			default:
				repeatIcon.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
				return;
		}

		repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Empty or null messages are dropped. Otherwise the shared toast's text is replaced and shown
	 * again.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (defaultToast == null) {
				defaultToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (defaultToast != null) {
				defaultToast.setText(message);
				defaultToast.show();
			}
		}
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and save it to the JSON
	 * file afterwards. The expander sets the id, modes and owner on the manager's current playlist
	 * before the intent is sent. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
			"com.quaririo.kicauburungmasteran.Audio277734.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio277734_PlaylistManager.class);

		Playlist.PlaylistExpander expander =
			new Playlist.PlaylistExpander(this);
		expander.id = "Audio277734/playlist_762656_633959_277734";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio277734_PlaylistManager.setCurrentPlaylist(expander.build());

		// Specify the array of MP3 file names to display
		intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio277734_track_files);

		// Specify the array of MP3 file titles to display
		intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio277734_track_titles);

		// Specify the array of track descriptions to display
		intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio277734_track_descriptions);

		// Specify the MP3 track types
		intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio277734_track_types);

		// Specify the file in which to save the expanded playlist
		intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME",
			"Audio277734_playlist.json");
		intent.putExtra(
			"com.quaririo.kicauburungmasteran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Start the expand intent
		startService(intent);

		// Show the spinner
		showRefreshSpinner();
	}

	/**
	 * The playlist is handed over through the manager's static current-playlist slot before the
	 * SAVE intent starts, so the manager saves this list.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
			"com.quaririo.kicauburungmasteran.Audio277734.PlaylistManager.action.SAVE", null,
			this, Audio277734_PlaylistManager.class);
		intent.putExtra("com.quaririo.kicauburungmasteran.PlaylistManager.extra.FILENAME",
			"Audio277734_playlist.json");
		Audio277734_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Records the first fully visible row, or 0 when none is (-1 from the layout manager),
	 * together with the player state and current index when a playlist exists.
	 */
	private void savePlaybackState() {
		// Save the first completely visible list position
		if (layoutManager != null) {
			int itemIndex;
			itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (itemIndex == -1) {
				itemIndex = 0;
			
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", itemIndex);

					// If the playlist is not null
					if (playlist != null) {
						// Save the player state
						editor.putString("playerState",
								playlist.playerState.name());

						// Save the current track we're playing
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when a service is bound, a playlist exists and the service's list is the same as
	 * this one. Most UI updates depend on this check.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) &&
			(playlist != null) &&
			playlist.isSameAs(audioService.getPlaylist());	
	}

	/**
	 * statusText is updated even when no title view can be found, so later comparisons see the
	 * latest text.
	 */
	private void setTrackTitleText(String nowPlayingText) {
	    statusText = nowPlayingText;
		if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(nowPlayingText);
        }
	}
	
	private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
	}
	
	private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
	}

	/**
	 * True for a non-null URI that differs from the last stream recorded as bad.
	 */
	private boolean hasNewHtml(String fileUri) {
		return (fileUri != null) && !fileUri.equals(lastBadHtml);
	}

	/**
	 * Clears the fetch state at once and posts the dialog swap to the UI thread, so a callback may
	 * call this from any thread. The progress dialog is removed and track info shown from the top.
	 */
	void showTrackInfo(final AudioItem track, final StreamStats stats) {
		currentTask = null;
		pendingTrack = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_INFO_DIALOG_ID);
					setTrackInfo(track, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					hasNewHtml(track.uri);
				}
			});
		}
	}

	/**
	 * Fills the track info fields. With real statistics, the song title is added under the track
	 * title after a blank line ("Radio" and "X" give "Radio", an empty line, then "X"), and the
	 * five statistics lines are built. Artist, album and year are set empty, so onPrepareDialog
	 * hides those rows.
	 */
	private void setTrackInfo(AudioItem track, StreamStats stats) {
		String shoutcastText;
		// The empty StatsStats object is compared by identity, as the marker for no statistics.
		if ((stats != null) && (stats != StreamStats.empty())) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = stats.getSongTitle().length() > 0
				? track.title + separator + separator + stats.getSongTitle()
				: track.title;
			// Builds five lines: online or offline, current and unique listeners, peak, maximum,
			// and bitrate. A status other than 0 counts as online.
			shoutcastText = new StringBuilder()
				.append(getString(stats.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(separator)
				.append(getString(R.string.metadata_current_listeners,
					stats.currentListeners, stats.uniqueListeners)).append(separator)
				.append(getString(R.string.metadata_peak_listeners,
					stats.peakListeners)).append(separator)
				.append(getString(R.string.metadata_max_listeners,
					stats.maxListeners)).append(separator)
				.append(getString(R.string.metadata_bitrate,
					stats.bitrate)).toString();
		} else {
			trackInfoTitle = track.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

	/**
	 * With no menu item yet, refreshSpinning stays true and onCreateOptionsMenu starts the spinner
	 * later. Once the item is expanded, the flag is cleared.
	 */
	private void showRefreshSpinner() {
		refreshSpinning = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
	}

	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

    /**
     * -1 until onCreate computes the accent color.
     */
    int defaultAccentColor = -1;

	/**
	 * Builds the share line for an item. The title is followed, in parentheses, by whatever exists
	 * of artist, album and year, comma separated, and then the URI if it is shareable. Example:
	 * "Song", artist "A", year "1999" gives "Song (A, 1999)". A title-less item uses its URI. The
	 * result always goes through the listening_to string.
	 */
	String getNowPlayingText(AudioItem item) {
		String title = "";

		if (item != null) {
			String trackTitle = item.title;
			if ((trackTitle != null) && (trackTitle.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean knowArtist = (artist != null) && (artist.length() > 0);
				boolean knowAlbum = (album != null) && (album.length() > 0);
				boolean knowYear = (year != null) && (year.length() > 0);

				// If we have artist, album, or year
				if (knowArtist || knowAlbum || knowYear) {
					// Start the text with the track title
					title = trackTitle + " (";

					// If we have the artist
					if (knowArtist) {
						// Add the artist
						title += artist;

						// If we have the album
						if (knowAlbum) {
							// Add the album
							title += ", " + album; 
						}

						// If we have the year
						if (knowYear) {
							// Add the year
							title += ", " + year;
						}
					}
					// Else if we have the album
					else if (knowAlbum) {
						// Add the album
						title += album;

						// If we have the year
						if (knowYear) {
							// Add the year
							title += ", " + year;
						}
					// Else we only know the year
					} else {
						// Add the year
						title += year;
					}

					// Finish the line
					title += ")";
				// Else we have nothing else
				} else {
					title = trackTitle;
				}

				// If the URI is shareable
				if (item.isShareable()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			} else {
				String playableUri = item.uri;
				if ((playableUri != null) && (playableUri.length() > 0)) {
					title = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, title);
	}
	
	/**
	 * Only acts once the time view is known. The label is left visible so a stop never leaves it
	 * hidden.
	 */
	private void stopBlinking() {
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Request codes for storage permission requests, also used to remember the pending action. The
	 * settings screen uses its own code, 50.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
	private static final int RINGTONE_REQUEST_CODE = 1;
	private static final int NOTIFICATION_REQUEST_CODE = 2;
	private static final int ALARM_REQUEST_CODE = 3;

	/**
	 * Sound type values sent to SetRingtoneService. They differ from the request codes (alarm is
	 * 4, not 3), so the switches map one to the other.
	 */
	private static final int RINGTONE_TYPE = 1;
	private static final int NOTIFICATION_TYPE = 2;
	private static final int ALARM_TYPE = 4;

    /**
     * Ids of the managed dialogs handled by onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int GETTING_INFO_DIALOG_ID = 3;

	/**
	 * Context menu group ids. The group selects the action in onContextItemSelected, and the item
	 * id carries the track position.
	 */
	private static final int RINGTONE_MENU_GROUP = 1;
	private static final int NOTIFICATION_MENU_GROUP = 2;
	private static final int ALARM_MENU_GROUP = 3;
	private static final int SHARE_MENU_GROUP = 4;
    private static final int TRACK_INFO_MENU_GROUP = 6;

	private static final int CACHE_MENU_GROUP = 11;
	private static final int ENQUEUE_MENU_GROUP = 12;
	private static final int REMOVE_MENU_GROUP = 13;
	private static final int RESUME_MENU_GROUP = 14;
	private static final int PLAY_MENU_GROUP = 15;
	private static final int PAUSE_MENU_GROUP = 16;
	private static final int STOP_MENU_GROUP = 17;
	private static final int RESET_MENU_GROUP = 18;
	private static final int DELETE_MENU_GROUP = 19;
}
