/*
 * Exercises the audio cache service end to end under Robolectric. A local HTTP server serves a 150
 * KiB byte pattern, and its path decides the reply: .mp3 sends the full body, .html sends the same
 * bytes as text/html, any other path gets 404, "cut" closes after half and "slow" stalls after
 * half until released. setUp creates the service with a START intent and names its cache file. It
 * also registers one receiver that records each cache broadcast's last name segment in events and
 * any status extra in states. Tests then call runUntil, which idles the main looper and delivers
 * the services the app started until an expected entry appears.
 */
package com.quaririo.kicauburungmasteran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * AudioCacheService as the screens start it, with the services it starts run as the system runs
 * them; remote files come from an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prepended to the action, broadcast and extra names the service uses, as they are built
     * below.
     */
    private static final String PREFIX = "com.quaririo.kicauburungmasteran.";
    /**
     * Cache map file given to the service through setCurrentFile; the restart and file-change
     * tests read this name back.
     */
    private static final String CACHE_FILE = "Audio277752_cache.dat";
    /**
     * Response body for every .mp3 and .html request; setUp fills it with i cast to a byte, so
     * values repeat 0..255 (index 300 holds 44), and tests compare lengths against TRACK.length.
     */
    private static final byte[] TRACK = new byte[150 * 1024];

    /**
     * Last dot-separated segment of each cache broadcast action, in arrival order, such as
     * DOWNLOADED or SAVED.
     */
    private final List<String> events = new ArrayList<String>();
    /**
     * Status extras in arrival order; a plain download yields QUEUED, DOWNLOADING, DOWNLOADED.
     */
    private final List<String> states = new ArrayList<String>();
    /**
     * One instance per service class, so a later start intent reaches the object already running
     * rather than a new one, as the system does.
     */
    private final Map<Class<?>, Service> running = new HashMap<Class<?>, Service>();
    /**
     * Holds a "slow" response after its first half until a test or tearDown counts it down; the
     * handler gives up waiting after 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private Application app;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < TRACK.length; i++) {
            TRACK[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which url() reads back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                // .html keeps going and sends the body with an HTML content type, so only the type
                // differs from an .mp3 reply; other non-.mp3 paths stop at 404.
                if (path.endsWith(".html")) {
                    exchange.getResponseHeaders().add("Content-Type", "text/html");
                } else if (!path.endsWith(".mp3")) {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                // The full length is declared up front, so a client that receives only half can
                // tell the body is short.
                exchange.sendResponseHeaders(200, TRACK.length);
                OutputStream out = exchange.getResponseBody();
                // The first half is written and flushed before any cut or stall, so the client
                // already sees bytes and reports DOWNLOADING and progress.
                out.write(TRACK, 0, TRACK.length / 2);
                out.flush();
                if (path.contains("cut")) {
                    // "cut" ends the exchange after half of the declared length; a failure of the
                    // write that follows is caught below.
                    exchange.close();
                } else if (path.contains("slow")) {
                    try {
                        // Keeps the download in DOWNLOADING until the test calls
                        // release.countDown().
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that catching InterruptedException cleared.
                        Thread.currentThread().interrupt();
                    }
                }
                try {
                    out.write(TRACK, TRACK.length / 2, TRACK.length - TRACK.length / 2);
                } catch (IOException e) {
                    // the client went away
                }
                exchange.close();
            }
        });
        server.start();

        app = RuntimeEnvironment.getApplication();
        // Storage counts as mounted for every test; one test later switches it to unmounted to
        // check refusals.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"STATUS_CHANGE", "DOWNLOADED", "DELETED", "ERROR",
                "ALREADY_IN_CACHE", "LOADED", "SAVED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + event);
        }
        // A broadcast that carries the default category matches only a filter that also lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot, so "...AudioCache.broadcast.DOWNLOADED" is
                // stored as DOWNLOADED.
                events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                String status = intent.getStringExtra(PREFIX + "extra.STATUS");
                if (status != null) {
                    states.add(status);
                }
            }
        }, filter);
        cache = start();
    }

    @After
    public void tearDown() {
        // Releases a "slow" handler that may still be waiting, so it does not hold its server
        // thread after the test ends.
        release.countDown();
        server.stop(0);
    }

    /** Starts the cache service as a screen does and sets its cache file. */
    private AudioCacheService start() {
        // Only create() runs; the service gets no onStartCommand here, and any start requests it
        // makes are delivered later by runUntil.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class,
                new Intent(PREFIX + "AudioCache.action.START")).create().get();
        // Registered so runUntil hands later start intents for this class to this instance instead
        // of building a second one.
        running.put(AudioCacheService.class, service);
        service.setCurrentFile(CACHE_FILE);
        return service;
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Runs the services that were started, as the system would, until the event is seen. */
    private void runUntil(String event) throws Exception {
        runUntil(events, event);
    }

    private void runUntil(List<String> seen, String event) throws Exception {
        // The loop runs at least one round even when the event was seen already. It stops once the
        // event is in seen, or after 500 rounds of about 10 ms each.
        for (int round = 0; round == 0 || (round < 500 && !seen.contains(event)); round++) {
            // Idling the main looper delivers the local broadcasts and posted tasks queued so far.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // Drains every intent the app passed to startService, in order.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                Service service = running.get(type);
                if (service == null) {
                    // A service class with no running instance is created once, with the first
                    // intent that names it.
                    service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                    running.put(type, service);
                }
                // The round number serves as the start id.
                service.onStartCommand(intent, 0, round);
            }
            // Gives the download thread and the HTTP server time to progress between rounds.
            Thread.sleep(10);
        }
        // A final idle delivers broadcasts posted during the last sleep before the check; the
        // failure message lists what was seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(event + " not in " + seen, seen.contains(event));
    }

    @Test
    public void downloadsARemoteTrackIntoTheCache() throws Exception {
        // Byte counts from each FileDownloader progress broadcast; -1 marks a broadcast without
        // the extra.
        final List<Long> progress = new ArrayList<Long>();
        IntentFilter filter = new IntentFilter(PREFIX + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(intent.getLongExtra(PREFIX + "extra.PROGRESS_BYTES", -1));
            }
        }, filter);
        String uri = url("kenari.mp3");
        // enqueueDownload returns true when the download is accepted.
        assertTrue(cache.enqueueDownload(uri, false, false, null));
        runUntil("DOWNLOADED");

        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", states.toString());
        assertTrue(cache.isCached(uri));
        File file = new File(cache.getCachedPath(uri));
        assertEquals(TRACK.length, file.length());
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
        // At least one progress broadcast arrives, and the first one carries a positive byte
        // count.
        assertTrue(progress.size() > 0 && progress.get(0) > 0);
        // After finishing, the service has left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelsADownload() throws Exception {
        String uri = url("slow.mp3");
        cache.enqueueDownload(uri, false, false, null);
        // The server is stalled after half, so the download is still running when cancelDownload
        // is called.
        runUntil(states, "DOWNLOADING");
        cache.cancelDownload(uri);
        // DOWNLOADING is already recorded, so this runs exactly one round, delivering any start
        // intents that the cancel produced.
        runUntil(states, "DOWNLOADING");
        // Lets the server send the rest, so the client reads again and ends as CANCELLED.
        release.countDown();
        runUntil(states, "CANCELLED");

        assertFalse(cache.isCached(uri));
        // No partial file is left at the path the cache would have used.
        assertFalse(new File(cache.getCachedPath(uri)).exists());
    }

    @Test
    public void deletesACachedTrack() throws Exception {
        String uri = url("kenari.mp3");
        cache.enqueueDownload(uri, false, false, null);
        runUntil("DOWNLOADED");
        String path = cache.getCachedPath(uri);

        // deleteCached returns true when the delete is accepted; the DELETED broadcast follows
        // once the started services run.
        assertTrue(cache.deleteCached(uri));
        runUntil("DELETED");

        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void theCacheMapIsSavedAndLoadedAgainAfterARestart() throws Exception {
        String uri = url("kenari.mp3");
        cache.enqueueDownload(uri, false, false, null);
        runUntil("DOWNLOADED");
        // Waits for the map to be written to CACHE_FILE before the service is destroyed.
        runUntil("SAVED");
        cache.onDestroy();
        // Cleared so runUntil builds new service instances for the restarted cache.
        running.clear();
        AudioCacheService.registerCacheMap(CACHE_FILE, null);

        events.clear();
        cache = start();
        // Right after the restart the URI is not known yet; it appears only once the LOADED
        // broadcast arrives.
        assertFalse(cache.isCached(uri));
        runUntil("LOADED");

        assertTrue(cache.isCached(uri));
        assertEquals(TRACK.length, new File(cache.getCachedPath(uri)).length());
    }

    @Test
    public void aFailedDownloadReportsAnError() throws Exception {
        // A .ogg path gets a 404 from the server.
        String missing = url("missing.ogg");
        cache.enqueueDownload(missing, false, false, null);
        runUntil(states, "ERROR");
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(missing).state);

        states.clear();
        // The HTML page has the full length but a text/html type, and it still ends in ERROR with
        // no cached file.
        String page = url("page.html");
        cache.enqueueDownload(page, false, false, null);
        runUntil(states, "ERROR");
        assertEquals("[QUEUED, DOWNLOADING, ERROR]", states.toString());
        assertFalse(cache.isCached(page));
        assertFalse(new File(cache.getCachedPath(page)).exists());

        states.clear();
        // "cut" delivers only half of the declared length, and the cache keeps no file for it.
        String cut = url("cut.mp3");
        cache.enqueueDownload(cut, false, false, null);
        runUntil(states, "ERROR");
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(cut).state);
        assertFalse(new File(cache.getCachedPath(cut)).exists());
    }

    @Test
    public void aTrackAlreadyCachedOrWithoutStorageIsNotDownloaded() throws Exception {
        String uri = url("kenari.mp3");
        cache.enqueueDownload(uri, false, false, null);
        runUntil("DOWNLOADED");

        // Enqueueing a cached track still returns true, but it answers with ALREADY_IN_CACHE
        // instead of downloading again.
        assertTrue(cache.enqueueDownload(uri, false, false, null));
        runUntil("ALREADY_IN_CACHE");
        assertTrue(shadowOf(cache).isForegroundStopped());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, both enqueueDownload and deleteCached return false.
        assertFalse(cache.enqueueDownload(url("other.mp3"), false, false, null));
        assertFalse(cache.deleteCached(uri));
    }

    @Test
    public void aDownloadThatEndsAfterTheCacheFileChangedIsRecordedInItsOwnFile() throws Exception {
        String uri = url("slow.mp3");
        cache.enqueueDownload(uri, false, false, null);
        runUntil(states, "DOWNLOADING");
        // The cache file is switched while the "slow" download is stalled after its first half.
        cache.setCurrentFile("Audio277701_cache.dat");
        release.countDown();
        runUntil("DOWNLOADED");

        // The finished download is missing from the map of the new file but is recorded, with its
        // full-length file, in the map saved under CACHE_FILE.
        assertFalse(cache.isCached(uri));
        AudioCacheMap saved = AudioCacheMap.fromJson(AudioCacheLoader.readFile(app, CACHE_FILE));
        assertTrue(saved.hasFile(uri));
        assertEquals(TRACK.length, new File(saved.getPath(uri)).length());
    }
}
