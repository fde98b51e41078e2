/*
 * Reads single theme attributes through obtainStyledAttributes on the given context. getColor
 * backs all the color getters, and obtainTheme returns a context whose theme those getters can
 * read.
 */
package com.valvotia.ryeowookbestsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Colors and resources read from themes.
 */
public final class ThemeAttrs {

    private ThemeAttrs() {}

    /**
     * The color a theme attribute gives, 0 when it is not set.
     */
    public static int getAttrColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /**
     * The resource a theme attribute points to (for example a style), 0 when it is not set.
     */
    public static int getResourceId(Context context, int attr) {
        // The attribute array has one element, so the value sits at index 0.
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int id = values.getResourceId(0, 0);
        // Recycled once the value is copied out; the TypedArray must not be used after this.
        values.recycle();
        return id;
    }

    /**
     * The context with a style applied on top of its theme.
     */
    public static Context obtainTheme(Context context, int styleId) {
        return new ContextThemeWrapper(context, styleId);
    }

    /**
     * The theme's foreground: its primary text color.
     */
    public static int getPrimaryColor(Context theme) {
        // Falls back to a fixed color when the theme sets no primary text color.
        return getColor(theme, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    /**
     * The theme's secondary text color, or primary when it has none.
     */
    public static int getSecondaryColor(Context theme, int primary) {
        return getColor(theme, android.R.attr.textColorSecondary, primary);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        // A color state list resolves to its default color.
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
