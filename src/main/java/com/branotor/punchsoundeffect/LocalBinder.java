package com.branotor.punchsoundeffect;

import android.os.Binder;

/**
 * Hands a bound client of the same process the service itself.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
