/*
 * Hands out increasing ints from one shared atomic counter, starting at 1, so concurrent callers
 * never get the same value.
 */
package com.ixlerel.dev10047.app607832;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that differ from each other, so no PendingIntent replaces another. */
final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}
