package com.quaririo.kicauburungmasteran;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gets a stream server's statistics from its status page, /7.html beside the stream: a body of
 * seven comma-separated values (current listeners, status, peak listeners, max listeners, unique
 * listeners, bitrate, song title). When there are none, the listener hears onError with the
 * stream's URL, then onLoaded with StreamStats.empty().
 */
public class RemoteInfoTask extends MetadataTask<String, StreamStats> {

    public interface Listener {
        void onLoaded(StreamStats stats);

        /**
         * @param html the stream URL whose server gave no statistics
         * @param error ERROR_NOT_STATS for a reply that is not statistics, ERROR_NETWORK when
         *        the server could not be reached, ERROR_HTTP for an HTTP error status
         */
        void onError(String html, int error);
    }

    public static final int ERROR_NOT_STATS = -1;
    public static final int ERROR_NETWORK = -2;
    public static final int ERROR_HTTP = -3;
    /**
     * DOTALL lets the body span lines. The greedy group runs to the last </body>.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Listener listener;
    private String url;
    private int error;

    public RemoteInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamStats doInBackground(String... urls) {
        // Kept for onError, because onPostExecute only receives the result.
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status but 200 gives ERROR_HTTP, and the body is not read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_HTTP;
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            StreamStats stats = parse(bytes.toString("UTF-8"));
            if (stats == null) {
                error = ERROR_NOT_STATS;
            }
            return stats;
        } catch (IOException e) {
            error = ERROR_NETWORK;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The statistics of a status page, or null when it holds none. */
    static StreamStats parse(String page) {
        Matcher body = BODY.matcher(page);
        // A page without a body tag is parsed whole. The limit of 7 keeps commas inside the title:
        // "5,1,9,100,4,128,A, B" gives the title "A, B".
        String[] values = (body.find() ? body.group(1) : page).trim().split(",", 7);
        // Fewer than seven values is a reply that is not statistics.
        if (values.length < 7) {
            return null;
        }
        try {
            StreamStats stats = new StreamStats();
            stats.currentListeners = Integer.parseInt(values[0].trim());
            stats.status = Integer.parseInt(values[1].trim());
            stats.peakListeners = Integer.parseInt(values[2].trim());
            stats.maxListeners = Integer.parseInt(values[3].trim());
            stats.uniqueListeners = Integer.parseInt(values[4].trim());
            stats.bitrate = Integer.parseInt(values[5].trim());
            stats.songTitle = values[6].trim();
            return stats;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamStats stats) {
        // Every null result has set error before returning. The listener always gets onLoaded,
        // after onError on failure.
        if (stats == null) {
            listener.onError(url, error);
            stats = StreamStats.empty();
        }
        listener.onLoaded(stats);
    }
}
