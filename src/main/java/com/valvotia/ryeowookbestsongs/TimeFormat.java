/*
 * Locale.US keeps the digits ASCII whatever the device language.
 */
package com.valvotia.ryeowookbestsongs;

import java.util.Locale;

public final class TimeFormat {

    private TimeFormat() {}

    /**
     * Milliseconds as m:ss, for example 75000 gives "1:15".
     */
    public static String format(int millis) {
        // Truncates, so 59999 gives 0:59; minutes are not capped, so an hour shows as 60:00.
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
