/*
 * Reads the chosen player type from the default shared preferences, using STREAM when unset;
 * valueOf throws for a stored unknown name.
 */
package com.quaririo.kicauburungmasteran;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's audio settings. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
