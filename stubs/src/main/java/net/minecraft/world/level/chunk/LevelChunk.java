// Stand-in for the host (Minecraft 1.21): a loaded chunk of a level: its generated ground, with
// the blocks placed since.
package net.minecraft.world.level.chunk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final ChunkGenerator generator;
    private final Map<BlockPos, BlockState> placed;

    /** placed is the level's record of changed blocks in this chunk, kept while the chunk is unloaded. */
    public LevelChunk(Level level, ChunkPos pos, ChunkGenerator generator, Map<BlockPos, BlockState> placed) {
        super(pos);
        this.level = level;
        this.generator = generator;
        this.placed = placed;
    }

    public Level getLevel() {
        return level;
    }

    @Override
    public BlockState getBlockState(BlockPos p) {
        BlockState s = placed.get(new BlockPos(p.getX(), p.getY(), p.getZ()));
        return s != null ? s : generator.getBlock(p.getX(), p.getY(), p.getZ());
    }

    public void setBlockState(BlockPos p, BlockState state) {
        placed.put(p.immutable(), state);
        setUnsaved(true);
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        int bx = pos.getMinBlockX() + (x & 15), bz = pos.getMinBlockZ() + (z & 15);
        int bottom = level.getMinBuildHeight();
        var cursor = new BlockPos.MutableBlockPos();
        for (int y = bottom + level.dimensionType().height() - 1; y >= bottom; y--) {
            if (type.isOpaque(getBlockState(cursor.set(bx, y, bz)))) return y;
        }
        return bottom - 1;
    }

    public static Map<BlockPos, BlockState> newRecord() {
        return new ConcurrentHashMap<>();
    }
}
