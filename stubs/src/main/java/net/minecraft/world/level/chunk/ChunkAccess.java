// Stand-in for the host (Minecraft 1.21): a chunk, asked for its blocks and column heights.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class ChunkAccess {
    protected final ChunkPos pos;
    private volatile boolean unsaved;

    protected ChunkAccess(ChunkPos pos) {
        this.pos = pos;
    }

    public ChunkPos getPos() { return pos; }

    public abstract BlockState getBlockState(BlockPos pos);

    /** The y of the highest block the heightmap counts in this column (x and z within the chunk). */
    public abstract int getHeight(Heightmap.Types type, int x, int z);

    public boolean isUnsaved() { return unsaved; }

    public void setUnsaved(boolean unsaved) { this.unsaved = unsaved; }
}
