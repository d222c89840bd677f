package com.valrivex.warpaint.terrain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * The server-wide terrain map, as a thin API over the region files.
 *
 * The {@code suffix} derives from the dimension id; the index and the
 * region files live under that name. A region holds 32x32 chunks.
 */
public final class TerrainStore {
    private final ServerLevel level;
    private final String suffix;

    private TerrainStore(ServerLevel level) {
        this.level = level;
        // Every character outside a-z and 0-9 becomes '_', so "minecraft:overworld" gives
        // "_minecraft_overworld".
        this.suffix = "_" + level.dimension().location().toString().replaceAll("[^a-z0-9]", "_");
    }

    /**
     * A new instance on every call; the lasting state lives in the level's data storage and in
     * TerrainFiles.
     */
    public static TerrainStore get(ServerLevel level) {
        return new TerrainStore(level);
    }

    private TerrainIndex index() {
        // Loads the index, or creates an empty one on first use, under a name per dimension.
        return level.getDataStorage()
                .computeIfAbsent(
                        new SavedData.Factory<>(TerrainIndex::new, TerrainIndex::load),
                        "warpaint_terrain_index" + suffix);
    }

    private TerrainRegion region(int rx, int rz) {
        return TerrainFiles.of(level, suffix).region(rx, rz);
    }

    private TerrainFiles files() {
        return TerrainFiles.of(level, suffix);
    }

    // =====================================================================
    // Readiness
    // =====================================================================

    /**
     * Is the terrain needed at {@code pos} resident? True as well when its
     * region is not in the index at all.
     */
    public boolean ready(ChunkPos pos) {
        return regionReady(toRegion(pos.x), toRegion(pos.z));
    }

    /** Region form of {@link #ready(ChunkPos)}. */
    public boolean regionReady(int rx, int rz) {
        // An unindexed region has no file to wait for, so it counts as ready at once.
        return !known(rx, rz) || files().regionIfLoaded(rx, rz) != null;
    }

    /** Load a region's file; completes at once when the region is unknown. */
    public CompletableFuture<?> whenReady(long packedChunk) {
        int rx = toRegion(ChunkPos.getX(packedChunk));
        int rz = toRegion(ChunkPos.getZ(packedChunk));
        return known(rx, rz)
                ? files().load(rx, rz)
                : CompletableFuture.completedFuture(null);
    }

    /** Region coordinate of a chunk coordinate (floor(c / 32)). */
    public static int toRegion(int c) {
        // The arithmetic shift floors negatives: -1 gives -1 and -33 gives -2, where plain
        // division would give 0 and -1.
        return c >> 5;
    }

    private boolean known(int rx, int rz) {
        return index().contains(TerrainIndex.key(rx, rz));
    }

    /** Is the region with this key in the index? */
    public boolean hasRegion(long key) {
        return index().contains(key);
    }

    // =====================================================================
    // Per-chunk API
    // =====================================================================

    public boolean has(ChunkPos pos) {
        int rx = toRegion(pos.x), rz = toRegion(pos.z);
        // The index is checked first, so the regions of unindexed areas are never opened.
        return known(rx, rz) && region(rx, rz).has(pos.x, pos.z);
    }

    /** Is the chunk's stored tile marked current in its region? */
    public boolean current(ChunkPos pos) {
        // An unindexed region means the chunk is not current.
        return !known(toRegion(pos.x), toRegion(pos.z))
                ? false
                : region(toRegion(pos.x), toRegion(pos.z)).current(pos.x, pos.z);
    }

    /** Raw packed bytes, or null. */
    public @Nullable byte[] getPacked(long packedChunk) {
        int cx = ChunkPos.getX(packedChunk);
        int cz = ChunkPos.getZ(packedChunk);
        int rx = toRegion(cx), rz = toRegion(cz);
        // An unindexed region gives null without opening a file.
        return known(rx, rz) ? region(rx, rz).get(cx, cz) : null;
    }

    /** Unpack into a tile, or null. */
    public @Nullable ChunkTile get(long packedChunk) {
        byte[] d = getPacked(packedChunk);
        return d == null ? null : ChunkTile.unpack(d);
    }

    public void put(ChunkPos pos, ChunkTile tile) {
        int rx = toRegion(pos.x), rz = toRegion(pos.z);
        TerrainRegion reg = region(rx, rz);
        reg.put(pos.x, pos.z, tile.pack());
        // The index count is kept in step with every write, so size() seldom has to open regions.
        index().setCount(TerrainIndex.key(rx, rz), reg.size());
    }

    /**
     * Write only when the tile changed: if the packed bytes equal the stored
     * ones, the chunk is just marked current and nothing is written.
     * @return true when the tile was actually written
     */
    public boolean putIfChanged(ChunkPos pos, ChunkTile tile) {
        int rx = toRegion(pos.x), rz = toRegion(pos.z);
        TerrainRegion reg = region(rx, rz);
        byte[] fresh = tile.pack();
        byte[] existing = reg.get(pos.x, pos.z);
        // Equal bytes mean the chunk already exists, so the count is unchanged and only the
        // current mark is set.
        if (existing != null && Arrays.equals(existing, fresh)) {
            reg.markCurrent(pos.x, pos.z);
            return false;
        }
        reg.put(pos.x, pos.z, fresh);
        index().setCount(TerrainIndex.key(rx, rz), reg.size());
        return true;
    }

    // =====================================================================
    // Iteration
    // =====================================================================

    /** Every stored chunk coordinate (index + region enumeration). */
    public List<Long> keys() {
        List<Long> out = new ArrayList<>();
        for (long r : index().all()) {
            int rx = TerrainIndex.rx(r), rz = TerrainIndex.rz(r);
            for (int local : region(rx, rz).localKeys()) {
                // A local key is x + 32*z inside the region. For example, local 33 in region rx=-1
                // is cx = -32 + 1 = -31.
                int cx = (rx << 5) + local % TerrainRegion.SIZE;
                int cz = (rz << 5) + local / TerrainRegion.SIZE;
                out.add(ChunkPos.asLong(cx, cz));
            }
        }
        return out;
    }

    /** Keys of the regions — the sync's work units. */
    public List<Long> regionKeys() {
        // Returns a copy, so callers may consume it without changing the index.
        return new ArrayList<>(index().all());
    }

    /** The chunk keys of one region. */
    public List<Long> keysIn(int rx, int rz) {
        List<Long> out = new ArrayList<>();
        if (!known(rx, rz)) return out;
        for (int local : region(rx, rz).localKeys()) {
            out.add(ChunkPos.asLong(
                    (rx << 5) + local % TerrainRegion.SIZE,
                    (rz << 5) + local / TerrainRegion.SIZE));
        }
        return out;
    }

    /** Stored chunk count, from the index counts where they are known. */
    public int size() {
        TerrainIndex idx = index();
        int n = 0;
        for (long r : idx.all()) {
            int c = idx.count(r);
            // A negative count means unknown. After one region read it is stored, so later calls
            // use the index alone.
            if (c < 0) { // count unknown: read it from the region once
                c = region(TerrainIndex.rx(r), TerrainIndex.rz(r)).size();
                idx.setCount(r, c);
            }
            n += c;
        }
        return n;
    }

    /** How many region files are open in RAM right now. */
    public int resident() {
        return TerrainFiles.of(level, suffix).resident();
    }

    /** The data-storage suffix naming this store. */
    String suffix() {
        return suffix;
    }
}
