package com.quaririo.kicauburungmasteran;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks, with how it is played: repeat and shuffle modes. Its folder is the
 * assets folder that holds its asset tracks.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /** Why the player moves to another track. */
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    /** Where a playlist comes from. */
    public enum PlaylistSource {
        AUTOMATIC
    }

    public String id;
    public String name;
    public String folder;
    public String description;
    public String category;
    public String notes;
    public String format;
    public String author;
    public String copyright;
    public String version;
    public String artwork;
    public String genre;
    public String sortOrder;
    public String extras;
    public String type;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String ownerClassName;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Created once by ensureInitialized and shared by all playlists.
     */
    private static Random random;

    /**
     * Package-private so that the loader and the expander can fill the list directly.
     */
    final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track. An index out of range is allowed; getCurrentItem then returns
     * null.
     */
    private int currentIndex = -1;

    /** Makes ready the random order source that shuffling uses. */
    public static synchronized void ensureInitialized() {
        // Synchronized so that concurrent callers create one Random.
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * Whether a screen's arrays hold tracks for its playlist manager to expand, save and load;
     * the types array is read with them.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        // Only the files and types arrays are checked; titles and descriptions may be empty.
        return resources.getStringArray(filesResId).length > 0
                && resources.getStringArray(typesResId).length > 0;
    }

    /** Whether the other is this same playlist object. */
    public boolean matches(Playlist other) {
        // Identity only; isSameAs compares ids.
        return other == this;
    }

    /** Whether the other is the same list of a screen: it has the same id. */
    public boolean isSameAs(Playlist other) {
        // Two distinct playlists with null ids never match.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** Whether the other holds the same tracks in the same order. */
    public boolean hasSameTracks(Playlist other) {
        // Each pair of tracks is compared by type and URI through AudioItem.isSameAs.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Compares URIs only, ignoring type, and returns the first match.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The URI of the track at the index, or null. */
    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // No range check; an invalid index throws IndexOutOfBoundsException.
        return items.get(index);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // The index is not checked; play() corrects an invalid one before use.
        currentIndex = index;
    }

    /** The current track, or null when there is none. */
    public AudioItem getCurrentItem() {
        return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
    }

    /**
     * Moves to the track that follows the current one: the same track again when a track ended
     * under ONE_TRACK, the first after the last under ALL_TRACKS (reshuffled under SHUFFLE).
     *
     * @return false when there is no next track
     */
    public boolean next(AdvanceReason reason) {
        // ONE_TRACK repeats only when a track ends. A manual next still moves on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // From -1 this moves to 0. With 3 tracks and index 2, it falls through to the repeat
        // check.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = 0;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                ensureInitialized();
                // Reshuffling on wrap leaves index 0 on whatever track lands first; unlike
                // shuffle(), the current track is not kept first.
                Collections.shuffle(items, random);
            }
            return true;
        }
        return false;
    }

    /**
     * Moves to the track before the current one, or to the last under ALL_TRACKS.
     *
     * @return false when there is no previous track
     */
    public boolean previous() {
        // Index 0 or -1 falls through. An index equal to size steps back to the last track; for
        // example, 3 of 3 gives 2.
        if (currentIndex > 0 && currentIndex <= items.size()) {
            currentIndex--;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            // Wrapping back to the last track does not reshuffle.
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    /** Puts the tracks in a random order; the current track, if any, goes first. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        ensureInitialized();
        Collections.shuffle(items, random);
        if (current != null) {
            // remove takes out the first element equal to current. AudioItem does not override
            // equals, so that is this very object.
            items.remove(current);
            items.add(0, current);
            currentIndex = 0;
        }
    }

    /**
     * Reads a playlist that was saved to a file of the app's files folder, or writes one there.
     * The file holds the time it was saved, so that a reader can tell its age.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile so that a CANCELLED state set on another thread is seen by a running load.
         */
        public volatile LoaderState state = LoaderState.PENDING;

        /** When the loaded file was saved, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Reads the file; throws FileNotFoundException when there is none, and IOException when
         * it cannot be read or is not a playlist.
         */
        public void load(Context context, String fileName) throws IOException {
            // A cancelled loader returns at once without reading or throwing.
            if (!start()) {
                return;
            }
            InputStream in = null;
            try {
                in = context.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // A cancel stops the reading between chunks; finish() then leaves the state
                // CANCELLED.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // "savedAt" is required: without it getLong throws, and the file is reported as
                // not a playlist.
                timestamp = json.getLong("savedAt");
                finish();
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Not a playlist: " + fileName, e);
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }

        /** The playlist read by {@link #load}. */
        public Playlist createPlaylist(Context context) throws IOException {
            try {
                Playlist result = new Playlist();
                // A key missing from the file gives null. write drops null values, so a null id
                // saved comes back null.
                result.id = json.optString("id", null);
                result.name = json.optString("name", null);
                result.folder = json.optString("folder", null);
                result.description = json.optString("description", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // "uri" and "type" are required, and an unknown type name fails valueOf.
                    // Artist, album and year are not saved, so they come back null.
                    result.items.add(new AudioItem(track.optString("title", null),
                            track.optString("description", null), track.getString("uri"),
                            AudioItem.Type.valueOf(track.getString("type"))));
                }
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a playlist", e);
            }
        }

        /** Writes the playlist given to the constructor, with the time of writing. */
        public void write(Context context, String fileName) throws IOException {
            if (!start()) {
                return;
            }
            OutputStream out = null;
            try {
                JSONObject file = new JSONObject();
                file.put("savedAt", System.currentTimeMillis());
                file.put("id", playlist.id);
                file.put("name", playlist.name);
                file.put("folder", playlist.folder);
                file.put("description", playlist.description);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("title", item.title)
                            .put("description", item.description).put("uri", item.uri)
                            .put("type", item.type.name()));
                }
                file.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of that name.
                out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                out.write(file.toString().getBytes("UTF-8"));
                finish();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }

        /**
         * Only CANCELLED blocks a start, so a loader that finished or failed can run again.
         */
        private synchronized boolean start() {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        /**
         * Moves only from RUNNING, so a cancel during the work stays CANCELLED.
         */
        private synchronized void finish() {
            if (state == LoaderState.RUNNING) {
                state = LoaderState.FINISHED;
            }
        }
    }

    /**
     * Builds a playlist from a screen's arrays of track files, titles, descriptions and types.
     * It is itself the playlist that it builds.
     */
    public static class PlaylistExpander extends Playlist {

        /**
         * Uses the same states as a loader, kept here because the expander is a playlist, not a
         * loader.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** An expander for a screen, which sets its id and then expands its arrays. */
        public PlaylistExpander(Context context) {
        }

        /** Expands the screen's arrays of track files, titles, descriptions and types. */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        /**
         * Synchronized with the blocks in expand, so a cancel cannot be overwritten by RUNNING or
         * FINISHED.
         */
        public synchronized void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        /** Adds a track for each file; a missing title, description or type is left empty. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            synchronized (this) {
                // A cancelled expander returns itself without adding tracks.
                if (isCancelled()) {
                    return this;
                }
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            if (folder == null) {
                // The folder defaults to the id: id "birds" reads its asset tracks from "birds/".
                folder = id;
            }
            // Cancel is checked before each track, so a cancelled expansion keeps the tracks added
            // so far.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(valueAt(titles, i), valueAt(descriptions, i), files[i],
                        AudioItem.Type.fromName(valueAt(types, i), files[i])));
            }
            synchronized (this) {
                if (!isCancelled()) {
                    state = PlaylistLoader.LoaderState.FINISHED;
                }
            }
            return this;
        }

        public Playlist build() {
            // Returns this same object, not a copy; later changes to the expander show in the
            // built playlist.
            return this;
        }

        private static String valueAt(String[] values, int index) {
            // A shorter or null array gives null for the rest. For example, with 3 files and 2
            // titles, the third title is null.
            return values != null && index < values.length ? values[index] : null;
        }
    }
}
