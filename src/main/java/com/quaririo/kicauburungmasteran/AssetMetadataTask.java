/*
 * Reads a bundled track's tags from an open asset descriptor in doInBackground and passes the
 * result, or null when reading fails, to the callback in onPostExecute. The task takes over the
 * descriptor, so it and the retriever are released on every path.
 */
package com.quaririo.kicauburungmasteran;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the metadata of an asset track. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    public AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is used; the offset and length limit reading to this
            // asset's bytes inside the packed app file.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(),
                    files[0].getLength());
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                files[0].close();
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
