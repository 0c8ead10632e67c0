/*
 * Holds the service only weakly, so a binder kept by a client does not keep the service alive, and
 * get() may return null.
 */
package com.ixlerel.dev10047.app607832;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns; clients read the service back from serviceRef.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
