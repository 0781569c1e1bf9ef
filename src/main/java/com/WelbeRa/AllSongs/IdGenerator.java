/*
 * Counts up from 1 in one process-wide atomic counter, so concurrent callers get distinct codes
 * until the int wraps.
 */
package com.WelbeRa.AllSongs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, a new one each call, so equal PendingIntents don't replace each other.
 */
public final class IdGenerator {

    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private IdGenerator() {
    }

    static int next() {
        return NEXT.getAndIncrement();
    }
}
