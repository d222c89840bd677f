package com.valrivex.warpaint.terrain;

import com.valrivex.warpaint.bridge.WebsiteBridge;
import com.valrivex.warpaint.history.MonthlyHistory;
import com.valrivex.warpaint.net.WarpaintNet;

import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Server-thread sync that pushes terrain tiles to the bridge as small RGB
 * frames, queued per dimension and drained in budgeted batches every 20
 * ticks — event handlers stay non-blocking, live harvests interleave with
 * replays.
 */
@EventBusSubscriber(modid = "warpaint")
public final class TerrainSync {
    /**
     * The most tiles that can go in one bridge frame per dimension per pass.
     */
    private static final int BATCH = 32;
    private static final int EVERY_TICKS = 20;
    /**
     * Queues are keyed by dimension id. The deques are not synchronised themselves.
     */
    private static final Map<String, ArrayDeque<Long>> QUEUES = new ConcurrentHashMap<>();
    // Replays: a resync queues region keys; the drain expands them into
    // chunk keys in budgeted batches.
    private static final Map<String, ArrayDeque<Long>> REPLAY = new ConcurrentHashMap<>();
    // Chunk keys whose status changed; they only drain while players are
    // in the dimension to receive them.
    private static final Map<String, ArrayDeque<Long>> DIRTY = new ConcurrentHashMap<>();
    /**
     * Counts every server tick, but onTick only works on multiples of EVERY_TICKS.
     */
    private static int tick;
    /**
     * A multiple of EVERY_TICKS, so claims checks always land on a working pass.
     */
    private static final int CLAIMS_EVERY_TICKS = 200; // 10 s
    private static final Map<String, String> LAST_CLAIMS = new ConcurrentHashMap<>();

    private TerrainSync() {}

    /** Queue a harvested chunk for delivery to the bridge. */
    public static void queue(ServerLevel level, ChunkPos pos) {
        // Chunks harvested while the bridge is down are not queued.
        if (WebsiteBridge.state() != WebsiteBridge.State.CONNECTED) {
            return;
        }
        QUEUES.computeIfAbsent(level.dimension().location().toString(), d -> new ArrayDeque<>())
                .add(pos.toLong());
    }

    /**
     * Tell connected clients that this chunk's status may have changed.
     * Dropped when the dimension has no players.
     */
    public static void announceChanged(ServerLevel level, ChunkPos pos) {
        DIRTY.computeIfAbsent(level.dimension().location().toString(), d -> new ArrayDeque<>())
                .add(pos.toLong());
    }

    /**
     * Forget the last-pushed claims snapshot so the next sync pass resends
     * the full set.
     */
    public static void forgetClaims() {
        LAST_CLAIMS.clear();
    }

    /**
     * Queue an entire dimension's stored terrain for (re)delivery — the
     * resync hook. Region keys queue; the drain expands them to chunk
     * keys lazily. Returns the region count queued.
     */
    public static int replayLevel(ServerLevel level) {
        List<Long> regions = TerrainStore.get(level).regionKeys();
        // Replaces any replay already pending for this dimension, so it starts again from the
        // first region.
        REPLAY.put(level.dimension().location().toString(), new ArrayDeque<>(regions));
        return regions.size();
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post event) {
        if (++tick % EVERY_TICKS != 0) return;
        MinecraftServer server = event.getServer();
        // Disconnected bridge: nothing is delivered and pending work is dropped.
        boolean site = WebsiteBridge.state() == WebsiteBridge.State.CONNECTED;
        boolean claimsDue = site && tick % CLAIMS_EVERY_TICKS == 0;
        for (ServerLevel level : server.getAllLevels()) {
            String dim = level.dimension().location().toString();
            if (claimsDue) {
                String now = MonthlyHistory.claimsAsJson(level);
                // Claims go out only when the JSON differs from the last copy sent. forgetClaims()
                // makes the next check always send.
                if (!now.equals(LAST_CLAIMS.get(dim))) {
                    LAST_CLAIMS.put(dim, now);
                    WebsiteBridge.sendClaims(dim, now);
                }
            }
            // Status patches: coalesce up to 1024 dirty chunk keys into one
            // packet per pass, sent to the players in this dimension.
            ArrayDeque<Long> dirty = DIRTY.get(dim);
            // With nobody in the dimension, pending patches are discarded, so they never pile up.
            if (dirty != null && level.players().isEmpty()) {
                dirty.clear();
            }
            if (dirty != null && !dirty.isEmpty() && !level.players().isEmpty()) {
                // Keys beyond 1024 wait for the next pass, 20 ticks later.
                int n = Math.min(dirty.size(), 1024);
                long[] keys = new long[n];
                for (int i = 0; i < n; i++) keys[i] = dirty.poll();
                WarpaintNet.TerrainDirty p = new WarpaintNet.TerrainDirty(keys);
                for (ServerPlayer pl : level.players()) {
                    pl.connection.send(p);
                }
            }
            ArrayDeque<Long> q = QUEUES.get(dim);
            ArrayDeque<Long> replay = REPLAY.get(dim);
            // Status patches above still go to players while the bridge is down. Only the bridge
            // work is dropped here.
            if (!site) {
                if (q != null) q.clear();
                REPLAY.remove(dim);
                continue;
            }
            TerrainStore store = TerrainStore.get(level);

            // Expand queued regions into chunk keys once the queue runs
            // low (one region per pass: 1024 keys max).
            if ((q == null || q.size() < BATCH) && replay != null && !replay.isEmpty()) {
                long r = replay.poll();
                q = QUEUES.computeIfAbsent(dim, d -> new ArrayDeque<>());
                for (long key : store.keysIn(TerrainIndex.rx(r), TerrainIndex.rz(r))) {
                    q.add(key);
                }
            }

            if (q == null || q.isEmpty()) {
                continue;
            }
            // RGB frames: 16x16x3 is 768 bytes per chunk.
            List<Map.Entry<Long, byte[]>> batch = new ArrayList<>(BATCH);
            while (batch.size() < BATCH && !q.isEmpty()) {
                long key = q.poll();
                ChunkTile tile = store.get(key);
                // Missing or empty tiles do not fill a slot, so one pass may poll many more keys
                // than BATCH.
                if (tile == null || tile.isEmpty()) continue;
                batch.add(new AbstractMap.SimpleEntry<>(key, TerrainShading.shadeToRgb(tile)));
            }
            // The batch can be empty when every polled key was skipped.
            WebsiteBridge.sendTerrain(dim, batch);
        }
    }
}
