/*
 * Generic Binder that holds one service instance; only classes in this package can build one, and
 * getService always returns that same instance.
 */
package com.dravelia.lagu.nissasabyan;

import android.os.Binder;

/**
 * The binder that a service returns from onBind: it hands the bound client
 * the service.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    ServiceBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
