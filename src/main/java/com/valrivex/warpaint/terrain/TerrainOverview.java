package com.valrivex.warpaint.terrain;

import com.valrivex.warpaint.Config;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The shaded per-region overview images, painted by the sampler.
 *
 * <p>Held in RAM (up to {@link Config#HELD_OVERVIEWS},
 * least-recently-used evicted first, dirty ones saved on eviction) with
 * read-through to the {@code warpaint_overview} files on disk. Each region is
 * a 64x64 image, one pixel per 8x8 block cell.
 */
public final class TerrainOverview {

    /**
     * 64 pixels of 8 blocks each span 512 blocks, which is one 32x32-chunk region, so each
     * 16-block chunk paints a 2x2 pixel quadrant.
     */
    public static final int PX = 64;
    public static final int CELL = 8;
    /** Format version of the saved files; files with another version are ignored. */
    private static final int VERSION = 301;

    /** One region's flattened art, built from {@link TerrainShading}. */
    public static final class Image {
        public final int[] argb = new int[PX * PX];
        /** Bumped on every repaint, so a watcher can tell the image moved on. */
        public int rev = 1;
        boolean dirty;
    }

    /** Access-ordered: least recently used first. */
    private static final Map<ResourceKey<Level>, LinkedHashMap<Long, Image>> HELD = new ConcurrentHashMap<>();
    /** Regions with no persisted art — cached so we bother the disk once. */
    private static final Map<ResourceKey<Level>, Set<Long>> NONE = new ConcurrentHashMap<>();
    /** Regions asked for that had no art yet; painted within the sampler's tick budget. */
    private static final Map<ResourceKey<Level>, ArrayDeque<Long>> BACKFILL = new ConcurrentHashMap<>();
    private static final Map<ResourceKey<Level>, Set<Long>> QUEUED = new ConcurrentHashMap<>();

    private TerrainOverview() {
    }

    /** Held images of a dimension in access order; every lookup refreshes recency. */
    private static LinkedHashMap<Long, Image> heldMap(ResourceKey<Level> dim) {
        // The access-order flag makes every get() move the entry to the back, so reads change the
        // map too; that is why every caller is synchronized.
        return HELD.computeIfAbsent(dim, d -> new LinkedHashMap<>(64, 0.75F, true));
    }

    /** Falls back to 256 until the config is loaded. */
    private static int heldCap() {
        try {
            return Config.HELD_OVERVIEWS.getAsInt();
        } catch (IllegalStateException notLoadedYet) {
            return 256;
        }
    }

    private static void hold(ServerLevel level, long key, Image img) {
        LinkedHashMap<Long, Image> held = heldMap(level.dimension());
        held.put(key, img);
        int cap = heldCap();
        // With access order, the first entry in iteration is the least recently used one. Dirty
        // images are written before they are dropped, so repaints are not lost.
        while (held.size() > cap) {
            Map.Entry<Long, Image> eldest = held.entrySet().iterator().next();
            held.remove(eldest.getKey());
            if (eldest.getValue().dirty) save(level, eldest.getKey(), eldest.getValue());
        }
    }

    private static void save(ServerLevel level, long key, Image img) {
        // The flag is cleared first and the tag gets a copy of the pixels, so a repaint after this
        // call marks the image dirty again rather than changing the written data.
        img.dirty = false;
        CompoundTag tag = new CompoundTag();
        tag.putInt("v", VERSION);
        tag.putIntArray("px", img.argb.clone());
        TerrainFiles.write(file(level, key), tag);
    }

    private static String suffix(ServerLevel level) {
        return TerrainStore.get(level).suffix();
    }

    private static Path file(ServerLevel level, long key) {
        return TerrainFiles.dataFolder(level).resolve("warpaint_overview" + suffix(level) + "_"
                + TerrainIndex.rx(key) + "_" + TerrainIndex.rz(key) + ".dat");
    }

    /** Held art for a region — from RAM, else the disk file (cached), else null
     *  (queued for backfill when the store has chunks there). */
    @Nullable
    public static synchronized Image get(ServerLevel level, long key) {
        Image img = heldMap(level.dimension()).get(key);
        if (img != null) return img;            // painted/held: refresh recency
        // Once a key is in NONE the file is not read again; only backfill removes it.
        Set<Long> none = NONE.computeIfAbsent(level.dimension(), d -> new HashSet<>());
        if (!none.contains(key)) {
            CompoundTag tag = TerrainFiles.read(file(level, key));
            int[] px = tag == null ? null : tag.getIntArray("px");
            // A file with another version or a pixel count other than 64*64 counts as no art.
            if (tag != null && tag.getInt("v") == VERSION && px.length == PX * PX) {
                img = new Image();
                System.arraycopy(px, 0, img.argb, 0, px.length);
                hold(level, key, img);
                return img;
            }
            none.add(key);                       // no art on disk either
        }
        // No art, but the store has sampled chunks here: queue a repaint
        // (a region nobody sampled stays empty)
        if (TerrainStore.get(level).hasRegion(key)) queueBackfill(level.dimension(), key);
        return null;
    }

    private static void queueBackfill(ResourceKey<Level> dim, long key) {
        // QUEUED keeps each region in the backfill queue at most once, however often get() misses
        // it.
        if (QUEUED.computeIfAbsent(dim, d -> new HashSet<>()).add(key))
            BACKFILL.computeIfAbsent(dim, d -> new ArrayDeque<>()).add(key);
    }

    /** Sampled a chunk: repaint its quadrant in its region's image. */
    public static synchronized void update(ServerLevel level, ChunkPos pos, ChunkTile tile) {
        long key = TerrainIndex.key(TerrainStore.toRegion(pos.x), TerrainStore.toRegion(pos.z));
        Image img = heldMap(level.dimension()).get(key);
        if (img == null) {
            // This can load the image from disk; a region with no art anywhere is left unpainted
            // until backfill builds it whole.
            img = get(level, key);
            // No art yet: get() has queued the region for backfill if it has chunks
            if (img == null) return;
        }
        paint(img, pos, TerrainShading.shade(tile));
        // The revision is bumped after the pixels change, so a watcher that sees the new rev also
        // sees the new art.
        img.rev++;
        img.dirty = true;
    }

    /** Shaded tile → its quadrant of the region image, each pixel the average
     *  of its 8x8 block (a direct sample turns to confetti at this size). */
    private static void paint(Image img, ChunkPos pos, int[] shaded) {
        // The chunk's place within its region, times two pixels. For chunk x 33, 33&31 = 1, so ox
        // = 2. For chunk x -1, the mask gives 31, so ox = 62.
        int ox = (pos.x & 31) * 2, oz = (pos.z & 31) * 2;
        for (int sz = 0; sz < 2; sz++) {
            for (int sx = 0; sx < 2; sx++) {
                int r = 0, g = 0, b = 0, n = 0;
                for (int z = sz * CELL; z < sz * CELL + CELL; z++) {
                    for (int x = sx * CELL; x < sx * CELL + CELL; x++) {
                        int c = shaded[ChunkTile.index(x, z)];
                        // Pixels with zero alpha are left out of the average, so they do not
                        // darken it. A cell with no opaque pixel becomes 0, which is transparent.
                        if (c >>> 24 == 0) continue;
                        r += (c >> 16) & 0xFF;
                        g += (c >> 8) & 0xFF;
                        b += c & 0xFF;
                        n++;
                    }
                }
                // At most 64 samples of 255 per channel, so each sum stays at or below 16320 and
                // fits an int.
                img.argb[(oz + sz) * PX + ox + sx] = n == 0 ? 0
                        : 0xFF000000 | r / n << 16 | g / n << 8 | b / n;
            }
        }
    }

    /** Paint the regions queued for backfill from the store's sampled chunks
     *  (a chunk no survey has sampled stays empty), until the deadline. */
    public static synchronized void backfill(ServerLevel level, long deadlineNanos) {
        ArrayDeque<Long> q = BACKFILL.get(level.dimension());
        if (q == null || q.isEmpty()) return;
        TerrainStore store = TerrainStore.get(level);
        while (!q.isEmpty() && System.nanoTime() < deadlineNanos) {
            long key = q.peek();
            if (!store.regionReady(TerrainIndex.rx(key), TerrainIndex.rz(key))) {
                // The region moves to the back of the queue and the whole pass ends, so regions
                // behind it also wait until the next tick.
                q.add(q.poll());       // not ready yet: look again later
                return;
            }
            q.poll();
            // Cleared here so a later get() miss can queue this region again.
            QUEUED.get(level.dimension()).remove(key);
            Image img = new Image();
            for (long chunk : store.keysIn(TerrainIndex.rx(key), TerrainIndex.rz(key))) {
                ChunkTile tile = store.get(chunk);
                if (tile != null) paint(img, new ChunkPos(chunk), TerrainShading.shade(tile));
            }
            // Marked dirty so eviction or saveAll writes the new art to disk.
            img.dirty = true;
            hold(level, key, img);
            // The region has art now: after eviction, get() may read it from disk again
            NONE.getOrDefault(level.dimension(), Set.of()).remove(key);
        }
    }

    /** Flush dirty held art to disk. */
    public static synchronized void saveAll(ServerLevel level) {
        Map<Long, Image> held = HELD.get(level.dimension());
        if (held == null) return;
        for (Map.Entry<Long, Image> e : held.entrySet()) {
            if (e.getValue().dirty) save(level, e.getKey(), e.getValue());
        }
    }

    public static synchronized int held(ResourceKey<Level> dim) {
        Map<Long, Image> held = HELD.get(dim);
        return held == null ? 0 : held.size();
    }

    public static synchronized void forget(ResourceKey<Level> dim) {
        HELD.remove(dim);
        NONE.remove(dim);
        BACKFILL.remove(dim);
        QUEUED.remove(dim);
    }

    public static synchronized void forgetAll() {
        HELD.clear();
        NONE.clear();
        BACKFILL.clear();
        QUEUED.clear();
    }
}
