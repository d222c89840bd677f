// Stand-in for the host (Minecraft 1.21): what a level's ground is made of, block by block, before
// anybody changes it.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

public abstract class ChunkGenerator {
    public abstract BlockState getBlock(int x, int y, int z);

    public abstract Biome getBiome(int x, int y, int z);

    /** The highest y of the column that may hold anything but air; column heights are scanned down
     *  from there. MAX_VALUE when the generator cannot tell: the scan starts at the level's top. */
    public int columnTop(int x, int z) {
        return Integer.MAX_VALUE;
    }
}
