package com.garmetro.orgenlampung;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that are unique in the process, so PendingIntents never replace one another.
 */
public final class UniqueIds {
    /**
     * The first id handed out is 1001. The atomic increment means two threads never get the same
     * id.
     */
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private UniqueIds() {
    }

    public static int nextId() {
        // After about two billion calls the counter wraps to negative values.
        return lastId.incrementAndGet();
    }
}
