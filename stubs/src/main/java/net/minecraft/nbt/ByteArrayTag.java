// Stand-in for the host (Minecraft 1.21): a byte array tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Wraps a byte array as one tag; unlike the game's class, it is not also a list of ByteTag
 * elements.
 */
public final class ByteArrayTag implements Tag {
    private final byte[] data;

    public ByteArrayTag(byte[] data) { this.data = data; }
    public byte[] getAsByteArray() { return data; }
    @Override public byte getId() { return TAG_BYTE_ARRAY; }
    @Override public void write(DataOutput out) throws IOException { out.writeInt(data.length); out.write(data); }
    @Override public Tag copy() { return new ByteArrayTag(data.clone()); }
}
