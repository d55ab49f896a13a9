package com.garmetro.orgenlampung;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's own services to clients in the same process; the client reads the
 * service from serviceRef.
 */
public class LocalBinder<T> extends Binder {
    /**
     * Weak, so the binder does not keep the service alive; get() returns null once it has been
     * collected.
     */
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
