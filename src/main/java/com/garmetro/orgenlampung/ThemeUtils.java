package com.garmetro.orgenlampung;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resource ids from the current theme.
 */
public final class ThemeUtils {
    /**
     * Not instantiable; every member is static.
     */
    private ThemeUtils() {
    }

    // 0 when the theme does not set the attribute.
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so the id and data are those of the final resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context createThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    // The theme's primary text colour, the "active" tint of the player controls.
    public static int getPrimaryColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, Color.WHITE);
    }

    // The theme's secondary text colour, the "inactive" tint; the active colour at half opacity
    // when the theme has none.
    public static int getSecondaryColor(Context themed, int activeColor) {
        // The fallback halves only the alpha. For example, 0xFFFFFFFF gives alpha 255 / 2 = 127,
        // so the result is 0x7FFFFFFF.
        return getColor(themed, android.R.attr.textColorSecondary, (activeColor & 0x00FFFFFF) | ((Color.alpha(activeColor) / 2) << 24));
    }

    private static int getColor(Context themed, int attr, int defaultColor) {
        TypedArray values = themed.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, defaultColor);
        // The colour is read before recycle(), because the array must not be used after it goes
        // back to the pool.
        values.recycle();
        return color;
    }

    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.data;
        }
        // An unset attribute reads as transparent, so callers cannot tell it from a real
        // transparent colour.
        return Color.TRANSPARENT;
    }
}
