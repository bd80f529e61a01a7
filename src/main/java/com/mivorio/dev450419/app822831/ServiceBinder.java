package com.mivorio.dev450419.app822831;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of the app's local services: bound clients take the service from
 * {@link #serviceReference}.
 */
public class ServiceBinder<T extends Service> extends Binder
{
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service)
    {
        // Weak, so a binder a client still holds does not keep a destroyed service alive; get()
        // may return null.
        serviceReference = new WeakReference<>(service);
    }
}
