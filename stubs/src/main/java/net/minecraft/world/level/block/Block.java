// Stand-in for the host (Minecraft 1.21): a block type with the colour it shows on a map.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

public class Block {
    private final BlockState defaultState;

    public Block(MapColor mapColor, boolean solid, boolean fluid) {
        this.defaultState = new BlockState(this, mapColor, solid, fluid);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }
}
