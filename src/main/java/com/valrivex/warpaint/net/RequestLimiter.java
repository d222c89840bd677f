package com.valrivex.warpaint.net;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Per-player budgets for the two requests a client may make of the server: terrain and overviews.
 */
public final class RequestLimiter {

    /** One kind of request, and how fast one player may make it. */
    public enum Kind {

        /**
         * Refill rate per second, then bucket size. For example, TERRAIN allows 12 requests at
         * once, then 6 per second.
         */
        TERRAIN(6, 12),
        OVERVIEW(4, 8);

        final double perSecond;
        final double burst;

        Kind(double perSecond, double burst) {
            this.perSecond = perSecond;
            this.burst = burst;
        }
    }

    /** Per player, per kind: [tokens, last-refill-nanos]. */
    private static final Map<UUID, double[]> BUCKETS = new HashMap<>();

    private RequestLimiter() {
    }

    /** Spend a token for this request, refilling first; {@code false} means it is throttled. */
    public static boolean allow(UUID player, Kind kind) {
        long now = System.nanoTime();
        // Each kind uses two slots at ordinal × 2: the token count, then the last refill time in
        // nanoseconds.
        double[] b = BUCKETS.computeIfAbsent(player, k -> new double[Kind.values().length * 2]);
        int i = kind.ordinal() * 2;
        // A zero time marks a bucket that has never been used, and it starts full.
        if (b[i + 1] == 0L) {
            b[i] = kind.burst;
        } else {
            // For example, 0.5 s idle restores 3 TERRAIN tokens, capped at 12.
            double elapsed = (now - (long) b[i + 1]) / 1_000_000_000d;
            b[i] = Math.min(kind.burst, b[i] + elapsed * kind.perSecond);
        }
        b[i + 1] = now;
        // A refused call still moves the refill time on. The elapsed time has already been
        // credited, so nothing is lost.
        if (b[i] < 1d) return false;
        b[i] -= 1d;
        return true;
    }

    /** Drop a player's budgets. */
    public static void forget(UUID player) {
        BUCKETS.remove(player);
    }
}
