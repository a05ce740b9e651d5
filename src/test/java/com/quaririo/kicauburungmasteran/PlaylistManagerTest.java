/*
 * Runs the same playlist-manager tests once for each of twelve screen ids, loading that screen's
 * Audio<id>_PlaylistManager IntentService by reflection. send builds a new manager for each
 * intent, calls its onHandleIntent directly and idles the looper, so the broadcasts caught by the
 * receiver from setUp land in broadcasts. The manager's static status and current playlist are
 * read through callStatic, which picks a static method by return type and argument. Most tests
 * first expand the screen's track arrays and save them, then exercise save, load and cancel.
 */
package com.quaririo.kicauburungmasteran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Each screen's playlist manager, driven by its intents as the screens send them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Each id needs a matching Audio<id>_PlaylistManager class and Audio<id>_track_* array
     * resources.
     */
    static final String[] SCREENS = {"277694", "277698", "277699", "277701", "277702", "277703",
            "277705", "277712", "277717", "277724", "277734", "277752"};
    /**
     * Extra names share one prefix for every screen, while actions and broadcasts use the
     * per-screen prefix.
     */
    private static final String EXTRA = "com.quaririo.kicauburungmasteran.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static List<Object[]> screens() {
        List<Object[]> list = new ArrayList<Object[]>();
        for (String id : SCREENS) {
            list.add(new Object[] {id});
        }
        return list;
    }

    private final String id;
    private final String prefix;
    private final String file;
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private Class<? extends IntentService> managerClass;
    private Context context;

    public PlaylistManagerTest(String id) {
        this.id = id;
        // Per-screen prefix for action and broadcast names, such as
        // "...Audio277694.PlaylistManager.".
        this.prefix = "com.quaririo.kicauburungmasteran.Audio" + id + ".PlaylistManager.";
        this.file = "Audio" + id + "_playlist.json";
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        managerClass = Class.forName("com.quaririo.kicauburungmasteran.Audio" + id + "_PlaylistManager")
                .asSubclass(IntentService.class);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private int array(String name) {
        // Resolves a resource by name at run time, since the array name depends on the screen id;
        // getIdentifier gives 0 when no such array exists.
        return context.getResources().getIdentifier("Audio" + id + "_" + name, "array",
                context.getPackageName());
    }

    /**
     * Takes the first static method with the given return type and argument count whose first
     * parameter accepts the first argument. A match must be unique, because getDeclaredMethods
     * returns methods in no particular order.
     */
    private Object callStatic(Class<?> returns, Object... args) throws Exception {
        for (Method m : managerClass.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == returns
                    && m.getParameterTypes().length == args.length
                    && (args.length == 0 || m.getParameterTypes()[0].isInstance(args[0]))) {
                // Lets a non-public static method be called.
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new AssertionError("no static " + returns.getSimpleName() + " method");
    }

    private PlaylistStatus status() throws Exception {
        // The status method takes a Context.
        return (PlaylistStatus) callStatic(PlaylistStatus.class, context);
    }

    private Playlist current() throws Exception {
        // The current-playlist method takes no arguments.
        return (Playlist) callStatic(Playlist.class);
    }

    /** Hands the intent to a new manager, as the system does with startService. */
    private IntentService send(Intent intent) throws Exception {
        IntentService service = Robolectric.buildService(managerClass, intent).create().get();
        // Only CANCEL intents also pass through onStartCommand; every action reaches
        // onHandleIntent directly on the calling thread.
        if (intent.getAction().endsWith("CANCEL")) {
            service.onStartCommand(intent, 0, 1);
        }
        // onHandleIntent is protected, so it is called through reflection.
        Method handle = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private Intent action(String name) {
        // Explicit intent to this screen's manager, always naming this screen's playlist file.
        return new Intent(prefix + "action." + name, null, context, managerClass)
                .putExtra(EXTRA + "FILENAME", file);
    }

    private Intent load(long maxAge) {
        // Maximum age of the saved file, in milliseconds, for the LOAD action.
        return action("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    private void expandAndSave() throws Exception {
        // Makes an empty playlist whose id matches the screen's folder the manager's current one,
        // through its static void setter, before expanding.
        Playlist.PlaylistExpander screenList = new Playlist.PlaylistExpander(null, null);
        screenList.id = "Audio" + id + "/playlist_762656_633959_" + id;
        callStatic(void.class, screenList.build());
        // EXPAND reads the four array resources of this screen and saves right after.
        send(action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", array("track_files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("track_titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("track_descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("track_types"))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    @Test
    public void expandBuildsTheScreensPlaylistAndSavesIt() throws Exception {
        Intent bind = new Intent(context, AudioService.class);
        AudioService player = Robolectric.buildService(AudioService.class, bind).create().get();
        // The player asks for the screen's playlist by id, with a load PendingIntent, so it waits
        // for the manager.
        player.onStartCommand(new Intent(player.getPlayAction())
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio" + id + "/playlist_762656_633959_" + id)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 0,
                        load(0), PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        expandAndSave();

        // Expanding broadcasts first, then saving does.
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = current();
        String[] titles = context.getResources().getStringArray(array("track_titles"));
        String[] files = context.getResources().getStringArray(array("track_files"));
        assertEquals(titles.length, expanded.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], expanded.getItem(i).title);
            assertEquals(files[i], expanded.getItem(i).uri);
            assertEquals(AudioItem.Type.ASSET, expanded.getItem(i).type);
        }
        // The asset folder named by the playlist holds at least one entry per track file.
        assertTrue(context.getAssets().list(expanded.folder).length >= files.length);
        // The expanded playlist object itself is handed to the waiting player.
        assertSame(expanded, player.getPlaylist());
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndLoadReadsItBack() throws Exception {
        expandAndSave();
        broadcasts.clear();
        send(action("SAVE"));
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", last().getAction());

        // Replaces the current playlist, so what load returns must come from the saved file.
        callStatic(void.class, new Playlist.PlaylistExpander("other", "other").build());
        // Maximum age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
        send(load(24L * 60 * 60 * 1000));

        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", last().getAction());
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = current();
        // Each screen's saved playlist holds three tracks.
        assertEquals(3, loaded.size());
        assertEquals(context.getResources().getStringArray(array("track_titles"))[2],
                loaded.getItem(2).title);
        assertEquals("Audio" + id + "/playlist_762656_633959_" + id, loaded.folder);
    }

    @Test
    public void loadReportsStaleMissingAndBadFiles() throws Exception {
        expandAndSave();
        Thread.sleep(20);
        // The file is at least 20 ms old, and a 5 ms maximum age makes it STALE.
        send(load(5));
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));

        context.deleteFile(file);
        // With the file deleted, the same load reports NOT_FOUND.
        send(load(0));
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));

        FileOutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
        out.write("not a playlist".getBytes("UTF-8"));
        out.close();
        // A file that is not a playlist reports ERROR_LOADING and sets the manager's status to
        // match.
        send(load(0));
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("ERROR_LOADING", last().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void cancelStopsTheManagersWork() throws Exception {
        expandAndSave();
        // The manager that received CANCEL is reused, so the load and expand that follow reach a
        // cancelled manager.
        IntentService manager = send(action("CANCEL"));
        Intent loadIntent = load(0);
        Method handle = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(manager, loadIntent);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(prefix + "broadcast.ERROR", last().getAction());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());

        broadcasts.clear();
        handle.invoke(manager, action("EXPAND"));
        shadowOf(Looper.getMainLooper()).idle();
        // After cancel, an expand sends exactly one broadcast and records CANCELLED_EXPANDING.
        assertEquals(1, broadcasts.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }
}
