package com.Priroro.NabilAlAwadi;

import android.os.Binder;

/**
 * Binder handed to the activities that bind a service in this process; it gives them the service itself.
 */
public class ServiceBinder<T> extends Binder
{

    /**
     * Handed over directly, so only a client in the same process can use it.
     */
    private final T service;

    public ServiceBinder(T service)
    {
        this.service = service;
    }

    /**
     * @return the service that made this binder
     */
    public T getService()
    {
        return service;
    }

}
