package com.quavero.ringtoneherovoiceml.savagee;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for pending intents. Seeded from the clock, so codes stay unique
 * across process restarts.
 */
final class IdGenerator {

    /**
     * The cast keeps only the low 32 bits of the clock, so the seed may be negative.
     */
    private static final AtomicInteger NEXT = new AtomicInteger((int) System.currentTimeMillis());

    private IdGenerator() {
    }

    static int next() {
        return NEXT.incrementAndGet();
    }
}
