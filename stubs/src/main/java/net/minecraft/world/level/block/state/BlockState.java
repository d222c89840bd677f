// Stand-in for the host (Minecraft 1.21): a block in the world; each block type here has one state.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.MapColor;

public final class BlockState {
    private final Block block;
    private final MapColor mapColor;
    private final boolean solid;
    private final boolean fluid;

    public BlockState(Block block, MapColor mapColor, boolean solid, boolean fluid) {
        this.block = block;
        this.mapColor = mapColor;
        this.solid = solid;
        this.fluid = fluid;
    }

    public Block getBlock() { return block; }

    public boolean is(Block other) { return block == other; }

    public boolean isAir() { return mapColor == MapColor.NONE && !solid && !fluid; }

    /** Blocks movement: what OCEAN_FLOOR stops at. */
    public boolean blocksMotion() { return solid; }

    public boolean isFluid() { return fluid; }

    public MapColor getMapColor(Level level, BlockPos pos) { return mapColor; }
}
