// Stand-in for the host (Minecraft 1.21): an int tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record IntTag(int value) implements NumericTag {
    @Override public byte getId() { return TAG_INT; }
    @Override public void write(DataOutput out) throws IOException { out.writeInt(value); }
    @Override public Tag copy() { return this; }
    @Override public long asLong() { return value; }
}
