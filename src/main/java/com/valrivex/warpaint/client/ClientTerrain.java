package com.valrivex.warpaint.client;

import com.valrivex.warpaint.terrain.ChunkTile;
import com.valrivex.warpaint.terrain.TerrainShading;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Colours for streamed world chunks, keyed by {@code ChunkTile.key}. A chunk the survey
 * changed since we got it is {@linkplain #forget forgotten} rather than dropped, so
 * the panel can still show it rather than going blank while the fresh tile comes.
 */
public final class ClientTerrain {
    private ClientTerrain() {}

    // Least recently used chunks are evicted past this count.
    static final int MAX_CHUNKS = 40_960;

    /**
     * Access-ordered (the true flag), so a get also counts as a use and eviction drops the least
     * recently read chunk. Because reads reorder the map too, every access, reads included, holds
     * the COLOURS lock.
     */
    private static final Map<Long, int[]> COLOURS =
            new LinkedHashMap<>(4096, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Long, int[]> eldest) {
            return size() > MAX_CHUNKS;
        }
    };

    /** When each chunk was last asked for, so a chunk the survey holds nothing for is
     *  not re-asked every sweep. */
    private static final Map<Long, Long> ASKED = new ConcurrentHashMap<>();
    private static final long ASKED_FOR_MS = 15_000;
    /** Consecutive asks for a chunk without an answer; drives the backoff. */
    private static final Map<Long, Integer> UNANSWERED = new ConcurrentHashMap<>();
    /** Upper bound of the backoff for chunks that are not near. A chunk that arrives
     *  clears its entries, so it can be asked for again right away. */
    private static final long MAX_BACKOFF_MS = 16 * ASKED_FOR_MS;

    /** Chunks the survey has changed since we last got them. */
    private static final Set<Long> OUTDATED = ConcurrentHashMap.newKeySet();

    public static void put(long key, ChunkTile tile) {
        int[] shaded = TerrainShading.shade(tile);
        // Stored before the bookkeeping below is cleared, so a caller that sees needs() go false
        // finds the colours already present.
        synchronized (COLOURS) { COLOURS.put(key, shaded); }
        ASKED.remove(key);
        UNANSWERED.remove(key);
        OUTDATED.remove(key);
        RegionTextures.invalidate(key);
    }

    /** The survey changed these chunks. The colours are kept for the panel until the
     *  replacement lands: seeing last visit for a second beats a hole in the continent. */
    public static void forget(long[] keys) {
        for (long key : keys) {
            ASKED.remove(key);
            UNANSWERED.remove(key);
            // Only a chunk we still hold is marked outdated. A chunk we don't hold already reads
            // as needed through has().
            if (has(key)) OUTDATED.add(key);
            // The overview has to be redrawn too.
            ClientOverview.stale(key);
        }
    }

    /** Want a fresh copy rather than one to display. */
    public static boolean needs(long key) {
        // True for a chunk never received and for one kept only for display after forget().
        return !has(key) || OUTDATED.contains(key);
    }

    /** Asked recently enough that asking again is just noise. */
    public static boolean asked(long key, boolean recent) {
        Long at = ASKED.get(key);
        if (at == null) return false;
        long window;
        if (recent) {
            window = ASKED_FOR_MS;
        } else {
            // A timestamp with no count is treated as one unanswered ask.
            int n = UNANSWERED.getOrDefault(key, 1);
            // The window doubles with each unanswered ask: n=1 gives 15s, n=2 30s, n=3 60s, n=4
            // 120s. From n=5 on, 15000 << 4 = 240000 reaches MAX_BACKOFF_MS and stays there.
            window = Math.min(MAX_BACKOFF_MS, ASKED_FOR_MS << Math.min(5, Math.max(0, n - 1)));
        }
        if (System.currentTimeMillis() - at > window) {
            // Expired entries are removed here, lazily, as they are looked up.
            ASKED.remove(key);
            return false;
        }
        return true;
    }

    public static void markAsked(long[] keys) {
        long now = System.currentTimeMillis();
        for (long k : keys) {
            ASKED.put(k, now);
            UNANSWERED.merge(k, 1, Integer::sum);
        }
        // Entries for chunks that never get answered are pruned here, or the maps only grow.
        if (ASKED.size() > 20_000) {
            // Anything older than the largest backoff has expired for every caller, so dropping it
            // changes no answer from asked().
            ASKED.entrySet().removeIf(e -> now - e.getValue() > MAX_BACKOFF_MS);
        }
        // Counts for keys no longer in ASKED go. Such a chunk is asked for again at once and
        // starts over at a count of 1.
        if (UNANSWERED.size() > 50_000) UNANSWERED.keySet().retainAll(ASKED.keySet());
    }

    public static boolean has(long key) {
        synchronized (COLOURS) { return COLOURS.containsKey(key); }
    }

    public static int[] colours(long key) {
        synchronized (COLOURS) { return COLOURS.get(key); }
    }

    public static int count() {
        synchronized (COLOURS) { return COLOURS.size(); }
    }

    public static void clear() {
        synchronized (COLOURS) { COLOURS.clear(); }
        ASKED.clear();
        UNANSWERED.clear();
        OUTDATED.clear();
        ClientOverview.clear();
    }
}
