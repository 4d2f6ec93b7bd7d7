package com.prirovex.laguperpisahansekolah;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Distinct request codes for pending intents.
 */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    public static int next() {
        return lastId.incrementAndGet();
    }
}
