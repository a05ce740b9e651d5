/*
 * Reads a remote track's metadata on a background thread with MediaMetadataRetriever, then hands
 * the TrackInfo, or null on failure, to the callback.
 */
package com.quaririo.kicauburungmasteran;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the metadata of a remote track from its URL. */
public class RemoteMetadataTask extends MetadataTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    public RemoteMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map is sent, and a bad or unreachable URL throws a RuntimeException
            // that ends in a null result.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Releasing in finally frees the retriever on both success and failure.
                retriever.release();
            } catch (IOException e) {
                // nothing more to release
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
