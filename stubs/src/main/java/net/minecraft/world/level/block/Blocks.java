// Stand-in for the host (Minecraft 1.21): the block types the mod and the stand-in world use,
// registered under their vanilla ids.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    public static final Block AIR = solid("air", MapColor.NONE, false);
    public static final Block STONE = solid("stone", MapColor.STONE, true);
    public static final Block BEDROCK = solid("bedrock", MapColor.STONE, true);
    public static final Block DIRT = solid("dirt", MapColor.DIRT, true);
    public static final Block GRASS_BLOCK = solid("grass_block", MapColor.GRASS, true);
    public static final Block SAND = solid("sand", MapColor.SAND, true);
    public static final Block WATER = fluid("water", MapColor.WATER);
    public static final Block SHORT_GRASS = solid("short_grass", MapColor.PLANT, false);
    public static final Block TALL_GRASS = solid("tall_grass", MapColor.PLANT, false);
    public static final Block FERN = solid("fern", MapColor.PLANT, false);
    public static final Block LARGE_FERN = solid("large_fern", MapColor.PLANT, false);
    public static final Block SUGAR_CANE = solid("sugar_cane", MapColor.PLANT, false);
    public static final Block SPRUCE_LEAVES = solid("spruce_leaves", MapColor.PLANT, true);
    public static final Block BIRCH_LEAVES = solid("birch_leaves", MapColor.PLANT, true);
    public static final Block MANGROVE_LEAVES = solid("mangrove_leaves", MapColor.PLANT, true);
    public static final Block OAK_LEAVES = solid("oak_leaves", MapColor.PLANT, true);
    /**
     * Every log has MapColor.WOOD here, but in the real game only the oak log's top has it, and
     * spruce, birch and mangrove logs use other colours, with sides that differ from tops.
     */
    public static final Block OAK_LOG = solid("oak_log", MapColor.WOOD, true);
    public static final Block SPRUCE_LOG = solid("spruce_log", MapColor.WOOD, true);
    public static final Block BIRCH_LOG = solid("birch_log", MapColor.WOOD, true);
    public static final Block MANGROVE_LOG = solid("mangrove_log", MapColor.WOOD, true);
    public static final Block NETHERRACK = solid("netherrack", MapColor.NETHER, true);
    public static final Block LAVA = fluid("lava", MapColor.FIRE);
    public static final Block END_STONE = solid("end_stone", MapColor.SAND, true);

    private Blocks() {}

    private static Block solid(String id, MapColor colour, boolean solid) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(id), new Block(colour, solid, false));
    }

    private static Block fluid(String id, MapColor colour) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(id), new Block(colour, false, true));
    }
}
