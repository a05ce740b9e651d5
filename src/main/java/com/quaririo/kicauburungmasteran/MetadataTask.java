package com.quaririo.kicauburungmasteran;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background task that gets a track's information for the track info dialog; the screens keep
 * the running one so that they can cancel it.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** The artist, album and year that the retriever's data source holds, or null. */
    static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Returns null only when all three are missing, so one present value yields an info whose
        // other fields may still be null.
        return info.artist == null && info.album == null && info.year == null ? null : info;
    }
}
