package com.garmezo.BTS.TopSongmp3.FakeLove;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the screens by AudioService and AudioCacheService; it holds the service weakly.
 */
class AudioBinder<T> extends Binder {
    final WeakReference<T> service;

    AudioBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
