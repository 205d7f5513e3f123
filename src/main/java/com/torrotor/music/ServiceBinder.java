/*
 * A Binder that holds its service only through a WeakReference, so clients must check
 * serviceRef.get() for null.
 */
package com.torrotor.music;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's services. It holds the service weakly, so a client that keeps
 * the binder does not keep a destroyed service alive; serviceRef.get() may then return null.
 */
public class ServiceBinder<S> extends Binder {

    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
