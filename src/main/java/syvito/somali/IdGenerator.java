/*
 * Counts up from 1 for the life of the process; the ids start over when the process restarts.
 */
package syvito.somali;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh request codes, so that each PendingIntent stays distinct.
 */
final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    static int nextId() {
        return lastId.incrementAndGet();
    }
}
