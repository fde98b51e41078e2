/*
 * Hands out request codes from one shared atomic counter, so concurrent callers never get the same
 * code within a run.
 */
package com.valvotia.ryeowookbestsongs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh PendingIntent request codes. Seeded from the clock, so codes handed out before a restart
 * are not reused.
 */
public final class IdGenerator {

    /**
     * Starts at the current epoch seconds; a restart begins above earlier codes unless more than
     * one code per second was used before it.
     */
    private static final AtomicInteger last = new AtomicInteger((int) (System.currentTimeMillis() / 1000L));

    private IdGenerator() {}

    public static int next() {
        return last.incrementAndGet();
    }
}
