package com.quaririo.kicauburungmasteran;

import java.util.concurrent.atomic.AtomicInteger;

/** Ids that differ from each other, such as the request codes of the app's pending intents. */
public final class IdGenerator {

    private static final AtomicInteger last = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        // Starts at 1 and is thread-safe. It restarts in every process and wraps to negative after
        // Integer.MAX_VALUE.
        return last.incrementAndGet();
    }
}
