/*
 * Resolves theme attributes to resource ids or colours. The colour readers take a Theme, so
 * obtainStyle can first layer a style over the context's theme and the colours are then read from
 * that copy.
 */
package com.WelbeRa.AllSongs;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from theme attributes.
 */
public final class ThemeAttrs {

    private ThemeAttrs() {
    }

    /**
     * The resource a theme attribute points to, 0 when the theme lacks it.
     */
    static int getResourceId(Context context, int attr) {
        final TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context's theme with the style applied over it.
     */
    static Resources.Theme obtainStyle(Context context, int styleRes) {
        // A new theme is filled from the context's theme and then styled, so the context's own
        // theme is not changed.
        final Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(styleRes, true);
        return theme;
    }

    static int getTextColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, 0);
    }

    static int getInactiveColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    static int getColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        final TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
        final int color = a.getColor(0, fallback);
        // The TypedArray is recycled after its single read. The fallback is returned when the
        // theme does not define the attribute.
        a.recycle();
        return color;
    }
}
