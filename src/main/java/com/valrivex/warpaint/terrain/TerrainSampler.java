package com.valrivex.warpaint.terrain;

import com.valrivex.warpaint.history.MonthlyHistory;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.FoliageColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Samples loaded chunks from the server level (reads live chunks, loads
 * nothing) on a small per-tick budget, and re-samples chunks whose terrain
 * changed since.
 */
@EventBusSubscriber(modid = "warpaint")
public final class TerrainSampler {

    /** Nanoseconds of sampling one tick may spend, shared by all dimensions. */
    private static final long BUDGET_NANOS = 2_000_000L;

    /** Hard count cap per dimension alongside the deadline. */
    private static final int MAX_PER_TICK = 64;

    /** A loaded chunk with unsaved changes is re-queued by the sweep at most
     *  once per this long. */
    private static final long RESURVEY_AFTER_MS = 60_000;

    /** Ticks between sweeps. */
    private static final int SWEEP_EVERY_TICKS = 40;
    /** Loaded chunks walked per sweep. */
    private static final int SWEEP_SLICE = 256;
    /**
     * Counts server ticks, so sweeps run on every 40th tick.
     */
    private static int sweepTick;

    private static final Map<ResourceKey<Level>, ArrayDeque<Long>> QUEUES = new ConcurrentHashMap<>();
    private static final Map<ResourceKey<Level>, Set<Long>> QUEUED = new ConcurrentHashMap<>();
    /** Chunks currently loaded per dimension, insertion-ordered — a ROTATING
     *  window (walked from the front, rotated to the back), so each sweep is
     *  bounded while still covering them all over a few passes. */
    private static final Map<ResourceKey<Level>, LinkedHashSet<Long>> LOADED = new ConcurrentHashMap<>();
    /**
     * Per chunk, the wall-clock millis of its last forced re-sample from the sweep; cleared on
     * unload.
     */
    private static final Map<ResourceKey<Level>, Map<Long, Long>> LAST_SURVEY = new ConcurrentHashMap<>();
    /** Chunks to re-sample even when the store already holds a current tile. */
    private static final Map<ResourceKey<Level>, Set<Long>> RESURVEY = new ConcurrentHashMap<>();
    /** Chunks that unloaded before their forced re-sample, held until the drain samples them. */
    private static final Map<ResourceKey<Level>, Map<Long, ChunkAccess>> UNLOADED = new ConcurrentHashMap<>();

