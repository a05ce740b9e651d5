/*
 * Keeps the cache status of audio items for one current cache file and hands the slow work to
 * other components, which are started by intent: AudioCacheSaver and AudioCacheLoader receive a
 * map by file name, FileDownloader fetches files, AudioCacheUpdater records a finished download
 * into another file's map, and FileDeleteTask removes files. Requests come in through the public
 * methods of the bound service or through onStartCommand actions. Results come back as local
 * broadcasts to the four inner receivers, which update the current AudioCacheMap and re-announce
 * them as AudioCache broadcasts. Maps reach the other components through a static registry keyed
 * by file name. The running save and load names, the pending download set and the active download
 * count are shared by all receivers; the count keeps the service in the foreground until it
 * reaches zero, and then a save runs if anything changed.
 */
package com.quaririo.kicauburungmasteran;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service untuk semua operasi cache audio. Operasi simpan, muat, unduh dan hapus diteruskan ke service
 * atau AsyncTask lain, dan hasilnya dikabarkan lewat local broadcast.
 *
 * Status cacheMap dipakai sebagai sumber status item, bukan cek file langsung.
 */
public class AudioCacheService
        extends Service
        implements AudioCacheStatusListener {
    /**
     * Static registry of maps by cache file name, shared across service instances and read by
     * getCacheMap. It is created lazily by registerCacheMap and is a ConcurrentHashMap, so it can
     * be read from threads other than the main thread.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Handles replies from the save component. A reply is acted on only when its FILENAME matches
     * savingFile, so replies for a save that has already been replaced or cleared are ignored.
     * Every handled reply clears savingFile and then starts the queued nextFile load, if there is
     * one.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quaririo.kicauburungmasteran.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String name = intent.getStringExtra("com.quaririo.kicauburungmasteran.extra.FILENAME");
                if (name != null && name.equals(savingFile)) {
                    // Uses the time the save started rather than now, so a status change made
                    // while the save was running still counts as unsaved. For example, a save
                    // starts at 100, a change is stamped at 150 and SAVED arrives at 200:
                    // lastSaveTime becomes 100, and 150 > 100 keeps hasChangedSinceSave true.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(name);
                    // Clearing the field lets a later startSaving for the same name go through,
                    // because startSaving skips a name equal to savingFile.
                    savingFile = "";

                    // Mulai load berikutnya kalau ada
                    if (nextFile != null && nextFile.length() > 0) {
                        // startLoading also clears nextFile when the names match, so the reset on
                        // the following line only repeats that step.
                        startLoading(nextFile);
                        nextFile = "";
                    }
                }
            }
            else if ("com.quaririo.kicauburungmasteran.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String name = intent.getStringExtra("com.quaririo.kicauburungmasteran.extra.FILENAME");
                // A cancelled save leaves lastSaveTime unchanged, so the map stays marked as
                // changed and the next saveCurrentCache writes it again.
                if (name != null && name.equals(savingFile)) {
                    broadcastCancelled(name);
                    savingFile = "";

                    // Mulai load berikutnya kalau ada
                    if (nextFile != null && nextFile.length() > 0) {
                        startLoading(nextFile);
                        nextFile = "";
                    }
                }
            }
            else if ("com.quaririo.kicauburungmasteran.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.quaririo.kicauburungmasteran.extra.FILENAME");
                // A failed save also leaves lastSaveTime unchanged. The error broadcast carries an
                // empty FILE extra rather than the name.
                if (name != null && name.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    // Mulai load berikutnya kalau ada
                    if (nextFile != null && nextFile.length() > 0) {
                        startLoading(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }
    /**
     * Handles replies from the load component for two kinds of request. A plain load, from
     * startLoading, is matched against currentFile or loadingFile. A merge-and-delete load, from
     * prefetchFile, is marked by the MERGE_AND_DELETE extra. That kind folds another file's map
     * into the current one and then removes the other file.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quaririo.kicauburungmasteran.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String name = intent.getStringExtra("com.quaririo.kicauburungmasteran.extra.FILENAME");
                boolean deleteSource = intent.getBooleanExtra("com.quaririo.kicauburungmasteran.extra.MERGE_AND_DELETE", false);
                // Merge path: the named file was loaded only so that its entries can be kept; it
                // never becomes the current file name.
                if (deleteSource) {
                    if (name != null && name.length() > 0) {
                        // A prefetch of the current file would merge a map into itself, so it is
                        // skipped; prefetchFile already filters that case when the request is
                        // sent.
                        if (!name.equals(currentFile)) {
                            // Looks up the map registered under the prefetched name. If none is
                            // registered, nothing here runs: no merge, no file deletion and no
                            // LOADED broadcast.
                            AudioCacheMap source = getCacheMap(name);
                            if (source != null) {
                                if (source != null) {
                                    source.deleteListener = mapListener;
                                    source.statusListener = cacheMapListener;

                                    // The current map's entries are merged into the loaded map,
                                    // which then becomes the current map. This way items tracked
                                    // before the load finished are kept. Both listeners are
                                    // attached first, so status changes made by the merge are seen
                                    // by this service.
                                    if (source != cacheMap && cacheMap != null) {
                                        source.mergeFrom(cacheMap);
                                    }

                                    cacheMap = source;
                                    // Re-registers under the current file name, so a later save of
                                    // currentFile writes the merged map.
                                    registerCacheMap(currentFile, cacheMap);
                                }


                                // Hapus file yang di-muat
                                File fileToDelete = getFileStreamPath(name);
                                // The prefetched file is deleted asynchronously by file-stream
                                // path, and the result is ignored. Its entries now live in the
                                // current map, which is saved under currentFile.
                                final String oldPath = fileToDelete.getAbsolutePath();
                                if (fileToDelete.exists()) {
                                    FileDeleteTask task =
                                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public void onResult(boolean deleted) {
                                                }
                                            });
                                    task.execute(oldPath);
                                }

                                // Tandai data tidak ada
                                markNotFound(AudioCacheService.this, name);
                                // Drops the registry entry for the prefetched name, since that
                                // file is gone. Together with markNotFound, this keeps a later
                                // prefetchFile from loading it again.
                                if (cacheMaps != null) {
                                    cacheMaps.remove(name);
                                }
                                // Stamps a change so that hasChangedSinceSave is true and the
                                // merged map is saved on the next save check.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(name);
                            }
                        }
                    }
                }
                else {
                    // Plain load: a reply is applied only for the file that is still current. A
                    // load for a file the user has already switched away from is dropped, and
                    // loadingFile is then left set.
                    if (name != null && name.length() > 0 && name.equals(currentFile)) {
                        // Here the map is registered under name, either by the loader or by
                        // switchToFile earlier, so switchToFile takes its existing-map branch. It
                        // merges the map used while loading into the loaded one, and no new load
                        // starts.
                        switchToFile(name, true);
                        if (name.equals(nextFile)) {
                            nextFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(name);
                        // Cleared last, so that startLoading calls made during switchToFile still
                        // see the load as running and are skipped.
                        loadingFile = "";
                    }
                }
            }
            else if ("com.quaririo.kicauburungmasteran.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String name = intent.getStringExtra("com.quaririo.kicauburungmasteran.extra.FILENAME");
                // Only a cancel for the running load is announced; loadingFile is cleared so the
                // same name can be loaded again.
                if (name != null && name.equals(loadingFile)) {
                    broadcastCancelled(name);
                    loadingFile = "";
                }
            }
            else if ("com.quaririo.kicauburungmasteran.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String name = intent.getStringExtra("com.quaririo.kicauburungmasteran.extra.FILENAME");
                boolean deleteSource = intent.getBooleanExtra("com.quaririo.kicauburungmasteran.extra.MERGE_AND_DELETE", false);
                // A prefetched file that does not exist is remembered in preferences, so
                // prefetchFile skips it from then on. No broadcast is sent for this background
                // case.
                if (deleteSource) {
                    markNotFound(AudioCacheService.this, name);
                }
                else {
                    // A missing file for a plain load is reported as a generic error with an empty
                    // FILE extra. The map created by switchToFile stays in use.
                    if (name != null && name.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if ("com.quaririo.kicauburungmasteran.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.quaririo.kicauburungmasteran.extra.FILENAME");
                boolean deleteSource = intent.getBooleanExtra("com.quaririo.kicauburungmasteran.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped silently; only an error for the running
                // plain load is broadcast.
                if (!deleteSource) {
                    if (name != null && name.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }
    /**
     * Handles FileDownloader replies. Each reply names the cache file that was current when the
     * download was queued (AUDIO_CACHE_FILENAME). The current map is updated only when that name
     * is still current or the map already holds the key. Each terminal reply (DOWNLOADED,
     * CANCELLED, ERROR) for a pending or current-file key lowers activeDownloads, and at zero the
     * map is saved and the foreground notification removed.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.quaririo.kicauburungmasteran.extra.AUDIO_CACHE_FILENAME");
            // Computed once for all actions. A download queued under an older current file still
            // updates the map if the key is present in it.
            boolean isCurrentFile = fileName != null && fileName.equals(currentFile);

            if ("com.quaririo.kicauburungmasteran.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.quaririo.kicauburungmasteran.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // This check and the ones like it read the current cacheMap without a null
                    // test.
                    if (isCurrentFile || cacheMap.contains(key)) {
                        String path = intent.getStringExtra("com.quaririo.kicauburungmasteran.extra.TO_PATH");
                        cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);

                        // Marks the key as pending even if it was not queued here, so the terminal
                        // reply for it later lowers the active count.
                        markPending(key);

                        broadcastDownloading(key, path);
                    }
                }
            }
            // DOWNLOADED flags the item as having a file and sets its state. It fires the autoplay
            // intent, clears the pending entry, announces the download and may end the foreground
            // state. When the queuing file is no longer current, the result is also passed to
            // AudioCacheUpdater.
            if ("com.quaririo.kicauburungmasteran.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.quaririo.kicauburungmasteran.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(key)) {
                        String path = intent.getStringExtra("com.quaririo.kicauburungmasteran.extra.TO_PATH");
                        // The flag is what hasFile reads, so later enqueueDownload calls for this
                        // key can answer ALREADY_IN_CACHE without downloading.
                        cacheMap.setFlag(key, true); // Tandai sudah di-cache
                        cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);

                        // Kalau Autoplay, pencet playnya
                        boolean isAutoplay = intent.getBooleanExtra("com.quaririo.kicauburungmasteran.extra.AUTOPLAY", false);
                        if (isAutoplay) {
                            PendingIntent pi = intent.getParcelableExtra("com.quaririo.kicauburungmasteran.extra.AUTOPLAY_INTENT");
                            // The PendingIntent was built by the caller of enqueueDownload; if it
                            // has been cancelled, the exception is swallowed and the download
                            // still counts as finished.
                            if (pi != null) {
                                try {
                                    pi.send();
                                }
                                catch (PendingIntent.CanceledException exception) {
                                }
                            }
                        }

                        // Hitungan download aktif hanya dikurangi untuk file current atau yang masih pending
                        boolean shouldDecrement = isCurrentFile || isPending(key);

                        // shouldDecrement is read before this removal, because after it
                        // isPending(key) is false. Reordering would stop the count from dropping
                        // for keys that do not belong to the current file. An empty set is reset
                        // to null, which isPending treats as "nothing pending".
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        // Only downloads started through enqueueDownload raised the count; this
                        // check keeps unrelated replies from lowering it.
                        if (shouldDecrement) {
                            activeDownloads--;
                            // Clamped at zero so extra replies cannot make it negative. At zero,
                            // the map is saved only if something changed since the last save, and
                            // the ongoing notification is removed together with the foreground
                            // state.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }

                    }

                    // The download belongs to another cache file's map, so AudioCacheUpdater is
                    // started to record it there. All downloader extras are copied, including the
                    // autoplay ones, and FILENAME, KEY and PATH are added. Its SAVED, CANCELLED or
                    // ERROR reply is handled by AudioCacheUpdaterReceiver.
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra("com.quaririo.kicauburungmasteran.extra.TO_PATH");
                        // update tempat download-nya
                        if (fileName != null && !fileName.isEmpty() && key != null && !key.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.quaririo.kicauburungmasteran.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies the downloader's extras first, so the explicit puts that
                                // follow override any keys of the same name.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.quaririo.kicauburungmasteran.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateIntent.putExtra("com.quaririo.kicauburungmasteran.extra.KEY", key);
                            updateIntent.putExtra("com.quaririo.kicauburungmasteran.extra.PATH", toPath);
                            // The updater is started as a foreground service, so the system
                            // expects it to call startForeground soon after it starts.
                            AudioCacheService.this.startForegroundService(updateIntent);
                        }
                    }
                }
            }
            else if ("com.quaririo.kicauburungmasteran.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Ubah notifikasi
                String key = intent.getStringExtra("com.quaririo.kicauburungmasteran.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(key)) {
                        long downloaded = intent.getLongExtra("com.quaririo.kicauburungmasteran.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.quaririo.kicauburungmasteran.extra.TOTAL_BYTES", 0);
                        String name = "";
                        String path = intent.getStringExtra("com.quaririo.kicauburungmasteran.extra.TO_PATH");
                        if (path != null) {
                            // Takes the last path segment for the notification text. For example,
                            // "/cache/a.mp3" gives "a.mp3". "C:\x\b.mp3" has no '/', so the
                            // backslash search gives "b.mp3". A path with no separator is shown
                            // whole.
                            int idx = path.lastIndexOf('/');
                            if (idx < 0) {
                                idx = path.lastIndexOf('\\');
                            }
                            if (idx >= 0) {
                                name = path.substring(idx + 1);
                            }
                            else {
                                name = path;
                            }
                        }

                        // Reuses the shared builder, so the title and icon set in
                        // getNotificationBuilder stay the same. Example: total 5000 and downloaded
                        // 1200 draw the bar at 1200 of 5000. A total of 0 makes an empty bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int)total, (int)downloaded, false)
                                .build();
                        // Uses the same id that was passed to startForeground, so this replaces
                        // the ongoing foreground notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.quaririo.kicauburungmasteran.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.quaririo.kicauburungmasteran.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(key)) {
                        // A cancel sends no AudioCache broadcast of its own; listeners learn of it
                        // through the STATUS_CHANGE broadcast raised by setState.
                        cacheMap.setState(key, CacheItem.CacheState.CANCELLED);

                        // Same accounting as DOWNLOADED: only the current file's keys or pending
                        // keys lower the count. Here the pending entry is cleared inside the
                        // check, since isPending has already been read.
                        if (isCurrentFile || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            // The item's state is CANCELLED at this point. A later save therefore
                            // records that state, not a finished download.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.quaririo.kicauburungmasteran.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.quaririo.kicauburungmasteran.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // The error's state is set before the broadcast, so listeners that read the
                    // item on ERROR already see it.
                    if (isCurrentFile || cacheMap.contains(key)) {
                        cacheMap.setState(key, CacheItem.CacheState.ERROR);

                        // Kirim pesan
                        String message = intent.getStringExtra("com.quaririo.kicauburungmasteran.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            // The downloader's message is forwarded in the FILE extra. When there
                            // is no message, broadcastError sends an empty FILE extra.
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.quaririo.kicauburungmasteran.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.quaririo.kicauburungmasteran.extra.FILE", message);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }

                        // Error accounting matches CANCELLED: the pending entry is cleared and the
                        // count is lowered only for current-file or pending keys.
                        if (isCurrentFile || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheUpdater replies for downloads recorded into another file's map. It only
     * settles the pending set and the active count, and re-announces a successful save as a
     * DOWNLOADED broadcast; the current map is not touched.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // On a successful update the autoplay intent is fired again from the updater's copied
            // extras, so a download that also reached the current map can trigger its
            // PendingIntent twice.
            if ("com.quaririo.kicauburungmasteran.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.quaririo.kicauburungmasteran.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.quaririo.kicauburungmasteran.extra.PATH");

                    // Kalau Autoplay, pencet playnya
                    boolean isAutoplay = intent.getBooleanExtra("com.quaririo.kicauburungmasteran.extra.AUTOPLAY", false);
                    if (isAutoplay) {
                        PendingIntent pi = intent.getParcelableExtra("com.quaririo.kicauburungmasteran.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            }
                            catch (PendingIntent.CanceledException exception) {
                            }
                        }
                    }

                    // The count is lowered only when the key is still pending. DOWNLOADED has
                    // usually already removed it, in which case only the broadcast is sent.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcasts the PATH extra the updater returned, which is the
                        // downloader's TO_PATH that was passed on.
                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                    else {
                        // Selain itu, broadcast tetap harus dilempar biar bisa direspon
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.quaririo.kicauburungmasteran.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.quaririo.kicauburungmasteran.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancelled or failed updates send no broadcast; they only release the pending
                    // slot and the count, if the key is still pending.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.quaririo.kicauburungmasteran.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.quaririo.kicauburungmasteran.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Same release as CANCELLED; the updater's error is not reported to listeners.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Name of the cache file whose map is current. An empty string means none has been chosen yet.
     * It is written only by switchToFile, after the map has been swapped.
     */
    private String currentFile = "";
    /**
     * A file name whose load is started once the running save finishes; startLoading clears it
     * when it loads that name.
     */
    private String nextFile = "";
    /**
     * Reports map-level delete results as DELETED or an error message. Every map made current gets
     * this listener, and onDestroy removes it.
     */
    private AudioCacheMap.DeleteListener mapListener =
            new AudioCacheMap.DeleteListener() {
                @Override
                public void onDeleteResult(String key, String path, boolean result) {
                    if (result) {
                        broadcastDeleted(key, path);
                    }
                    else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * Starts as a fresh map built with the delete listener but without a status listener; onCreate
     * attaches cacheMapListener. It is null after onDestroy.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Optional extra receiver of status changes; the code shown never assigns it, so status
     * changes otherwise reach listeners only as broadcasts.
     */
    private AudioCacheStatusListener.StatusCallback clientListener;
    /**
     * Every status change stamps lastChangeTime, which is the value hasChangedSinceSave compares
     * against lastSaveTime. It is then sent as a STATUS_CHANGE broadcast and to clientListener.
     */
    private StatusCallback cacheMapListener =
            new StatusCallback() {
                @Override
                public void onStatusChanged(String key, CacheItem.CacheState state) {
                    // Without this stamp, saveCurrentCache would treat the map as unchanged and
                    // skip the save.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastStatusChanged(key, state);
                    if (clientListener != null) {
                        clientListener.onStatusChanged(key, state);
                    }
                }
            };
    /**
     * Millisecond time of the latest status change or load; it starts at 0, so nothing counts as
     * changed before the first change.
     */
    private long lastChangeTime;
    /**
     * Start time of the last save that the saver confirmed as SAVED; it is not set when the save
     * is requested.
     */
    private long lastSaveTime;
    /** When the running save started; a change after it is not taken as saved. */
    private long saveStartTime;
    /**
     * Keys queued by enqueueDownload or reported as DOWNLOADING, and not yet settled. It is null
     * when empty, never an empty set, and is created lazily by markPending.
     */
    private Set<String> pendingDownloads;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Set by startSaving and cleared when the matching reply arrives. It is null until onCreate
     * sets it to "".
     */
    private String savingFile; // kosong artinya tidak di-saving
    private AudioCacheLoaderReceiver loaderReceiver;
    private String loadingFile; // kosong artinya tidak di-loading
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Number of downloads started with enqueueDownload that are still running; while it is above
     * zero the service stays in the foreground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once and then reused, so progress updates only change the text and the bar.
     */
    private Notification.Builder notificationBuilder;
    private AudioCacheUpdaterReceiver updaterReceiver;

    //untuk broadcasting

    LocalBroadcastManager broadcastManager;

    /**
     * Daftarkan cache map untuk suatu file bernama. Jika map null, pendaftaran file tersebut dihapus.
     *
     * @param file file audio cache service
     * @param map  cache map untuk file tersebut
     */
    public static void registerCacheMap(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0) {
            // Creation is lazy, and the following null check always passes once creation has run.
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                // A null map unregisters the name instead of storing null, which ConcurrentHashMap
                // would reject.
                if (map != null) {
                    cacheMaps.put(file, map);
                }
                else {
                    cacheMaps.remove(file);
                }
            }
        }
    }

    /**
     * Ambil cache untuk suatu file bernama
     *
     * @param file file audio cache service
     * @return cache map file tersebut, null jika tidak ada
     */
    public static AudioCacheMap getCacheMap(String file) {
        if (file != null && file.length() > 0) {
            // Returns null for an empty name, before anything has been registered, or for a name
            // with no map.
            if (cacheMaps != null) {
                return cacheMaps.get(file);
            }
        }
        return null;
    }

    /**
     * Saves only when a status change happened after the last successful save; lastSaveTime is set,
     * to the time that save started, only when the saver reports SAVED, so a cancelled or failed
     * save leaves the map marked as changed.
     */
    private void saveCurrentCache() {
        // When a save of currentFile is already running, startSaving skips the request.
        if (hasChangedSinceSave()) {
            startSaving(currentFile, cacheMap);
        }
    }

    /**
     * Tandai bahwa suatu file tidak ada, agar tidak dimuat lagi saat prefetch
     * @param file file yang tidak ada
     */
    private static void markNotFound(Context context, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // The key is "notfound_" plus the file name, in the private
                    // "AudioCacheService" preferences; prefetchFile reads the same key. apply
                    // writes it in the background.
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    private void startSaving(String name, AudioCacheMap map) {
        if (name != null && name.length() > 0) {
            if (map != null) {
                // A second request for a file whose save is running is dropped, not queued. A
                // different name replaces savingFile, so the earlier save's reply is then ignored.
                if (!name.equals(savingFile)) {
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                    // The save intent carries only the name, so the map is first put into the
                    // static registry under that name for getCacheMap to find.
                    AudioCacheService.registerCacheMap(name, map);
                    intent.putExtra("com.quaririo.kicauburungmasteran.extra.FILENAME", name);
                    savingFile = name;
                    // Recorded before the service starts, so changes made from now on have later
                    // stamps and still count as unsaved after SAVED.
                    saveStartTime = System.currentTimeMillis();
                    // The saver is started as a foreground service.
                    startForegroundService(intent);
                }
            }
        }
    }

    /**
     * Ganti map yang dipakai ke map milik file ini, tanpa menyimpan map lama.
     * Jika map file ini belum ada, map baru dibuat dan file mulai dimuat.
     * @param name nama file yang menjadi current file
     * @param mergeOldMap gabungkan map lama ke map file ini jika keduanya berbeda
     */
    private void switchToFile(String name, boolean mergeOldMap) {
        AudioCacheMap newMap = null;
        newMap = getCacheMap(name);
        // No registered map means the file has not been loaded in this process. A fresh map is
        // used at once, and the loader fills the registered one later; the loader's LOADED reply
        // then calls this method again with merging.
        if (newMap == null) {
            // file belum ada
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = cacheMapListener;
            registerCacheMap(name, cacheMap);
            // The map is registered before the load starts, so the LOADED handler finds a map for
            // this name.
            startLoading(name);
        }
        else {
            newMap.deleteListener = mapListener;
            newMap.statusListener = cacheMapListener;

            // Merging copies the outgoing map's entries into the incoming one. When the two are
            // the same object, the merge is skipped so a map never merges into itself.
            if (mergeOldMap && cacheMap != null && newMap != cacheMap) {
                newMap.mergeFrom(cacheMap);
            }
            cacheMap = newMap;
        }
        // currentFile changes only after cacheMap has been replaced, so code that checks
        // currentFile sees the matching map.
        currentFile = name;
    }

    private boolean hasChangedSinceSave() {
        // Strictly greater: a change stamped in the same millisecond as the save start counts as
        // saved.
        return lastChangeTime > lastSaveTime;
    }

    private Notification.Builder getNotificationBuilder() {
        // The builder uses channel "audio_cache", which onCreate creates on Android O and later.
        if (notificationBuilder == null) {
            notificationBuilder = new Notification.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveFile(String name) {
        startSaving(name, cacheMap);
    }

    private void markPending(String key) {
        if (pendingDownloads == null) {
            // ArraySet keeps the small set of pending keys compact; duplicate adds have no effect.
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Generic error with an empty FILE extra, used when no key or message is known.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.quaririo.kicauburungmasteran.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quaririo.kicauburungmasteran.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void startLoading(String name) {
        if (name != null && name.length() > 0) {
            // Skips a load for the name already loading. Another name replaces loadingFile, so
            // only the newest load's replies are acted on.
            if (!name.equals(loadingFile)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.quaririo.kicauburungmasteran.extra.FILENAME", name);
                loadingFile = name;
                startService(intent);
                // Loading the queued name now satisfies the queue, so it is cleared to avoid a
                // second load after the next save.
                if (name.equals(nextFile)) {
                    nextFile = "";
                }
            }
        }
    }

    /**
     * Set progres download suatu item. Untuk downloader
     *
     * @param key      Nama file remote ybs
     * @param progress Progres download
     */
    public final void setItemProgress(String key, int progress) {
        // Setter calls are ignored after onDestroy, when cacheMap is null.
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    /**
     * Set status dari file yang terkait (-url) dengan nama file tertentu.
     *
     * @param remote nama file remote dari audionya
     * @param state  status download
     */
    public final void setItemState(String remote, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(remote, state);
        }
    }

    /**
     * Set flag cache, yang akan menandai bahwa file ybs sudah ada di dalam folder cache. Untuk menghindari pengecekan nama file berulang kali
     *
     * @param remote nama file remote dari audionya
     * @param flag   status flag
     */
    public final void setItemFlag(String remote, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(remote, flag);
        }
    }

    /**
     * Ubah nama file cache yang sedang digunakan, dan ubah cache-map-nya. Jika nama yang diminta ternyata sama, tidak terjadi apa-apa.
     * Saat file lama ada, map lama didaftarkan dan disimpan dulu, lalu map diganti tanpa penggabungan.
     * Saat file lama kosong (baru mulai), map diganti dan map lama digabungkan ke map baru.
     *
     * @param name nama suatu file audio service, menentukan cache map mana yang digunakan.
     */
    public final void setCurrentFile(String name) {
        // The name must not be null. An empty name is ignored.
        if (name.length() > 0) {
            if (cacheMap != null) {
                // Switching to the current file again keeps the map as it is, with no save.
                if (name.equals(currentFile)) {
                    return;
                }

                // Leaving a real file: its map is registered and saved before the switch. No merge
                // is done, so items of the old file do not leak into the new one.
                if (currentFile != null && currentFile.length() > 0) {
                    registerCacheMap(currentFile, cacheMap);
                    saveFile(currentFile);
                    switchToFile(name, false);
                }
                else {
                    // First choice of file: the map used so far, with no name, is merged in when
                    // the new file's map already exists. Otherwise the new file's map is merged
                    // with it on the loader's LOADED reply.
                    switchToFile(name, true);
                }
            }
            else {
                // Reached only after onDestroy has nulled cacheMap; switchToFile then installs the
                // file's map or a fresh one.
                switchToFile(name, false);
            }
        }
    }

    final boolean isPending(String remote) {
        // False for a null key and when nothing is pending, the set being null then.
        return pendingDownloads != null && remote != null && pendingDownloads.contains(remote);
    }

    /**
     * Langsung download, tapi tidak langsung memainkan file tersebut.
     *
     * @param key nama file remote, dijadikan FROM_URI
     */
    public final boolean downloadFile(String key) {
        // The caller gets the same true or false as enqueueDownload: overwrite off, no autoplay
        // and no play intent.
        return enqueueDownload(key, false, false, null);
    }

    /**
     * Cancel download suatu file yang sedang antri atau sedang di-download
     *
     * @param remote nama file remote
     */
    public final void cancelDownload(String remote) {
        if (cacheMap != null) {
            if (remote != null && remote.length() > 0) {
                CacheItem.CacheState state = cacheMap.getState(remote);
                // Only queued or downloading items can be cancelled. The downloader's CANCELLED
                // reply then updates the state and the count.
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.quaririo.kicauburungmasteran.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.quaririo.kicauburungmasteran.extra.FROM_URI", remote);
                    intent.putExtra("com.quaririo.kicauburungmasteran.extra.TIMESTAMP", System.currentTimeMillis());
                    // Sends the current file name so the downloader's reply can be matched to it,
                    // like the enqueue intent.
                    intent.putExtra("com.quaririo.kicauburungmasteran.extra.AUDIO_CACHE_FILENAME", currentFile);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Hapus file yang sudah ada. Metode ini sendiri otomatis menghapus flag dan mengembalikan status cache pada cacheMap
     *
     * @param key nama file remote file yang akan dihapus, digunakan juga untuk cek flag
     * @return true jika operasi ditemukan dan diizinkan diproses, false jika operasi tidak bisa diproses atau di-skip
     */
    public final boolean deleteCached(String key) {
        // Returns false when the map is gone, the key is empty, storage is unavailable or the item
        // has no file flag.
        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                if (NetworkPolicy.isStorageAvailable()) {
                    // Decided by the map's flag, not by checking the disk first, as the class
                    // comment says.
                    if(cacheMap.hasFile(key)){// Ada file
                        final String path = cacheMap.getPath(key);

                        if (path != null && path.length() > 0) {
                            // When the file exists, deletion runs asynchronously and the flag and
                            // state change only in the callback. When it is already gone, they are
                            // reset at once.
                            if (new File(path).exists()) {
                                FileDeleteTask task =
                                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onResult(boolean deleted) {
                                                // After a successful delete the item is back to
                                                // READY without a file, so a later enqueueDownload
                                                // downloads it again.
                                                if (deleted) {
                                                    cacheMap.setFlag(key, false);
                                                    cacheMap.setState(key, CacheItem.CacheState.READY);
                                                    broadcastDeleted(key, path);
                                                }
                                                else {
                                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                                }
                                            }
                                        });
                                task.execute(path);
                                return true;
                            }
                            else {
                                // The file is already gone: the flag and state are fixed at once
                                // and no DELETED broadcast is sent.
                                cacheMap.setFlag(key, false);
                                cacheMap.setState(key, CacheItem.CacheState.READY);
                                // file tidak ada
                            }
                        }
                        // Also true when the flagged item has an empty path; nothing changes in
                        // that case.
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Masukkan file ke list download. Hasil download nantinya akan di-update lewat FileDownloaderReceiver.
     *
     * @param key         nama file remote, dijadikan FROM_URI
     * @param overwrite   apakah perlu langsung override file, tanpa perlu cek ada atau tidak
     * @param autoPlay    apakah perlu file langsung dimainkan saat berhasil
     * @param playIntent  pending intent yang dipencet untuk mainin file ybs. null kalau tidak ada.
     * @return true jika operasi ditemukan dan diizinkan diproses, false jika operasi tidak bisa diproses atau di-skip
     */
    public final boolean enqueueDownload(String key, boolean overwrite, boolean autoPlay, PendingIntent playIntent) {
        // A key already in flight is reported as accepted, without a second download or count
        // increment.
        if (isPending(key)) {
            // udah masuk antrian
            return true;
        }

        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                // A flagged item whose file is missing on disk falls through to a fresh download.
                // Overwrite skips this check entirely.
                if (!overwrite && cacheMap.hasFile(key)) {
                    // Ada file, dan sudah ada flag-nya
                    String path = cacheMap.getPath(key);
                    if (new File(path).exists()) {
                        cacheMap.setState(key, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(key, path);
                        // done
                        return true;
                    }
                }

                // Without available storage nothing is queued, and the method returns false.
                if (NetworkPolicy.isStorageAvailable()) {
                    cacheMap.setState(key, CacheItem.CacheState.QUEUED);

                    // ciptakan folder
                    new File(cacheMap.getCacheDir()).mkdirs();
                    // A new target path is made and stored before the intent is built, so the
                    // intent's TO_PATH and the map agree.
                    String path = cacheMap.createPath(key);
                    cacheMap.setPath(key, path);

                    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                    intent.putExtra("com.quaririo.kicauburungmasteran.extra.FROM_URI", key);
                    intent.putExtra("com.quaririo.kicauburungmasteran.extra.TO_PATH", cacheMap.getPath(key));
                    intent.putExtra("com.quaririo.kicauburungmasteran.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.quaririo.kicauburungmasteran.extra.AUTOPLAY", autoPlay);
                    intent.putExtra("com.quaririo.kicauburungmasteran.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.quaririo.kicauburungmasteran.extra.TIMESTAMP", System.currentTimeMillis());
                    if (playIntent != null) {
                        intent.putExtra("com.quaririo.kicauburungmasteran.extra.AUTOPLAY_INTENT", playIntent);
                    }
                    // The downloader is always told not to overwrite; the overwrite argument only
                    // decides whether the cache check above runs.
                    intent.putExtra("com.quaririo.kicauburungmasteran.extra.OVERWRITE", false);
                    // HTML responses are refused, so an error page is not saved as audio.
                    ArrayList<String> unaccepted = new ArrayList<>();
                    unaccepted.add("text/html");
                    intent.putStringArrayListExtra("com.quaririo.kicauburungmasteran.extra.UNACCEPTABLE_MIME_TYPES", unaccepted);
                    // update agar tetap fresh
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // The count is raised before startForeground and before the download starts,
                    // so the terminal reply always finds it at least 1.
                    activeDownloads++;
                    // The same notification id is later updated by PROGRESS and removed by
                    // stopForeground when the count reaches zero.
                    startForeground(R.id.audio_download_notification, notification);
                    startService(intent);

                    // Marked after the start call; a later enqueue of the same key then returns
                    // early at the isPending check.
                    markPending(key);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Ambil item dari map.
     *
     * @param key root key. Ini adalah key untuk icon, yang ditentukan nama folder audio atau path lengkap file audio sementara
     * @return CacheItem dari map, atau item kosong jika map tidak ada
     */
    public final CacheItem getCacheItem(String key) {
        // After onDestroy an empty item is returned instead of null, so callers need no null
        // check.
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Cek apakah suatu key ada di cache map atau belum.
     *
     * @param root root key. Ini adalah key untuk icon, yang ditentukan nama folder audio atau path lengkap file audio sementara
     * @return true jika key ada, false selain itu
     */
    public final boolean hasItem(String root) {
        return cacheMap != null ? cacheMap.contains(root) : false;
    }

    /**
     * Cek apakah suatu item sudah punya file di cache
     *
     * @param key root key. Ini adalah key untuk icon, yang ditentukan nama folder audio atau path lengkap file audio sementara
     * @return true jika item sudah ditandai punya file, false selain itu
     */
    public final boolean isCached(String key) {
        return cacheMap != null ? cacheMap.hasFile(key) : false;
    }

    /**
     * Ambil path dari suatu entri di download map, kalau ada.
     *
     * @param root root key. Ini adalah key untuk icon, yang ditentukan nama folder audio atau path lengkap file audio sementara
     * @return path file cache, string kosong jika map tidak ada
     */
    public final String getCachedPath(String root) {
        return cacheMap != null ? cacheMap.getPath(root) : "";
    }

    /** The full path of a cache file name. */
    public final String getFilePath(String fileName) {
        // Falls back to the shared empty map's directory when no map is current, so a path is
        // always returned.
        return new File(cacheMap != null ? cacheMap.getCacheDir() : AudioCacheMap.EMPTY.getCacheDir(), fileName).getPath();
    }

    /**
     * Each broadcast below goes only through LocalBroadcastManager with CATEGORY_DEFAULT, so it
     * stays inside this app's process.
     */
    final void broadcastLoaded(String name) {
        Intent intent = new Intent();
        intent.setAction("com.quaririo.kicauburungmasteran.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quaririo.kicauburungmasteran.extra.FILENAME", name);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String name) {
        Intent intent = new Intent();
        intent.setAction("com.quaririo.kicauburungmasteran.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quaririo.kicauburungmasteran.extra.FILENAME", name);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String name) {
        Intent intent = new Intent();
        intent.setAction("com.quaririo.kicauburungmasteran.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quaririo.kicauburungmasteran.extra.FILENAME", name);
        broadcastManager.sendBroadcast(intent);
    }


    final void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.quaririo.kicauburungmasteran.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quaririo.kicauburungmasteran.extra.FROM_URI", key);
        intent.putExtra("com.quaririo.kicauburungmasteran.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries both the key (FILE) and a readable message (ERROR_MESSAGE) under the same ERROR
     * action as broadcastError.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.quaririo.kicauburungmasteran.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quaririo.kicauburungmasteran.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.quaririo.kicauburungmasteran.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The state is sent as its enum name, so receivers parse it back with valueOf.
     */
    final void broadcastStatusChanged(String key, CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.quaririo.kicauburungmasteran.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quaririo.kicauburungmasteran.extra.STATUS", state.name());
        intent.putExtra("com.quaririo.kicauburungmasteran.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.quaririo.kicauburungmasteran.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quaririo.kicauburungmasteran.extra.FROM_URI", key);
        intent.putExtra("com.quaririo.kicauburungmasteran.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.quaririo.kicauburungmasteran.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quaririo.kicauburungmasteran.extra.FROM_URI", key);
        intent.putExtra("com.quaririo.kicauburungmasteran.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.quaririo.kicauburungmasteran.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quaririo.kicauburungmasteran.extra.FROM_URI", key);
        intent.putExtra("com.quaririo.kicauburungmasteran.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Muat file cache lain untuk digabungkan ke map saat ini, lalu file tersebut dihapus.
     * Dilewati jika file ditandai tidak ada atau sama dengan current file.
     *
     * @param newFile nama file yang akan dimuat dan digabungkan
     */
    public final void prefetchFile(String newFile) {
        // The name must not be null. An empty name does nothing.
        if (newFile.length() > 0) {
            boolean intendedToMerge = true;
            boolean notExists = false;
            if (newFile.length() > 0) {
                SharedPreferences prefs =
                        getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    // A file earlier found missing during a merge load is skipped, which avoids
                    // repeated failed loads.
                    notExists = prefs.getBoolean("notfound_" + newFile, false);
                }
            }

            // Loading the current file with delete set would delete the file backing the current
            // map, so that case is excluded.
            if (!notExists && !newFile.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.quaririo.kicauburungmasteran.extra.FILENAME", newFile);
                // The flag sends the loader's reply to the merge path of AudioCacheLoaderReceiver,
                // which merges the maps and deletes the file.
                intent.putExtra("com.quaririo.kicauburungmasteran.extra.MERGE_AND_DELETE", intendedToMerge);
                startService(intent);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients get the service through ServiceBinder and call the public methods directly on
        // the main thread.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //untuk broadcasting
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // A low-importance, silent, badge-free channel is created on Android O and later, where
        // notifications need a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A current map that is null or the shared empty map is replaced with a fresh map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // Attaches the status listener that the field initializer left out, so that changes stamp
        // lastChangeTime and are broadcast.
        cacheMap.statusListener = cacheMapListener;

        // Untuk downloader-download thread operation
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.quaririo.kicauburungmasteran.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.quaririo.kicauburungmasteran.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.quaririo.kicauburungmasteran.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.quaririo.kicauburungmasteran.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.quaririo.kicauburungmasteran.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Untuk saver-savecache thread operation
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.quaririo.kicauburungmasteran.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.quaririo.kicauburungmasteran.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.quaririo.kicauburungmasteran.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts as "", so the name comparisons in the receivers and in startSaving work
                // before the first save.
                savingFile = "";
            }
        }

        // Untuk loader-merge thread operation
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.quaririo.kicauburungmasteran.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.quaririo.kicauburungmasteran.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.quaririo.kicauburungmasteran.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.quaririo.kicauburungmasteran.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Same reset for loads, so that startLoading's comparison works from the start.
                loadingFile = "";
            }
        }

        // Untuk updater-download thread operation
        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.quaririo.kicauburungmasteran.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.quaririo.kicauburungmasteran.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.quaririo.kicauburungmasteran.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no replies arrive during or after teardown.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after the saver receiver is gone, so the SAVED reply is not seen and lastSaveTime
        // is not updated by it.
        saveCurrentCache();

        // The map may stay in the static registry after the service ends, so its listeners are
        // detached and it no longer calls into this instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // The intent and its action are used without null checks.
        final String action = intent.getAction();

        // START and SET_ITEM do nothing, but they still start the service.
        if (action.equals("com.quaririo.kicauburungmasteran.AudioCache.action.START")) {

        }
        else if (action.equals("com.quaririo.kicauburungmasteran.AudioCache.action.SAVE_CACHE")) {
            String name = intent.getStringExtra("com.quaririo.kicauburungmasteran.extra.FILENAME");
            // Falls back to the current file. When both are empty, startSaving ignores the
            // request.
            if (name == null || name.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    name = currentFile;
                }
            }
            // With ONLY_IF_CHANGED, the save runs only after a status change newer than the last
            // confirmed save.
            boolean ifChanged = intent.getBooleanExtra("com.quaririo.kicauburungmasteran.extra.ONLY_IF_CHANGED", false);
            if (ifChanged) {
                if (hasChangedSinceSave()) {
                    saveFile(name);
                }
            }
            else {
                saveFile(name);
            }

        }
        else if (action.equals("com.quaririo.kicauburungmasteran.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as SAVE_CACHE. A load of the name already loading is skipped by
            // startLoading.
            String name = intent.getStringExtra("com.quaririo.kicauburungmasteran.extra.FILENAME");
            if (name == null || name.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    name = currentFile;
                }
            }
            // ga ada filter dari save, langsung load saja
            startLoading(name);
        }
        else if (action.equals("com.quaririo.kicauburungmasteran.AudioCache.action.SET_ITEM")) {

        }
        else if(action.equals("com.quaririo.kicauburungmasteran.AudioCache.action.DOWNLOAD")){
            String key = intent.getStringExtra("com.quaririo.kicauburungmasteran.extra.FROM_URI");
            boolean overWrite = intent.getBooleanExtra("com.quaririo.kicauburungmasteran.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.quaririo.kicauburungmasteran.extra.AUTOPLAY", false);
            android.app.PendingIntent playIntent = null;

            // May be null, which enqueueDownload treats as having no play intent.
            playIntent = intent.getParcelableExtra("com.quaririo.kicauburungmasteran.extra.AUTOPLAY_INTENT");

            enqueueDownload(key, overWrite, autoPlay, playIntent);
        }
        else if(action.equals("com.quaririo.kicauburungmasteran.AudioCache.action.DELETE")){
            String key = intent.getStringExtra("com.quaririo.kicauburungmasteran.extra.FROM_URI");
            deleteCached(key);
        }

        // The system is not asked to recreate the service after it is killed while idle.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * @return true agar onRebind dipanggil saat client bind lagi.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
