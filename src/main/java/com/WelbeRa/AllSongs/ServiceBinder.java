/*
 * Holds the service only weakly, so serviceRef.get() can return null once the service has been
 * garbage collected.
 */
package com.WelbeRa.AllSongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's bound services; clients take the service from serviceRef.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
