// Stand-in for the host (Minecraft 1.21): a byte tag, also how booleans are kept.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ByteTag(byte value) implements NumericTag {
    @Override public byte getId() { return TAG_BYTE; }
    @Override public void write(DataOutput out) throws IOException { out.writeByte(value); }
    @Override public Tag copy() { return this; }
    @Override public long asLong() { return value; }
}
