/*
 * A generic binder carrying a service reference, so a client in the same process can call the
 * service directly.
 */
package com.taldadex.haruskahakumati;

import android.os.Binder;

/**
 * The binder a local service returns from onBind. It hands the service itself to a bound client.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
