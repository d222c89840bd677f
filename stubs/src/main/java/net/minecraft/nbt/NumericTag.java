// Stand-in for the host (Minecraft 1.21): the numeric tags, read through one accessor.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    long asLong();
}
