package com.quaririo.kicauburungmasteran;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that the app's services hand to a bound screen; it gives the service itself.
 */
public class ServiceBinder<T extends Service> extends Binder {

    /**
     * Held weakly so a client keeping the binder does not keep the service alive. get() may return
     * null.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
