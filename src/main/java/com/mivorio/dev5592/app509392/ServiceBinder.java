/*
 * Wraps a service in a Binder. A client in the same process reads serviceReference.get() and has
 * to check the result for null before each use.
 */
package com.mivorio.dev5592.app509392;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Handed out by onBind so that a bound client can reach the service object itself. The reference
 * is weak, so a client that keeps the binder does not keep a destroyed service alive; get() then
 * returns null.
 */
public class ServiceBinder<S> extends Binder {

    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
