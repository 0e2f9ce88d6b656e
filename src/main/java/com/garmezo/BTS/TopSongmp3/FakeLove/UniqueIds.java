package com.garmezo.BTS.TopSongmp3.FakeLove;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a code no earlier call gave in this process.
 */
final class UniqueIds {
    private static final AtomicInteger last = new AtomicInteger();

    private UniqueIds() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
