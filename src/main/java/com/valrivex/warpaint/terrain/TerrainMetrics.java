package com.valrivex.warpaint.terrain;

/**
 * What terrain sampling cost: chunks sampled, the time per chunk and per busy tick, and the worst tick.
 */
public final class TerrainMetrics {

    /** Chunks sampled since the last {@link #reset()}. */
    private static long chunks;

    /** Nanoseconds spent sampling them, summed. */
    private static long sampleNanos;

    /** Ticks that sampled anything at all. */
    private static long ticksWithWork;

    /** The slowest single tick, nanoseconds. */
    private static long worstTickNanos;

    private TerrainMetrics() {
    }

    /**
     * Record that one tick sampled {@code chunksDone} chunks in {@code nanos}.
     *
     * <p>Ticks that sampled nothing are not counted.
     */
    public static void record(int chunksDone, long nanos) {
        // Idle ticks are left out so they do not dilute msPerBusyTick or the busy tick count.
        if (chunksDone == 0) return;
        chunks += chunksDone;
        sampleNanos += nanos;
        ticksWithWork++;
        if (nanos > worstTickNanos) worstTickNanos = nanos;
    }

    /** Throw away what has been measured. */
    public static void reset() {
        chunks = 0;
        sampleNanos = 0;
        ticksWithWork = 0;
        worstTickNanos = 0;
    }

    /** Chunks sampled since the last reset. */
    public static long chunks() {
        return chunks;
    }

    /** Average microseconds to sample one chunk. */
    public static double microsPerChunk() {
        // For example, 4 chunks in 2,000,000 ns is 2000 µs / 4 = 500 µs per chunk.
        return chunks == 0
                ? 0.0
                : (sampleNanos / 1_000.0) / chunks;
    }

    /** Milliseconds a tick spends sampling, averaged over the ticks that sampled anything. */
    public static double msPerBusyTick() {
        // The average is over busy ticks only. The same 2,000,000 ns over one busy tick gives 2.0
        // ms.
        return ticksWithWork == 0
                ? 0.0
                : (sampleNanos / 1_000_000.0) / ticksWithWork;
    }

    /** The slowest tick, in milliseconds. */
    public static double worstTickMs() {
        // Stays 0 until a tick records work, and again after reset.
        return worstTickNanos / 1_000_000.0;
    }

    /** Ticks that sampled anything, for weighing the average. */
    public static long busyTicks() {
        return ticksWithWork;
    }
}
