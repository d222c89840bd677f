/*
 * Turns a chunk tile into one colour per column, in the tile's index order. shade starts from the
 * column's tint, or its map colour when the tint is 0, and leaves columns without a colour at 0.
 * It scales that colour by a hillshade built from floor-height drops to the north and west
 * neighbours, then darkens it further by water depth. shadeToRgb calls shade and strips alpha into
 * packed RGB bytes.
 */
package com.valrivex.warpaint.terrain;

import net.minecraft.world.level.material.MapColor;

/**
 * Flat Minecraft renderer: map-color colour, faint north/west hillshade
 * and a water depth ramp.
 */
public final class TerrainShading {
    private TerrainShading() {}

    /**
     * @return 256 ARGB ints, alpha 0 for empty columns.
     */
    public static int[] shade(ChunkTile tile) {
        int[] out = new int[ChunkTile.COLUMNS];
        for (int z = 0; z < ChunkTile.SIZE; z++) {
            for (int x = 0; x < ChunkTile.SIZE; x++) {
                int i = ChunkTile.index(x, z);
                int id = tile.colour[i] & 0xFF;
                if (id == 0) continue;

                MapColor mc = MapColor.byId(id);
                if (mc == null || mc == MapColor.NONE) continue;

                int base =
                        tile.tint[i] != 0
                                ? tile.tint[i]
                                : (mc.col & 0xFFFFFF);

                // Edge columns compare with themselves, so their drop is 0.
                int in = z > 0 ? ChunkTile.index(x, z - 1) : i; // north
                int iw = x > 0 ? ChunkTile.index(x - 1, z) : i; // west
                int hc = floor(tile, i);
                // North counts double: drops of 2 north and 1 west give slope 5 and mult 1.275,
                // kept within 0.58 to 1.34.
                int slope = drop(tile, i, in, hc) * 2 + drop(tile, i, iw, hc);
                double mult = Math.max(0.58, Math.min(1.34, 1.0 + slope * 0.055));

                int d = tile.depth[i] & 0xFF;
                // Depth 10 gives 0.88; from depth 27 on, the 0.52 floor holds.
                if (d > 0) mult *= Math.max(0.52, 1.1 - d * 0.022);

                int r = clamp((int) (((base >> 16) & 0xFF) * mult));
                int g = clamp((int) (((base >> 8) & 0xFF) * mult));
                int b = clamp((int) ((base & 0xFF) * mult));
                out[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return out;
    }

    /**
     * RGB byte triples, 256 * 3 bytes; empty columns come out black.
     */
    public static byte[] shadeToRgb(ChunkTile tile) {
        int[] argb = shade(tile);
        byte[] out = new byte[ChunkTile.COLUMNS * 3];
        for (int i = 0; i < ChunkTile.COLUMNS; i++) {
            int c = argb[i];
            out[i * 3] = (byte) ((c >> 16) & 0xFF);
            out[i * 3 + 1] = (byte) ((c >> 8) & 0xFF);
            out[i * 3 + 2] = (byte) (c & 0xFF);
        }
        return out;
    }

    private static int floor(ChunkTile tile, int i) {
        // Bed height: surface height minus water depth.
        return tile.height[i] - (tile.depth[i] & 0xFF);
    }

    private static int drop(ChunkTile tile, int i, int n, int hc) {
        boolean wet = (tile.depth[i] & 0xFF) > 0;
        boolean nWet = (tile.depth[n] & 0xFF) > 0;
        // A wet column next to a dry one contributes no slope, so shorelines stay unshaded.
        return wet == nWet ? hc - floor(tile, n) : 0;
    }

    private static int clamp(int v) {
        // Needed because mult up to 1.34 can push a channel past 255.
        return v < 0 ? 0 : Math.min(v, 255);
    }
}
