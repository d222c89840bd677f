package com.valrivex.warpaint.client;

import com.valrivex.warpaint.claim.Claim;
import com.valrivex.warpaint.claim.ClaimHolder;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;

/**
 * An owner/seat index over the claim rows the server has streamed to this client.
 *
 * <p>The HUD asks "whose land is this?" against this copy instead of the server.</p>
 */
public final class ClientClaims {

    /**
     * Keyed by layer, then by the packed chunk key that ChunkPos.getX and getZ read back. A holder
     * with no layer never lands in either map.
     */
    private static final Map<Claim.Layer, Map<Long, ClaimHolder>> OWNER = new EnumMap<>(Claim.Layer.class);
    private static final Map<Claim.Layer, Map<Long, ClaimHolder>> SEATS = new EnumMap<>(Claim.Layer.class);

    /**
     * Wall-clock time of the last accept. It is 0 after clear(), so stale() reports true until the
     * next push.
     */
    private static long updatedAt;

    private ClientClaims() {}

    /** One holder's claimed extent: its name, colour, centre in blocks and width in chunks. */
    public record Extent(String name, int colour, double centreX, double centreZ, int widthChunks) {}

    /**
     * Only holders that claim at least one chunk get an extent here.
     */
    private static final Map<Claim.Layer, List<Extent>> EXTENTS = new EnumMap<>(Claim.Layer.class);

    /** Replace the whole index with a fresh push. */
    public static synchronized void accept(List<ClaimHolder> holders) {
        OWNER.clear();
        SEATS.clear();
        EXTENTS.clear();

        for (ClaimHolder h : holders) {
            Claim.Layer layer = h.layerOrNull();
            // A holder without a layer is dropped entirely: it gets no owner, seat or extent.
            if (layer == null) continue;

            // The centre is the plain average of the centres of the chunks the holder claims;
            // the width is the span of those chunks along X.
            if (h.chunks().length > 0) {
                // Example: chunks at X 0 and 2 give block centres 8 and 40, so centreX is 24 and
                // the width is 3. The gap at X 1 still counts toward the width.
                double sx = 0, sz = 0;
                int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
                for (long key : h.chunks()) {
                    int cx = ChunkPos.getX(key), cz = ChunkPos.getZ(key);
                    sx += cx * 16 + 8;
                    sz += cz * 16 + 8;
                    minX = Math.min(minX, cx);
                    maxX = Math.max(maxX, cx);
                }
                int n = h.chunks().length;
                EXTENTS.computeIfAbsent(layer, l -> new ArrayList<>())
                        .add(new Extent(h.name(), h.colour(), sx / n, sz / n, maxX - minX + 1));
            }

            var owners = OWNER.computeIfAbsent(layer, l -> new HashMap<>());
            // Where two holders list the same chunk, the later one in the list wins.
            for (long key : h.chunks()) owners.put(key, h);
            var seats = SEATS.computeIfAbsent(layer, l -> new HashMap<>());
            // Seats go in their own map, so a seat chunk need not be among the holder's owned
            // chunks.
            for (long key : h.seats()) seats.put(key, h);
        }
        updatedAt = System.currentTimeMillis();
    }

    /** The holder that owns this chunk on this layer, or null. */
    @Nullable
    public static ClaimHolder ownerOf(Claim.Layer layer, long chunkKey) {
        Map<Long, ClaimHolder> m = OWNER.get(layer);
        return m == null ? null : m.get(chunkKey);
    }

    /** The holder whose seat is in this chunk on this layer, or null. */
    @Nullable
    public static ClaimHolder seatAt(Claim.Layer layer, long chunkKey) {
        Map<Long, ClaimHolder> m = SEATS.get(layer);
        return m == null ? null : m.get(chunkKey);
    }

    /** The seats of this layer as {chunkKey, holder} pairs. */
    public static List<Map.Entry<Long, ClaimHolder>> seats(Claim.Layer layer) {
        Map<Long, ClaimHolder> m = SEATS.get(layer);
        return m == null ? List.of() : new ArrayList<>(m.entrySet());
    }

    /** The extents of this layer. */
    public static synchronized List<Extent> extents(Claim.Layer layer) {
        List<Extent> e = EXTENTS.get(layer);
        return e == null ? List.of() : new ArrayList<>(e);
    }

    /** How many claimed chunks this layer has on the client. */
    public static int count(Claim.Layer layer) {
        Map<Long, ClaimHolder> m = OWNER.get(layer);
        return m == null ? 0 : m.size();
    }

    /** True if nothing has arrived in the last twenty seconds. */
    public static boolean stale() {
        return System.currentTimeMillis() - updatedAt > 20_000;
    }

    public static void clear() {
        OWNER.clear();
        SEATS.clear();
        EXTENTS.clear();
        updatedAt = 0;
    }
}
