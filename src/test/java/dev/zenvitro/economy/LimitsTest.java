/*
 * Checks RateLimiter and Cooldowns against a clock the test sets by hand in now, counted in
 * milliseconds. The limiter counts uses per player and bucket within a sliding minute. Cooldowns
 * measures the time since a player last used a key and can drop stale entries with prune.
 */
package dev.zenvitro.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class LimitsTest {

    private final long[] now = {0};
    private final UUID alice = UUID.randomUUID();
    private final UUID bob = UUID.randomUUID();

    @Test
    void rateLimitSlidesOverOneMinutePerPlayerAndBucket() {
        RateLimiter limiter = new RateLimiter(() -> now[0]);
        // With a limit of 2, uses at 0 and 30_000 fill the minute and a third use is refused;
        // another player or another bucket is counted apart.
        assertTrue(limiter.tryAcquire(alice, "pay", 2));
        now[0] = 30_000;
        assertTrue(limiter.tryAcquire(alice, "pay", 2));
        assertFalse(limiter.tryAcquire(alice, "pay", 2));
        assertTrue(limiter.tryAcquire(bob, "pay", 2));
        assertTrue(limiter.tryAcquire(alice, "ah-buy", 2));
        // A limit of 0 always passes and is not counted; otherwise the call at 60_000 would find
        // the window already full.
        assertTrue(limiter.tryAcquire(alice, "pay", 0));
        now[0] = 59_999;
        // At 59_999 the use at 0 is still inside the minute. At 60_000 it drops out, leaving the
        // uses at 30_000 and 60_000, so the next call is refused. Refused calls are not counted
        // either.
        assertFalse(limiter.tryAcquire(alice, "pay", 2));
        now[0] = 60_000;
        assertTrue(limiter.tryAcquire(alice, "pay", 2));
        assertFalse(limiter.tryAcquire(alice, "pay", 2));
    }

    @Test
    void cooldownCountsDownFromTheLastUse() {
        Cooldowns cooldowns = new Cooldowns(() -> now[0]);
        assertEquals(0, cooldowns.remaining(alice, "pay", 500));
        now[0] = 1000;
        cooldowns.used(alice, "pay");
        now[0] = 1200;
        // Used at 1000 with a 500 cooldown, at 1200 there remain 1000 + 500 − 1200 = 300.
        assertEquals(300, cooldowns.remaining(alice, "pay", 500));
        assertEquals(0, cooldowns.remaining(alice, "pay", 0));
        assertEquals(0, cooldowns.remaining(bob, "pay", 500));
        assertEquals(0, cooldowns.remaining(alice, "credits-send", 500));
        // Only 200 has passed, so prune(500) keeps the entry. At 1500 it has run out and prune
        // drops it, which is why even a 5000 cooldown then reports 0.
        cooldowns.prune(500);
        assertEquals(300, cooldowns.remaining(alice, "pay", 500));
        now[0] = 1500;
        assertEquals(0, cooldowns.remaining(alice, "pay", 500));
        cooldowns.prune(500);
        assertEquals(0, cooldowns.remaining(alice, "pay", 5000));
    }
}
