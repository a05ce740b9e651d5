package com.quaririo.kicauburungmasteran;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that differ from each other, for the app's pending intents. */
public final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
