/*
 * Wraps a service instance, so a bound client in the same process can cast the binder and call
 * getService to reach the service directly.
 */
package com.mivorio.sinden.megan.pekok;

import android.os.Binder;

/**
 * Returned by onBind; a client in the same process gets the service from it.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}
