package com.quaririo.kicauburungmasteran;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from the screens' themes. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource that a theme attribute names, or 0 when the theme has none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are not resolved, so value.data is a resource id only when the type is a
        // reference.
        return context.getTheme().resolveAttribute(attr, value, false)
                && value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    /** The colour that a theme attribute gives, or 0 when the theme has none. */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are followed to the final value. A missing attribute gives 0, which is also
        // transparent black.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /** The context with the given style laid over its theme. */
    public static Context createThemedContext(Context context, int styleResId) {
        return new ContextThemeWrapper(context, styleResId);
    }

    /** The themed context's primary text colour. */
    public static int getPrimaryTextColor(Context themed) {
        TypedArray colors = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        // White when the theme gives no primary text colour.
        int color = colors.getColor(0, Color.WHITE);
        // Recycled right after reading; the array must not be used afterwards.
        colors.recycle();
        return color;
    }

    /**
     * The colour of a control that is off: the themed context's secondary text colour, or the
     * active colour at half its opacity.
     */
    public static int getInactiveColor(Context themed, int activeColor) {
        TypedArray colors = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        // The fallback keeps the RGB and halves the alpha: 0xFF336699 gives 0x7F336699.
        int color = colors.getColor(0, (activeColor & 0x00FFFFFF) | (Color.alpha(activeColor) / 2 << 24));
        colors.recycle();
        return color;
    }
}
