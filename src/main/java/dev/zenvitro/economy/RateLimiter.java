/*
 * Limits how often each player may use each named bucket. Every pair keeps a queue of its counted
 * use times; tryAcquire drops times at least a minute old, then admits and records the call only
 * while fewer than the allowed number remain. All state sits in one map guarded by the
 * synchronized method.
 */
package dev.zenvitro.economy;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongSupplier;

/**
 * Counts uses per player and bucket over a sliding one-minute window. The clock can be passed in
 * so that tests control time.
 */
public final class RateLimiter {

    private static final long WINDOW = 60_000L;

    private record Key(UUID player, String bucket) {}

    private final Map<Key, Deque<Long>> uses = new HashMap<>();
    private final LongSupplier clock;

    public RateLimiter() {
        this(System::currentTimeMillis);
    }

    public RateLimiter(LongSupplier clock) {
        this.clock = clock;
    }

    /** True (and counted) while fewer than perMinute uses fall in the last minute; 0 or less is unlimited. */
    public synchronized boolean tryAcquire(UUID player, String bucket, int perMinute) {
        if (perMinute <= 0) {
            return true;
        }
        long now = clock.getAsLong();
        Deque<Long> times = uses.computeIfAbsent(new Key(player, bucket), key -> new ArrayDeque<>());
        // Uses exactly one window old expire: at now 70000, a use at 10000 is dropped.
        while (!times.isEmpty() && times.peekFirst() <= now - WINDOW) {
            times.pollFirst();
        }
        if (times.size() >= perMinute) {
            return false;
        }
        times.addLast(now);
        return true;
    }
}
