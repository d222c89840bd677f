// Stand-in for the host (Minecraft 1.21): NBT helpers; a UUID is kept as four ints, most significant first.
package net.minecraft.nbt;

import java.util.UUID;

public final class NbtUtils {
    /** Minecraft 1.21's data version, stamped on files the game writes. */
    public static final int DATA_VERSION = 3953;

    private NbtUtils() {}

    public static IntArrayTag createUUID(UUID id) {
        long hi = id.getMostSignificantBits(), lo = id.getLeastSignificantBits();
        return new IntArrayTag(new int[]{(int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo});
    }

    public static UUID loadUUID(Tag tag) {
        if (!(tag instanceof IntArrayTag a) || a.getAsIntArray().length != 4)
            throw new IllegalArgumentException("Expected UUID-Tag to be of type IntArray with length 4");
        int[] v = a.getAsIntArray();
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }

    public static CompoundTag addCurrentDataVersion(CompoundTag tag) {
        tag.putInt("DataVersion", DATA_VERSION);
        return tag;
    }
}
