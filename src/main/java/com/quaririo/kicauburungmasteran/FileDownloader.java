/*
 * Downloads one request at a time on the IntentService worker thread, while CANCEL intents are
 * recorded on the main thread in onStartCommand, so a running download can see them. Each download
 * is written to a ".part" file beside the target and renamed only once complete; any failure or
 * cancel deletes that file, so the target appears only whole. A cancel is matched against a
 * request by URI and by comparing timestamps, kept in a concurrent map that both threads read.
 */
package com.quaririo.kicauburungmasteran;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a URL into a file of the audio cache, one request at a time, and reports by local
 * broadcast: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Each broadcast carries the
 * request's extras. A CANCEL request cancels the downloads of its URI that were asked for before it.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.quaririo.kicauburungmasteran.";
    static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = PREFIX + "extra.OVERWRITE";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    /**
     * A PROGRESS broadcast goes out at most once per 64 KiB written.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    /** The time of the latest cancel of each URI. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recording the cancel here, before the intent is queued, lets a download already running
        // on the worker stop at its next buffer; without a timestamp the cancel counts from now.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // Cancel intents are still queued, and onHandleIntent drops them because they carry an
        // action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || request.getAction() != null) {
            return;
        }
        String uri = request.getStringExtra(EXTRA_FROM_URI);
        String path = request.getStringExtra(EXTRA_TO_PATH);
        // A request cancelled while it waited in the queue never opens a connection.
        if (isCancelled(request)) {
            broadcast("CANCELLED", request);
            return;
        }
        File target = new File(path);
        // An existing target counts as downloaded unless the request asks to overwrite it.
        if (!request.getBooleanExtra(EXTRA_OVERWRITE, false) && target.exists()) {
            broadcast("DOWNLOADED", request);
            return;
        }
        broadcast("DOWNLOADING", request);
        File part = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status but 200 is an error, so a 206 or 304 fails too.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (type != null && refused != null) {
                for (String mime : refused) {
                    // The content type is lowercased and matched by prefix, so "text/html;
                    // charset=utf-8" is refused by "text/html"; a refused entry with capitals
                    // never matches.
                    if (type.toLowerCase().startsWith(mime)) {
                        throw new IOException("Unacceptable content type " + type);
                    }
                }
            }
            // This is -1 when the server sends no length, and the cut-off check below is then
            // skipped.
            long total = connection.getContentLength();
            target.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            long done = 0;
            long reported = 0;
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // The cancel is seen within one 8 KiB buffer, and the bytes of that buffer are
                    // not written.
                    if (isCancelled(request)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // With full 8192-byte reads, the eighth read brings done to 65536 and sends
                    // the first PROGRESS; the next one comes at 131072.
                    if (done - reported >= PROGRESS_STEP) {
                        reported = done;
                        broadcast("PROGRESS", new Intent(request)
                                .putExtra(EXTRA_PROGRESS_BYTES, done).putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (isCancelled(request)) {
                part.delete();
                broadcast("CANCELLED", request);
            } else if (total >= 0 && done != total) {
                throw new IOException("Download cut off after " + done + " of " + total + " bytes");
            } else if (part.renameTo(target)) {
                broadcast("DOWNLOADED", request);
            } else {
                throw new IOException("Cannot write " + path);
            }
        } catch (IOException | RuntimeException e) {
            // Only the part file is deleted, so an older target file stays as it was.
            part.delete();
            broadcast("ERROR", new Intent(request).putExtra(EXTRA_ERROR_MESSAGE,
                    e.getMessage() != null ? e.getMessage() : e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        // A request stamped 1000 is cancelled by a cancel stamped 1500, but a request stamped 2000
        // is not; a request without a timestamp counts as 0 and is cancelled by any cancel of its
        // URI.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    private void broadcast(String event, Intent request) {
        Intent intent = new Intent(BROADCAST + event);
        // Every extra of the request is copied, so receivers can tell which URI and path a
        // broadcast is about.
        intent.putExtras(request);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
