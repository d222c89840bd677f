package com.valrivex.warpaint.client;

import com.valrivex.warpaint.net.WarpaintNet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Throttled asks to the server for chunk colours, so an area comes in as a
 * handful of batched packets rather than a stream of single-chunk ones.
 */
public final class TerrainRequests {

    private static final long EVERY_MS = 400;
    private static final int MAX_SCAN = 8192;
    /** Chunks within this many of the player count as near. */
    private static final int NEAR = 12;

    private static long lastSent;
    private static long lastClaims;

    /** The viewer's current dimension. */
    private static String dimension = "";

    private TerrainRequests() {}

    public static String dimension() {
        return dimension;
    }

    public static void setDimension(String dim) {
        // A null name is stored as empty. Both timers reset so the first requests in the new
        // dimension are not held back.
        dimension = dim == null ? "" : dim;
        lastClaims = 0;
        lastSent = 0;
    }

    /** Ask for claim territory, keeping it fresh without hammering the server. */
    public static void claimsIfStale() {
        if (!ClientClaims.stale()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Even while stale, claims are asked for at most once every 5 seconds.
        if (now - lastClaims < 5_000) {
            return;
        }
        lastClaims = now;
        PacketDistributor.sendToServer(new WarpaintNet.ClaimRequest(dimension));
    }

    /** Ask for chunk colours across a box of chunk coordinates, centre first. */
    public static boolean forBox(int cx0, int cz0, int cx1, int cz1, boolean force) {
        long now = System.currentTimeMillis();
        // force skips the 400 ms gap but not the 256 cap or the already-asked check.
        if (!force && now - lastSent < EVERY_MS) {
            return false;
        }
        // One request carries at most 256 chunks; every loop stops once this fills.
        long[] wanted = new long[WarpaintNet.TerrainRequest.MAX];
        int n = 0;
        int scanned = 0;
        int mx = Math.floorDiv(cx0 + cx1, 2);
        int mz = Math.floorDiv(cz0 + cz1, 2);

        LocalPlayer me = Minecraft.getInstance().player;
        // Player distance only counts while dimension is empty; otherwise every chunk is treated
        // as far.
        boolean own = me != null && dimension.isEmpty();
        int px = own ? me.chunkPosition().x : 0;
        int pz = own ? me.chunkPosition().z : 0;

        // floorDiv puts the centre on the low side, so the high edge is always at least as far
        // away: a box from 0 to 5 gives centre 2 and reach 3.
        int reach = Math.max(cx1 - mx, cz1 - mz);
        // Nearest chunks first, so nothing far crowds out the centre.
        for (int r = 0; r <= reach && n < wanted.length && scanned < MAX_SCAN; r++) {
            for (int cz = mz - r; cz <= mz + r && n < wanted.length; cz++) {
                for (int cx = mx - r; cx <= mx + r && n < wanted.length; cx++) {
                    // For r above 0 only cells on the ring's edge pass; the inside was covered by
                    // smaller rings. At r = 1 that is the 8 cells round the centre.
                    if (r > 0 && Math.abs(cx - mx) != r && Math.abs(cz - mz) != r) {
                        continue;
                    }
                    if (cx < cx0 || cx > cx1 || cz < cz0 || cz > cz1) {
                        continue;
                    }
                    scanned++;
                    long key = ChunkPos.asLong(cx, cz);
                    boolean near = own && Math.abs(cx - px) <= NEAR && Math.abs(cz - pz) <= NEAR;
                    if (ClientTerrain.needs(key) && !ClientTerrain.asked(key, near)) {
                        wanted[n++] = key;
                    }
                }
            }
        }
        if (n == 0) {
            return false;
        }
        // The clock only moves when something is sent, so an empty scan leaves the next call free
        // to try.
        lastSent = now;
        long[] trimmed = new long[n];
        System.arraycopy(wanted, 0, trimmed, 0, n);
        // Marked before sending, so later calls skip these chunks.
        ClientTerrain.markAsked(trimmed);
        PacketDistributor.sendToServer(new WarpaintNet.TerrainRequest(dimension, trimmed));
        return true;
    }
}
