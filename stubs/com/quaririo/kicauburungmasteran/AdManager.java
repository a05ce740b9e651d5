package com.quaririo.kicauburungmasteran;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it shows no ad and leaves the
 * screens' ad layout empty.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would load a content ad into the given layout; shows none. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would refresh the ad state when a screen is shown again; there is none. */
    public static void onActivityRestart() {
    }
}
