package com.valrivex.warpaint.terrain;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The register of what has been surveyed in one dimension.
 *
 * <p>It carries no heights, only which regions exist and how many columns each one's server file
 * holds.
 */
public final class TerrainIndex extends SavedData {

    /** Region key to how many columns its server file holds, -1 when that is not known yet. */
    private final Map<Long, Integer> regions = new LinkedHashMap<>();

    public TerrainIndex() {
    }

    public static TerrainIndex load(CompoundTag tag, HolderLookup.Provider registries) {
        TerrainIndex i = new TerrainIndex();
        long[] keys = tag.getLongArray("r");
        int[] counts = tag.getIntArray("c");
        for (int n = 0; n < keys.length; n++) {
            // A save without counts, or with a count array of a different length, loads every
            // region as -1 (not yet measured).
            i.regions.put(keys[n], counts.length == keys.length ? counts[n] : -1);
        }
        return i;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Both arrays are filled in the same map order, so keys and counts stay paired.
        long[] out = new long[regions.size()];
        int[] counts = new int[regions.size()];
        int n = 0;
        for (Map.Entry<Long, Integer> e : regions.entrySet()) {
            out[n] = e.getKey();
            counts[n++] = e.getValue();
        }
        tag.putLongArray("r", out);
        tag.putIntArray("c", counts);
        return tag;
    }

    public static long key(int rx, int rz) {
        // rz goes in the high 32 bits and rx in the low 32. The mask stops a negative rx from
        // filling the high half. For example, (-1, 2) gives 0x00000002FFFFFFFF.
        return ((long) rz << 32) | (rx & 0xFFFFFFFFL);
    }

    public static int rx(long key) {
        // The cast keeps the low 32 bits and restores rx's sign.
        return (int) key;
    }

    public static int rz(long key) {
        // The arithmetic shift keeps rz's sign.
        return (int) (key >> 32);
    }

    /** Record that this region has been surveyed. */
    public void add(int rx, int rz) {
        // A region already recorded keeps its count and does not mark the index dirty.
        if (regions.putIfAbsent(key(rx, rz), -1) == null) setDirty();
    }

    public boolean contains(long key) {
        return regions.containsKey(key);
    }

    /** Columns in this region's server file, -1 when not yet measured, 0 when the region is not recorded. */
    public int count(long key) {
        // A recorded region may also hold 0, so use contains to tell the two cases apart.
        return regions.getOrDefault(key, 0);
    }

    public void setCount(long key, int n) {
        Integer was = regions.put(key, n);
        // Marks dirty only for a new key or a changed value. The comparison unboxes, so it
        // compares numbers rather than objects.
        if (was == null || was != n) setDirty();
    }

    /** A copy of the keys, so the caller may change the index while it walks them. */
    public List<Long> all() {
        return new ArrayList<>(regions.keySet());
    }
}
