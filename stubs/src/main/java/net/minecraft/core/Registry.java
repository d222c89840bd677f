// Stand-in for the host (Minecraft 1.21): a registry, asked for the id of an entry.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface Registry<T> {
    ResourceLocation getKey(T value);
}
