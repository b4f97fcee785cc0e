package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients of a service: it holds a weak reference to the service, so a
 * client that outlives the service does not keep it alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
