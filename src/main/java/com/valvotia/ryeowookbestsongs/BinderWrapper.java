/*
 * Lets a bound service hand itself to local clients, which read serviceRef and must check get()
 * for null before each use.
 */
package com.valvotia.ryeowookbestsongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients of a service. The reference is weak, so get() gives null once
 * the service is gone.
 */
public class BinderWrapper<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public BinderWrapper(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
