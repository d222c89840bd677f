// Stand-in for the host (Minecraft 1.21): the game's built-in registries the mod reads.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    public static final MappedRegistry<Item> ITEM = new MappedRegistry<>();
    public static final MappedRegistry<Block> BLOCK = new MappedRegistry<>();

    private BuiltInRegistries() {}
}
