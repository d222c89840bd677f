/*
 * Holds colour, height, tint and depth for every column of a 16 by 16 chunk, and converts the tile
 * to and from a flat byte array. The array holds four sections in that order, and unpack must read
 * them in the same order pack writes them.
 */
package com.valrivex.warpaint.terrain;

/**
 * One chunk of surveyed terrain.
 */
public final class ChunkTile {

    public static final int VERSION = 3;
    public static final int SIZE = 16;
    public static final int COLUMNS = SIZE * SIZE;

    public final byte[] colour = new byte[COLUMNS];
    public final short[] height = new short[COLUMNS];
    public final int[] tint = new int[COLUMNS];

    public final byte[] depth = new byte[COLUMNS];

    /**
     * Only the low four bits of each coordinate count, so world coordinates work directly. For
     * x=17 and z=-1, the index is 15*16+1 = 241.
     */
    public static int index(int x, int z) {
        return (z & 0xF) * SIZE + (x & 0xF);
    }

    /**
     * Per column, colour and depth take one byte each, height two and tint three: 7 * 256 = 1792
     * bytes.
     */
    public static final int BYTES = COLUMNS + 2 * COLUMNS + 3 * COLUMNS + COLUMNS;

    public byte[] pack() {
        byte[] out = new byte[BYTES];
        int o = 0;
        for (int i = 0; i < COLUMNS; i++) out[o++] = colour[i];
        for (int i = 0; i < COLUMNS; i++) {
            // Heights are stored high byte first.
            out[o++] = (byte) (height[i] >> 8);
            out[o++] = (byte) height[i];
        }
        for (
                int i = 0; i < COLUMNS; i++) {
            // Only the low 24 bits of a tint are kept; any top byte is lost and reads back as
            // zero.
            out[o++] = (byte) (tint[i] >> 16);
            out[o++] = (byte) (tint[i] >> 8);
            out[o++] = (byte) tint[i];
        }

        for (int i = 0; i < COLUMNS; i++) out[o++] = depth[i];
        return out;
    }

    public static ChunkTile unpack(byte[] in) {
        ChunkTile t = new ChunkTile();
        // A null or short array yields an all-zero tile, which isEmpty reports as empty.
        if (in == null || in.length < BYTES) return t;
        int o = 0;
        for (int i = 0; i < COLUMNS; i++) t.colour[i] = in[o++];
        for (int i = 0; i < COLUMNS; i++) t.height[i] = (short) (((in[o++] & 0xFF) << 8) | (in[o++] & 0xFF));
        for (
                int i = 0; i < COLUMNS; i++) {
            t.tint[i] = ((in[o++] & 0xFF) << 16) | ((in[o++] & 0xFF) << 8) | (in[o++] & 0xFF);
        }
        for (int i = 0; i < COLUMNS; i++) t.depth[i] = in[o++];
        return t;
    }

    public boolean isEmpty() {
        for (byte b : colour) {
            if (b != 0) return false;
        }
        return true;
    }
}