    private TerrainSampler() {
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        ChunkPos pos = event.getChunk().getPos();
        long key = pos.toLong();
        ResourceKey<Level> dim = level.dimension();
        LOADED.computeIfAbsent(dim, d -> new LinkedHashSet<>()).add(key);
        Map<Long, ChunkAccess> held = UNLOADED.get(dim);
        if (held != null) held.remove(key);
        // QUEUED keeps a chunk in its dimension's queue at most once.
        if (QUEUED.computeIfAbsent(dim, d -> new HashSet<>()).add(key)) {
            QUEUES.computeIfAbsent(dim, d -> new ArrayDeque<>()).add(key);
        }
    }

    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        long key = event.getChunk().getPos().toLong();
        ResourceKey<Level> dim = level.dimension();
        // Always force a re-sample on unload, bypassing the sweep's rate limit;
        // the drain re-checks ready(pos) and defers chunks that are not ready.
        // The chunk is held for it, since the level no longer has it by then.
        UNLOADED.computeIfAbsent(dim, d -> new ConcurrentHashMap<>()).put(key, event.getChunk());
        queueResurvey(dim, key);
        LinkedHashSet<Long> loaded = LOADED.get(dim);
        if (loaded != null) loaded.remove(key);
        Map<Long, Long> seen = LAST_SURVEY.get(dim);
        if (seen != null) seen.remove(key);
    }

    private static void queueResurvey(ResourceKey<Level> dim, long key) {
        // A concurrent set, so adding here and removing in the drain never hit a plain HashSet
        // from two paths.
        RESURVEY.computeIfAbsent(dim, d -> ConcurrentHashMap.newKeySet()).add(key);
        if (QUEUED.computeIfAbsent(dim, d -> new HashSet<>()).add(key)) {
            QUEUES.computeIfAbsent(dim, d -> new ArrayDeque<>()).add(key);
        }
    }

    /** Walk a slice of the loaded chunks and force a re-sample of those with
     *  unsaved changes, at most once per {@link #RESURVEY_AFTER_MS} each. */
    private static void sweep(ServerLevel level) {
        ResourceKey<Level> dim = level.dimension();
        LinkedHashSet<Long> loaded = LOADED.get(dim);
        if (loaded == null || loaded.isEmpty()) return;
        Map<Long, Long> seen = LAST_SURVEY.computeIfAbsent(dim, d -> new HashMap<>());
        long now = System.currentTimeMillis();
        // Walk a slice from the front and move it to the back, so successive
        // passes cover every loaded chunk without scanning them all at once.
        int walked = 0;
        List<Long> rotate = new ArrayList<>(Math.min(SWEEP_SLICE, loaded.size()));
        for (long key : loaded) {
            if (walked >= SWEEP_SLICE) break;
            walked++;
            rotate.add(key);
            Long last = seen.get(key);
            // A chunk forced less than RESURVEY_AFTER_MS ago is skipped, but it still rotates.
            if (last != null && now - last < RESURVEY_AFTER_MS) continue;
            ChunkPos pos = new ChunkPos(key);
            ChunkAccess chunk = level.getChunkSource().getChunkNow(pos.x, pos.z);
            // getChunkNow returns only a chunk that is already loaded. Chunks with no unsaved
            // changes have nothing new to sample.
            if (chunk == null || !chunk.isUnsaved()) continue;
            seen.put(key, now);
            queueResurvey(dim, key);
        }
        // Remove, then re-add, moves the walked keys to the back in their order; the next sweep
        // starts with the first key not walked.
        loaded.removeAll(rotate);
        loaded.addAll(rotate);      // moved to the back: next pass continues after it
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        boolean sweeping = ++sweepTick % SWEEP_EVERY_TICKS == 0;
        // One deadline shared by all dimensions, not one per dimension.
        long deadline = System.nanoTime() + BUDGET_NANOS;
        // Drain each dimension's queue, bounded by the shared deadline and MAX_PER_TICK.
        for (ServerLevel level : server.getAllLevels()) {
            if (sweeping) sweep(level);
            ArrayDeque<Long> queue = QUEUES.get(level.dimension());
            if (queue == null || queue.isEmpty()) continue;
            Set<Long> queued = QUEUED.get(level.dimension());
            Set<Long> again = RESURVEY.get(level.dimension());
            Map<Long, ChunkAccess> held = UNLOADED.get(level.dimension());
            TerrainStore store = TerrainStore.get(level);
            long started = System.nanoTime();
            int done = 0;
            List<Long> waiting = new ArrayList<>();
            // Bounded by ONE pass over the queue: chunks that are not ready are
            // put back afterwards, so they cannot spin this pass until the budget runs out.
            int polls = queue.size();
            // polls caps the loop at the queue length as it was when the loop started, so deferred
            // chunks are not polled again in the same tick.
            while (done < MAX_PER_TICK && polls-- > 0 && !queue.isEmpty()
                    && System.nanoTime() < deadline) {
                long key = queue.poll();
                ChunkPos pos = new ChunkPos(key);
                if (!store.ready(pos)) { waiting.add(key); continue; }   // not ready: retry later
                // A not-ready chunk stays in QUEUED while it waits, so a Load or a re-sample
                // cannot add it to the queue a second time.
                if (queued != null) queued.remove(key);              // claimed: a Load can re-queue
                ChunkAccess gone = held == null ? null : held.remove(key);
                // The forced flag is used up here, so a forced chunk is re-sampled only once;
                // a chunk that is gone and not held keeps it until it loads again.
                boolean forced = again != null && again.remove(key);
                // Already holds a current tile: nothing to do unless forced.
                if (!forced && store.current(pos)) continue;
                ChunkAccess chunk = level.getChunkSource().getChunkNow(pos.x, pos.z);
                if (chunk == null) chunk = gone;
                // Skipped chunks here, and at the current-tile check above, do not count toward
                // MAX_PER_TICK.
                if (chunk == null) { if (forced) again.add(key); continue; }
                ChunkTile tile = sample(level, chunk, pos);
                // A changed tile is announced when it was a forced re-sample or
                // replaced a tile the store already had.
                boolean redo = !forced && store.has(pos);
                // An empty sample is never stored, and an unchanged one touches nothing
                // downstream.
                if (!tile.isEmpty() && store.putIfChanged(pos, tile)) {
                    TerrainOverview.update(level, pos, tile);
                    TerrainSync.queue(level, pos);
                    MonthlyHistory.recordChange(level, pos);      // month view: this chunk was touched
                    if (forced || redo) TerrainSync.announceChanged(level, pos);
                }
                done++;
            }
            // Chunks that were not ready go back in the queue.
            queue.addAll(waiting);
            TerrainMetrics.record(done, System.nanoTime() - started);
        }

        // Paint the overview regions queued for backfill with whatever budget is left.
        for (ServerLevel level : server.getAllLevels()) {
            // Backfill gets the same deadline; if the drain used it all, nothing is painted this
            // tick.
            TerrainOverview.backfill(level, deadline);
        }
    }

    /** Sample a loaded chunk's surface map colours and ground tints. */
    private static ChunkTile sample(ServerLevel level, ChunkAccess chunk, ChunkPos pos) {
        ChunkTile tile = new ChunkTile();
        var cursor = new BlockPos.MutableBlockPos();
        // The sentinel forces a biome lookup on the first tinted column.
        long lastBiomeCell = Long.MIN_VALUE;
        Biome lastBiome = null;
        int baseX = pos.getMinBlockX(), baseZ = pos.getMinBlockZ();
        // Dimensions with a ceiling are sampled under the roof, not on top of it.
        boolean roofed = level.dimensionType().hasCeiling();
        for (int z = 0; z < ChunkTile.SIZE; z++) {
            for (int x = 0; x < ChunkTile.SIZE; x++) {
                // WORLD_SURFACE counts fluids, so water columns read as water.
                int y = roofed ? underRoof(level, chunk, cursor, baseX + x, baseZ + z)
                        : chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
                cursor.set(baseX + x, y, baseZ + z);
                // First block with a map colour walking DOWN, at most six blocks.
                MapColor colour = MapColor.NONE;
                BlockState top = null;  // what the column top IS: the tint gate below
                int probeY = y;
                // At most six probes. If all six find no colour, the column is stored with
                // MapColor.NONE at y - 6.
                for (int step = 0; step < 6 && colour == MapColor.NONE; step++) {
                    cursor.setY(probeY);
                    BlockState state = chunk.getBlockState(cursor);
                    top = state;
                    colour = state.getMapColor(level, cursor);
                    if (colour == MapColor.NONE) probeY--;
                }
                int i = ChunkTile.index(x, z);
                tile.colour[i] = (byte) colour.id;
                tile.height[i] = (short) probeY;   // height follows the colour
                if (colour == MapColor.WATER) {
                    int floorY = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z);
                    // Water depth is clamped to 0..255. For example, surface 62 over a floor at 40
                    // gives 22.
                    tile.depth[i] = (byte) Math.max(0, Math.min(255, probeY - floorY));
                }
                // Ground tint for grass/leaves/water: fixed for foliage WHICHEVER
                // biome the chunk wears (a spruce is green in a desert), biome
                // colour only where the biome owns the look.
                int fixed = top == null ? -1 : fixedTint(top);
                if (fixed >= 0) {
                    tile.tint[i] = fixed;
                } else if (colour == MapColor.GRASS || colour == MapColor.PLANT || colour == MapColor.WATER) {
                    // Biome cells are 4x4x4 blocks, so columns that share a cell reuse one
                    // getBiome() lookup.
                    long cell = ((long) ((baseX + x) >> 2) << 40)
                            ^ ((long) ((baseZ + z) >> 2) << 20)
                            ^ (probeY >> 2);
                    if (cell != lastBiomeCell) {
                        lastBiomeCell = cell;
                        lastBiome = level.getBiome(cursor).value();
                    }
                    // Grass-like plants take the grass colour, other plants the
                    // foliage colour.
                    int t = colour == MapColor.WATER ? lastBiome.getWaterColor()
                            : colour == MapColor.PLANT && !grassTinted(top) ? lastBiome.getFoliageColor()
                            : lastBiome.getGrassColor(cursor.getX(), cursor.getZ());
                    // Only RGB is kept; the alpha byte from the biome colour is dropped.
                    tile.tint[i] = t & 0xFFFFFF;
                }
            }
        }
        return tile;
    }

    /** Leaves with a fixed colour whatever the biome. Negative = "not fixed,
     *  sample it". */
    private static int fixedTint(BlockState state) {
        // Masking keeps fixed tints non-negative, so the >= 0 test in sample() can tell them from
        // -1.
        if (state.is(Blocks.SPRUCE_LEAVES)) return FoliageColor.getEvergreenColor() & 0xFFFFFF;
        if (state.is(Blocks.BIRCH_LEAVES)) return FoliageColor.getBirchColor() & 0xFFFFFF;
        if (state.is(Blocks.MANGROVE_LEAVES)) return FoliageColor.getMangroveColor() & 0xFFFFFF;
        return -1;
    }

    /** Plants tinted with the biome's grass colour rather than its foliage colour. */
    private static boolean grassTinted(BlockState state) {
        return state != null && (state.is(Blocks.SHORT_GRASS) || state.is(Blocks.TALL_GRASS)
                || state.is(Blocks.FERN) || state.is(Blocks.LARGE_FERN) || state.is(Blocks.SUGAR_CANE));
    }

    /** Height just above the first floor under the roof: from the dimension's
     *  logical top, skips the roof's solid blocks, then the air beneath it.
     *  A column that reaches the bottom samples at the top. */
    private static int underRoof(ServerLevel level, ChunkAccess chunk,
                                 BlockPos.MutableBlockPos cursor, int bx, int bz) {
        // This is the highest logical block, for example min 0 and logical height 128 give 127.
        int top = level.getMinBuildHeight() + level.dimensionType().logicalHeight() - 1;
        int bottom = level.getMinBuildHeight();
        int y = top;
        cursor.set(bx, y, bz);
        while (y > bottom && !chunk.getBlockState(cursor.setY(y)).isAir()) y--;  // through the roof
        // Now below the roof: down through the air to the first floor.
        while (y > bottom && chunk.getBlockState(cursor.setY(y)).isAir()) y--;
        // If no floor is found down to the bottom, the column is sampled at the top, not at the
        // bottom. Otherwise the result is one above the floor block.
        return y <= bottom ? top : y + 1;
    }

    /**
     * Clears only this dimension's sampler state; TerrainOverview.forget clears the overview
     * separately.
     */
    public static void forget(ResourceKey<Level> dim) {
        QUEUES.remove(dim);
        QUEUED.remove(dim);
        LOADED.remove(dim);
        LAST_SURVEY.remove(dim);
        RESURVEY.remove(dim);
        UNLOADED.remove(dim);
    }
}
