/*
 * Limits each player to a fixed number of accepted attempts within a sliding time window, keeping
 * a queue of timestamps per player in a concurrent map. acquire expires old entries, then checks
 * and records the attempt; remove discards a player's history.
 */
package io.github.drarario.ledgerune.security;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class CommandRateLimiter {
    private final int operations;
    private final long windowNanos;
    private final ConcurrentHashMap<UUID, ArrayDeque<Long>> attempts = new ConcurrentHashMap<>();

    public CommandRateLimiter(int operations, Duration window) {
        if (operations < 1 || window.isNegative() || window.isZero()) {
            throw new IllegalArgumentException("Invalid command rate limit");
        }
        this.operations = operations;
        this.windowNanos = window.toNanos();
    }

    public boolean acquire(UUID playerId) {
        long now = System.nanoTime();
        // Locking the per-player queue serialises that player's checks while other players
        // proceed, since ArrayDeque is not thread-safe.
        ArrayDeque<Long> queue = attempts.computeIfAbsent(playerId, ignored -> new ArrayDeque<>());
        synchronized (queue) {
            // Drop attempts that fell out of the sliding window.
            while (!queue.isEmpty() && now - queue.peekFirst() >= windowNanos) {
                queue.removeFirst();
            }
            // Example with 3 operations per 10 s: attempts at 0, 2 and 4 s pass, and an attempt at
            // 5 s is refused and not recorded. At 10 s the 0 s entry expires, so that attempt
            // passes.
            if (queue.size() >= operations) {
                return false;
            }
            queue.addLast(now);
            return true;
        }
    }

    public void remove(UUID playerId) {
        attempts.remove(playerId);
    }
}
