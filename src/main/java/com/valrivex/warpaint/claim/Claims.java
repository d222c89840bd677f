/*
 * Builds, per dimension, a map from claim layer to chunk key and Claim by asking the faction and
 * colony readers for their claims, and gives a reader that is not available an empty map instead.
 * The result is stored in the shared static CACHE under the dimension's id string and is reused
 * for five seconds. invalidate() drops one dimension's entry so that the next call rebuilds it.
 */
package com.valrivex.warpaint.claim;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;

/**
 * All claim layers of a dimension, kept separate per layer and cached briefly per dimension.
 */
public final class Claims {

    /**
     * The reuse window in milliseconds. Within this long after `at`, of() returns the stored map
     * without calling either reader.
     */
    private static final long CACHE_MS = 5 * 1000;

    private record Cached(long at, Map<Claim.Layer, Map<Long, Claim>> layers) {}

    private static final Map<String, Cached> CACHE = new ConcurrentHashMap<>();

    private Claims() {}

    /**
     * Factions and colonies, each as its own layer. Results are reused for a few seconds.
     */
    public static Map<Claim.Layer, Map<Long, Claim>> of(ServerLevel level) {
        // The cache key is the dimension's resource location text, so each dimension keeps its own
        // entry.
        String dim = level.dimension().location().toString();
        Cached c = CACHE.get(dim);
        long now = System.currentTimeMillis();
        // Example: an entry built at 10_000 ms is reused at 14_999, because 4_999 is less than
        // 5_000. At 15_000 the maps are rebuilt.
        if (c != null && now - c.at() < CACHE_MS) {
            return c.layers();
        }
        Map<Claim.Layer, Map<Long, Claim>> layers = new EnumMap<>(Claim.Layer.class);
        layers.put(Claim.Layer.FACTION,
                EasyFactionsClaims.INSTANCE.available() ? EasyFactionsClaims.INSTANCE.claims(level) : new HashMap<>());
        layers.put(Claim.Layer.COLONY,
                MineColoniesClaims.INSTANCE.available() ? MineColoniesClaims.INSTANCE.claims(level) : new HashMap<>());
        // Only the outer layer map is wrapped. The per-layer maps inside it are still the HashMaps
        // the readers returned.
        Map<Claim.Layer, Map<Long, Claim>> frozen = Collections.unmodifiableMap(layers);
        CACHE.put(dim, new Cached(now, frozen));
        return frozen;
    }

    /** The chunks of one layer only. */
    public static Map<Long, Claim> layer(ServerLevel level, Claim.Layer layer) {
        return of(level).getOrDefault(layer, Map.of());
    }

    /**
     * Makes the next of() for this dimension rebuild, however young the cached entry is.
     */
    public static void invalidate(ServerLevel level) {
        CACHE.remove(level.dimension().location().toString());
    }

    public static String status() {
        return "factions: " + EasyFactionsClaims.INSTANCE.status()
                + " | colonies: " + MineColoniesClaims.INSTANCE.status();
    }
}
