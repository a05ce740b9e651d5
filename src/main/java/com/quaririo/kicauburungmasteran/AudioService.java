package com.quaririo.kicauburungmasteran;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a screen's playlist.
 */
public class AudioService extends Service {

    /** The running service, if any. */
    private static volatile AudioService instance;

    private Playlist playlist;

    /** A playlist manager has loaded a playlist: the service takes it if it plays that one. */
    static void onPlaylistLoaded(Playlist loaded) {
        AudioService service = instance;
        if (service != null && loaded != null && service.playlist != null
                && loaded.id != null && loaded.id.equals(service.playlist.id)) {
            service.playlist = loaded;
        }
    }

    /** A playlist manager has expanded the given playlist. */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
