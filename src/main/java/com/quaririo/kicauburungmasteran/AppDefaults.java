package com.quaririo.kicauburungmasteran;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/** The app's name and accent colour. */
public final class AppDefaults {

    private AppDefaults() {
    }

    /** The app's name, for texts such as "listening to"; the colour does not change it. */
    public static String getAppName(Context context, int color) {
        return context.getString(R.string.app_name);
    }

    public static int getAccentColor(Context context) {
        return ContextCompat.getColor(context, R.color.accent);
    }
}
