/*
 * Static helpers that answer connectivity questions from the ConnectivityManager's active network,
 * looked up again on every call through the context stored by init. Nothing is cached, so each
 * answer reflects the state at the moment of the call.
 */
package com.valvotia.ryeowookbestsongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Network state from the platform ConnectivityManager. init must be called first (with the
 * application Context); until then every answer is false.
 */
public final class NetworkChecker {

    /**
     * Volatile so a context stored by init on one thread is seen by callers on other threads.
     */
    static volatile Context context;

    private NetworkChecker() {
    }

    public static void init(Context applicationContext) {
        context = applicationContext;
    }

    private static ConnectivityManager manager() {
        Context c = context;
        return c == null ? null : (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = manager();
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** A network is connected. */
    public static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /** The connected network is Wi-Fi. */
    public static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Connected, and background use of a metered (mobile) network is not restricted by Data Saver. */
    public static boolean isMobileAllowed() {
        ConnectivityManager cm = manager();
        if (cm == null || !isAvailable()) return false;
        // Before API 24 there is no Data Saver, so any connection is allowed; from then on an
        // unmetered network is allowed, and so is a metered one whose background restriction is
        // disabled or whitelisted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !cm.isActiveNetworkMetered()
                || cm.getRestrictBackgroundStatus() != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }
}
