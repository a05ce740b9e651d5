/*
 * Runs the same Robolectric tests once for each screen id in PlaylistManagerTest.SCREENS, and
 * builds resource and class names from "Audio" plus that id. Each test starts with open, which
 * fixes every media length at 65000 ms, binds one AudioService instance, clicks the screen's row
 * on the home screen and builds the activity from the intent that click started. Services started
 * by the screen are only queued by Robolectric, so runServices is called after each user action to
 * deliver them and drain the main looper. The services map gives each service class one instance
 * per test, so state that the screen changes through AudioService can be read back from
 * audioService. The click, context menu and track info helpers are built on these two methods.
 */
package com.quaririo.kicauburungmasteran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of each audio screen, opened from the home screen as a user opens it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    /**
     * Each Object[] holds the one constructor argument, the screen id, and the name pattern puts
     * that id after "Audio" in each reported test name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<Object[]>();
        for (String id : PlaylistManagerTest.SCREENS) {
            screens.add(new Object[] {id});
        }
        return screens;
    }

    /**
     * Fills the "Audio" + id patterns used for string, array and file names and for the
     * Audio<id>_PlaylistManager class.
     */
    private final String id;
    /**
     * JUnit makes a new test object for each test method, so this map starts empty in every test
     * and then keeps one service per class across all runServices calls.
     */
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    /**
     * Set by open to the instance that is also bound to the screen and stored in services, so
     * playback assertions read the service the screen drives.
     */
    private AudioService audioService;

    public ScreenTest(String id) {
        this.id = id;
    }

    /** Hands the services that were started to them, as the system does, until none is left. */
    private void runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Idling first runs work the screen has already posted, which may itself start services,
        // before the queue of started intents is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService takes the intents in the order they were started, and services
        // started while one is handled are picked up in a later pass, so the loop ends only once
        // the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Service service = services.get(type);
            // onCreate runs once per class, on its first start, as it does for a running service
            // on a device.
            if (service == null) {
                service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                services.put(type, service);
            }
            // onHandleIntent is protected and would run on a worker thread, so it is called by
            // reflection to run on the test thread; getDeclaredMethod finds it only if the class
            // itself declares it.
            if (service instanceof IntentService) {
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                // Every start uses flags 0 and start id 1.
                service.onStartCommand(intent, 0, 1);
            }
            // Runs what the service posted back to the main thread, such as screen updates, before
            // the next intent is handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens the screen from the home screen's list. */
    private ActivityController<? extends Activity> open() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Every MediaPlayer data source reports a duration of 65000 ms and a preparation delay of
        // 0, which is why the played track shows a total of "1:05".
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(65000, 0);
            }
        });
        // The binder from this instance's onBind is what every bind to AudioService gets back, so
        // the screen and the test share one service.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        services.put(AudioService.class, audioService);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        Activity home = HomeActivityTest.launch();
        ListView list = home.findViewById(android.R.id.list);
        // Looks the title up by resource name; if no string has that name, getIdentifier gives 0
        // and getString throws.
        String title = home.getString(home.getResources().getIdentifier(
                "Audio" + id + "_activity_title", "string", home.getPackageName()));
        // Clicks each row whose text equals the title; if none matches, no activity is started and
        // the next line fails on a null intent.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
            }
        }
        Intent intent = shadowOf(home).getNextStartedActivity();
        Class<? extends Activity> screen =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the screen through create, start, post-create, resume and visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        // Delivers the services the screen started while opening, such as its playlist load.
        runServices();
        return controller;
    }

    private RecyclerView list(Activity screen) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // Without a fixed layout the RecyclerView would bind no rows and
        // findViewHolderForAdapterPosition would return null; measure specs of 0 are unspecified,
        // and the 480 by 2000 bounds leave room for the rows the tests use.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        return recycler;
    }

    @Test
    public void opensWithItsPlaylistListed() throws Exception {
        Activity screen = open().get();
        RecyclerView recycler = list(screen);
        String[] titles = screen.getResources().getStringArray(screen.getResources().getIdentifier(
                "Audio" + id + "_track_titles", "array", screen.getPackageName()));
        // The list must have exactly one row per title in the screen's Audio<id>_track_titles
        // array, in the same order.
        assertEquals(titles.length, recycler.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            TextView row = recycler.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title);
            assertEquals(titles[i], row.getText().toString());
        }
        assertTrue(screen.getTitle().length() > 0);
        // The playlist file in the app's files directory shows that the rows came from a load by
        // the playlist manager.
        assertTrue("listed through the playlist manager",
                screen.getFileStreamPath("Audio" + id + "_playlist.json").exists());

        // The home (up) item must start HomeActivity and finish the screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    private String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Click handlers may start services, so they are delivered before the caller checks the
     * result.
     */
    private void click(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        runServices();
    }

    @Test
    public void playsATappedTrackWithItsControls() throws Exception {
        Activity screen = open().get();
        RecyclerView recycler = list(screen);
        // Taps the second row, position 1.
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        runServices();

        // Takes the expected track from the service's playlist, so row 1 and playlist item 1 must
        // be the same track.
        AudioItem second = audioService.getPlaylist().getItem(1);
        assertTrue(audioService.isPlaying());
        assertEquals(second, audioService.getCurrentItem());
        assertEquals(second.title, text(screen, R.id.track_title));
        // 65000 ms is 65 seconds, shown as one minute and five seconds.
        assertEquals("1:05", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // The cast fails unless the controls' background is a plain ColorDrawable.
        assertEquals("controls on the toolbar colour", screen.getResources().getColor(R.color.primary),
                ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());

        click(screen, R.id.pause);
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.play);
        assertTrue(audioService.isPlaying());

        click(screen, R.id.next);
        assertEquals(audioService.getPlaylist().getItem(2), audioService.getCurrentItem());
        click(screen, R.id.prev);
        assertEquals(second, audioService.getCurrentItem());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true, and 30000 as a position in
        // milliseconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        runServices();
        // Allows up to 1000 ms past the requested point, since the reported position may have
        // moved on after the seek.
        assertTrue(audioService.getCurrentPosition() >= 30000 && audioService.getCurrentPosition() < 31000);
        // 30000 ms is shown as "0:30".
        assertEquals("0:30", text(screen, R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.stop);
        runServices();
        assertTrue(audioService.isStopped());
    }

    @Test
    public void shuffleAndRepeatAreSwitchedToldAndKept() throws Exception {
        ActivityController<? extends Activity> controller = open();
        Activity screen = controller.get();
        // Shuffle on, repeat one track, then repeat all, then shuffle off, each told by a toast.
        click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        // After these menu picks the last state set is shuffle on and repeat all.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);

        // open builds a new AudioService and puts it over the old one, so the modes checked after
        // replaying come through only if the screen or service saved them outside the first
        // instance.
        controller.pause().stop().destroy();
        Activity again = open().get();
        recyclerPlay(again, 0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
    }

    private void recyclerPlay(Activity screen, int position) throws Exception {
        list(screen).findViewHolderForAdapterPosition(position).itemView.performClick();
        runServices();
    }

    /** Long-presses a row and picks the context menu's entry with the given title. */
    private void contextMenu(Activity screen, int position, int titleRes) throws Exception {
        View row = list(screen).findViewHolderForAdapterPosition(position).itemView;
        final List<MenuItem> items = new ArrayList<MenuItem>();
        final List<Integer> titles = new ArrayList<Integer>();
        // A dynamic proxy stands for the ContextMenu and records each four-argument add call,
        // taking args[0] as group id, args[1] as item id and args[3] as the title resource id.
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ContextMenu.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("add") && args.length == 4) {
                            RoboMenuItem item = new RoboMenuItem((Integer) args[1]);
                            item.setGroupId((Integer) args[0]);
                            items.add(item);
                            titles.add((Integer) args[3]);
                            return item;
                        }
                        // Other calls return the proxy when their return type accepts it, which
                        // keeps chained calls such as header setters working, and null otherwise.
                        return method.getReturnType().isInstance(proxy) ? proxy : null;
                    }
                });
        // Calls the row's context menu listener as a long press would, with no menu info.
        shadowOf(row).getOnCreateContextMenuListener().onCreateContextMenu(menu, row, null);
        // If no entry had that title, indexOf gives -1 and get throws.
        screen.onContextItemSelected(items.get(titles.indexOf(titleRes)));
        runServices();
    }

    /** Waits for the screen's track info task to end and gives the texts of the dialog it shows. */
    private String trackInfo(Activity screen) throws Exception {
        // Lets a task start that was posted to the main thread before the fields are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Only fields declared on the screen's own class are searched, and only those typed
        // exactly as MetadataTask.
        for (Field field : screen.getClass().getDeclaredFields()) {
            if (field.getType() == MetadataTask.class) {
                field.setAccessible(true);
                MetadataTask<?, ?> task = (MetadataTask<?, ?>) field.get(screen);
                // get blocks until the background work ends; a finished, pending or cancelled task
                // is not waited for.
                if (task != null && task.getStatus() == AsyncTask.Status.RUNNING && !task.isCancelled()) {
                    task.get();
                }
            }
        }
        // The task's result is delivered through the main looper, so the dialog shows only after
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Checking for title_text tells the track info dialog from any other latest dialog.
        assertTrue("no track info dialog", dialog != null && dialog.isShowing()
                && dialog.findViewById(R.id.title_text) != null);
        StringBuilder texts = new StringBuilder();
        // Visible texts are joined in the order title, artist, shoutcast, description, each
        // followed by '|', so an item showing only a title and description gives
        // "title|description|".
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            if (view.getVisibility() == View.VISIBLE) {
                texts.append(view.getText()).append('|');
            }
        }
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric prepares a managed dialog only when it creates it, so it is dropped
        // here for the next info to be prepared as a phone prepares it.
        screen.removeDialog(2);
        shadowOf(Looper.getMainLooper()).idle();
        return texts.toString();
    }

    /** Saves a playlist of remote tracks as the screen's playlist file and loads it as the screen does. */
    private void loadRemotePlaylist(Activity screen, AudioItem... items) throws Exception {
        // Only the items added here make up the playlist written to the screen's file.
        Playlist.PlaylistExpander remote = new Playlist.PlaylistExpander("Audio" + id + "/remote", null);
        for (AudioItem item : items) {
            remote.items.add(item);
        }
        String file = "Audio" + id + "_playlist.json";
        // Writing to the file the screen reads replaces its list with these items once the load
        // runs.
        new Playlist.PlaylistLoader(remote.build()).write(screen, file);
        String extra = "com.quaririo.kicauburungmasteran.PlaylistManager.extra.";
        // The explicit intent names the screen's Audio<id>_PlaylistManager class; 86400000 ms is
        // 24 hours.
        screen.startService(new Intent("com.quaririo.kicauburungmasteran.Audio" + id + ".PlaylistManager.action.LOAD",
                null, screen, Class.forName(getClass().getPackage().getName() + ".Audio" + id + "_PlaylistManager"))
                .putExtra(extra + "FILENAME", file).putExtra(extra + "MAX_AGE_MILLISECS", 86400000L));
        // Delivers the load and the list updates it causes.
        runServices();
    }

    @Test
    public void showsTrackInfoOfAnAssetAStreamAndARemoteFile() throws Exception {
        // Arrays let the handler, which runs on the server's thread, share a switch for the reply
        // and a request count with the test.
        final boolean[] statsServed = {true};
        final int[] requests = {0};
        // Port 0 lets the system pick a free port, read back from server.getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests[0]++;
                // The assertions below expect 12 and 9 as the listener figures, 128 as the bitrate
                // and the last field as the song title from the statistics page.
                byte[] page = (statsServed[0] ? "<html><body>12,1,30,100,9,128,Kenari Pagi</body></html>"
                        : "<html><body>Server status unavailable</body></html>").getBytes("UTF-8");
                // The response length is the page's byte count, sent before the body is written.
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            }
        });
        server.start();
        try {
            Activity screen = open().get();
            // Read before the remote playlist is loaded, so row 0 is the screen's first asset
            // track.
            AudioItem asset = (AudioItem) ((PlaylistAdapter) list(screen).getAdapter()).getItem(0);
            contextMenu(screen, 0, R.string.audio_context_menu_track_info);
            assertEquals(asset.title + "|" + asset.description + "|", trackInfo(screen));

            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            String fileUrl = base + "/tracks/murai.mp3";
            // The retriever will report this artist for the remote file's URL, opened with no
            // headers.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fileUrl,
                    new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Pak Kicau");
            // After loading, row 0 is the stream and row 1 the remote file.
            loadRemotePlaylist(screen,
                    new AudioItem("Radio Kicau", "Siaran langsung", base + "/stream", AudioItem.Type.STREAM),
                    new AudioItem("Murai", "Rekaman", fileUrl, AudioItem.Type.REMOTE_FILE));
            contextMenu(screen, 0, R.string.audio_context_menu_track_info);
            String stream = trackInfo(screen);
            // The stream's title is followed by a blank line and the song title from the
            // statistics page.
            assertTrue(stream, stream.startsWith("Radio Kicau\n\nKenari Pagi|"));
            assertTrue(stream, stream.contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));
            assertTrue(stream, stream.contains(screen.getString(R.string.metadata_bitrate, 128)));

            contextMenu(screen, 1, R.string.audio_context_menu_track_info);
            assertEquals("Murai|Pak Kicau|Rekaman|", trackInfo(screen));

            // A server whose reply is not statistics is remembered and not asked again.
            statsServed[0] = false;
            contextMenu(screen, 0, R.string.audio_context_menu_track_info);
            assertEquals("Radio Kicau|Siaran langsung|", trackInfo(screen));
            contextMenu(screen, 0, R.string.audio_context_menu_track_info);
            assertEquals("Radio Kicau|Siaran langsung|", trackInfo(screen));
            // One request served statistics and one did not; the last info request made none.
            assertEquals(2, requests[0]);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aToastSaysWhenNoTrackInfoCanBeHad() throws Exception {
        Activity screen = open().get();
        // No track info was asked for, so showing dialog 3 alone must end in the toast.
        screen.showDialog(3);
        runServices();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsATrackAsRingtoneThroughThePermissionSteps() throws Exception {
        Activity screen = open().get();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage writing is denied and the settings-writing app op is refused, so both permission
        // steps must be taken before the ringtone can be set.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Row 1 is the track set as ringtone.
        contextMenu(screen, 1, R.string.audio_context_menu_ringtone);

        confirm();
        // Confirming must send the user to the system screen for writing settings, opened for a
        // result.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Allowed before the result comes back, as if the user had turned it on there.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

        // Only after settings may be written does the screen ask for storage permission.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        runServices();

        // A readable default ringtone shows that the track was copied and set.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE);
        InputStream copy = screen.getContentResolver().openInputStream(ringtone);
        assertTrue(copy.read(new byte[1024]) > 0);
        copy.close();
    }

    @Test
    public void sharesGoesToTheCurrentTrackAndRefreshes() throws Exception {
        Activity screen = open().get();
        // Plays row 1 so the share menu has a current track.
        recyclerPlay(screen, 1);
        AudioItem playing = audioService.getCurrentItem();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(screen.getString(R.string.listening_to, playing.title), shared.getStringExtra(Intent.EXTRA_TEXT));

        // Sharing from the menu of row 2 must name that row's track, not the one playing.
        contextMenu(screen, 2, R.string.audio_context_menu_share);
        AudioItem third = (AudioItem) ((PlaylistAdapter) list(screen).getAdapter()).getItem(2);
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains(third.title));

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // With the file deleted, a refresh must run a new load that writes it and lists three rows
        // again.
        screen.deleteFile("Audio" + id + "_playlist.json");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        runServices();
        assertTrue(screen.getFileStreamPath("Audio" + id + "_playlist.json").exists());
        assertEquals(3, list(screen).getAdapter().getItemCount());
    }

    @Test
    public void theScreenKeepsItsStateWhenRecreated() throws Exception {
        ActivityController<? extends Activity> controller = open();
        Activity screen = controller.get();
        recyclerPlay(screen, 2);
        click(screen, R.id.pause);
        // Asks for track info of the paused track and lets the request start before the screen is
        // rebuilt.
        contextMenu(screen, 2, R.string.audio_context_menu_track_info);
        shadowOf(Looper.getMainLooper()).idle();

        // recreate destroys the activity and builds a new one from its saved state.
        controller.recreate();
        runServices();
        Activity again = controller.get();
        AudioItem paused = audioService.getCurrentItem();
        assertTrue(audioService.isPaused());
        assertEquals(paused.title, text(again, R.id.track_title));
        assertEquals(View.VISIBLE, again.findViewById(R.id.play).getVisibility());
        assertEquals(3, list(again).getAdapter().getItemCount());
        // The new screen must show the info for the paused track that was asked for before
        // recreation.
        assertEquals(paused.title + "|" + paused.description + "|", trackInfo(again));
    }

    @Test
    public void trackInfoAskedForJustBeforeRecreationIsShown() throws Exception {
        ActivityController<? extends Activity> controller = open();
        // An executor that drops every task keeps the info request from ever running its
        // background work.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable neverRun) {
            }
        });
        contextMenu(controller.get(), 1, R.string.audio_context_menu_track_info);
        // Restores the normal executor, so only a task started after this point runs.
        ShadowPausedAsyncTask.reset();

        controller.recreate();
        // The system brings its progress dialog back before the playlist is loaded again.
        controller.get().showDialog(3);
        runServices();
        AudioItem item = (AudioItem) ((PlaylistAdapter) list(controller.get()).getAdapter()).getItem(1);
        // The info for row 1 must be shown even though the first request never ran before
        // recreation.
        assertEquals(item.title + "|" + item.description + "|", trackInfo(controller.get()));
    }
}
