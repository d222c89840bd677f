package com.valrivex.warpaint.terrain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import org.jetbrains.annotations.Nullable;

/**
 * One region's terrain tiles (32x32 chunks) in a {@code warpaint_terrain} file,
 * per chunk the packed tile (1792 bytes).
 *
 * <p>Only format version 3 is read; files of any other version load empty.
 */
public final class TerrainRegion {

    /**
     * Must stay a power of two: local() masks with SIZE - 1.
     */
    public static final int SIZE = 32;

    private final Map<Integer, byte[]> tiles = new HashMap<>();
    private boolean dirty;

    public static String fileName(String dimensionSuffix, int rx, int rz) {
        return "warpaint_terrain" + dimensionSuffix + "_" + rx + "_" + rz;
    }

    /** @param roofed the dimension has a ceiling: files written before roof
     *                sampling load empty there. */
    public static TerrainRegion load(CompoundTag tag, boolean roofed) {
        TerrainRegion r = new TerrainRegion();
        // The roof check comes before the version check, so a roofed file without a current roof
        // version loads empty whatever its format.
        if (roofed && tag.getInt("roof") < ROOF_VERSION) return r;
        // Only the current format is read; anything older starts empty.
        if (tag.getInt("v") != ChunkTile.VERSION) return r;
        // 10 is the NBT compound tag type, so entries of any other type are skipped.
        ListTag list = tag.getList("t", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            byte[] d = t.getByteArray("d");
            // Tiles of any other length are dropped without notice.
            if (d.length == ChunkTile.BYTES) r.tiles.put(t.getInt("i"), d);
        }
        // Files older than the tint version get every tile flagged outdated, so
        // the sampler re-samples them; newer files carry their own outdated list.
        if (tag.getInt("tv") < TINT_VERSION) {
            r.outdated.addAll(r.tiles.keySet());
        } else {
            // Only indices that still have a tile are kept as outdated.
            for (int i : tag.getIntArray("old")) if (r.tiles.containsKey(i)) r.outdated.add(i);
        }
        return r;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (Map.Entry<Integer, byte[]> e : tiles.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.putInt("i", e.getKey());
            t.putByteArray("d", e.getValue());
            list.add(t);
        }
        tag.put("t", list);
        tag.putInt("v", ChunkTile.VERSION);
        tag.putInt("roof", ROOF_VERSION);
        tag.putInt("tv", TINT_VERSION);
        // tiles still awaiting a re-sample
        tag.putIntArray("old", outdated.stream().mapToInt(Integer::intValue).toArray());
        return tag;
    }

    /** Roof-sampling version; roofed files below it load empty. */
    public static final int ROOF_VERSION = 1;

    /** Tint version; files below it have all their tiles marked outdated. */
    public static final int TINT_VERSION = 1;

    public static int local(int cx, int cz) {
        // The result is 0..1023 for any chunk coordinate, including negative ones. For cx = -1 and
        // cz = 33: (33&31)*32 + 31 = 63.
        return (cz & (SIZE - 1)) * SIZE + (cx & (SIZE - 1));
    }

    @Nullable
    public byte[] get(int cx, int cz) {
        return tiles.get(local(cx, cz));
    }

    public boolean has(int cx, int cz) {
        return tiles.containsKey(local(cx, cz));
    }

    /** Has a tile that is not marked outdated. */
    public boolean current(int cx, int cz) {
        int i = local(cx, cz);
        return tiles.containsKey(i) && !outdated.contains(i);
    }

    /** Tiles awaiting a re-sample. */
    private final Set<Integer> outdated = new HashSet<>();

    public void put(int cx, int cz, byte[] packed) {
        int i = local(cx, cz);
        tiles.put(i, packed);
        // A freshly stored tile is current by definition.
        outdated.remove(i);
        dirty = true;
    }

    /** Clear the outdated flag without storing a new tile (a re-sample
     *  confirmed identical data), so the chunk is not re-sampled again. */
    public void markCurrent(int cx, int cz) {
        if (outdated.remove(local(cx, cz))) dirty = true;
    }

    public boolean dirty() {
        return dirty;
    }

    public void clean() {
        dirty = false;
    }

    public int size() {
        return tiles.size();
    }

    /** Snapshot of the chunks this region holds (region-local indices). */
    public Iterable<Integer> localKeys() {
        // This is a copy, so callers can iterate it while tiles are put.
        return new ArrayList<>(tiles.keySet());
    }
}
