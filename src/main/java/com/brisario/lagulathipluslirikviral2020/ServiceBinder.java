/*
 * Generic Binder that carries one service object, so a client bound in the same process can call
 * it directly.
 */
package com.brisario.lagulathipluslirikviral2020;

import android.os.Binder;

/**
 * Hands a local service to the client that binds it.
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
