/*
 * Fixed one-entry name table: every index gives the app_name string, and the default index is
 * always 0.
 */
package com.valvotia.ryeowookbestsongs;

import android.content.Context;

/**
 * Names the app goes by in share texts. There is one: index 0, the app's name.
 */
public final class DisplayNames {

    private DisplayNames() {}

    public static int getDefaultIndex(Context context) {
        return 0;
    }

    /**
     * The index is ignored.
     */
    public static String getName(Context context, int index) {
        return context.getString(R.string.app_name);
    }
}
