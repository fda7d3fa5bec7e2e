/*
 * Records, per player and action, the clock time of the last use. remaining() turns that time into
 * milliseconds still to wait, and used() stores a new use time. prune() drops entries whose
 * longest wait has passed. The clock can be injected, which allows a fixed time source in place of
 * system time.
 */
package dev.zenvitro.economy;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

public final class Cooldowns {

    private record Key(UUID player, String action) {}

    private final Map<Key, Long> lastUse = new ConcurrentHashMap<>();
    private final LongSupplier clock;

    public Cooldowns() {
        this(System::currentTimeMillis);
    }

    public Cooldowns(LongSupplier clock) {
        this.clock = clock;
    }

    public long remaining(UUID player, String action, long waitMillis) {
        if (waitMillis <= 0) {
            return 0;
        }
        Long last = lastUse.get(new Key(player, action));
        if (last == null) {
            return 0;
        }
        // Example: a use at 1000 with a 5000 ms wait gives 2000 at time 4000, and is clamped to 0
        // from 6000 onward.
        return Math.max(0, last + waitMillis - clock.getAsLong());
    }

    public void used(UUID player, String action) {
        lastUse.put(new Key(player, action), clock.getAsLong());
    }

    public void prune(long longestWaitMillis) {
        long now = clock.getAsLong();
        lastUse.values().removeIf(last -> last + longestWaitMillis <= now);
    }
}
