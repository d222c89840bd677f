// Stand-in for the host (Minecraft 1.21): a chunk's position; the long key keeps x low, z high.
package net.minecraft.world.level;

public class ChunkPos {
    public final int x, z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public ChunkPos(long key) {
        this((int) key, (int) (key >>> 32));
    }

    public ChunkPos(net.minecraft.core.BlockPos pos) {
        this(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public static int getX(long key) { return (int) key; }

    public static int getZ(long key) { return (int) (key >>> 32); }

    public static long asLong(int x, int z) {
        return x & 0xFFFFFFFFL | (z & 0xFFFFFFFFL) << 32;
    }

    public long toLong() {
        return asLong(x, z);
    }

    public int getMinBlockX() { return x << 4; }

    public int getMinBlockZ() { return z << 4; }

    public int getMiddleBlockX() { return (x << 4) + 7; }

    public int getMiddleBlockZ() { return (z << 4) + 7; }

    @Override public boolean equals(Object o) { return o instanceof ChunkPos c && c.x == x && c.z == z; }

    /**
     * The packed long is hashed here, while the real ChunkPos mixes x and z with its own formula,
     * so hash orders differ.
     */
    @Override public int hashCode() { return Long.hashCode(toLong()); }

    @Override public String toString() { return "[" + x + ", " + z + "]"; }
}
