package com.quavero.ringtoneherovoiceml.savagee;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; get may return null once the service is gone.
 */
class ServiceBinder<T> extends Binder {

    /**
     * Weak, so a client holding the binder does not keep the service in memory.
     */
    final WeakReference<T> serviceRef;

    ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
