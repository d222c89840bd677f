// Stand-in for the host (Minecraft 1.21): a loaded chunk of a level: its generated ground, with
// the blocks placed since.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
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
    /** Per column, the highest y a block was placed at (MIN_VALUE for none): only there is the record asked. */
    private final int[] placedTop = new int[256];

    /** placed is the level's record of changed blocks in this chunk, kept while the chunk is unloaded. */
    public LevelChunk(Level level, ChunkPos pos, ChunkGenerator generator, Map<BlockPos, BlockState> placed) {
        super(pos);
        this.level = level;
        this.generator = generator;
        this.placed = placed;
        Arrays.fill(placedTop, Integer.MIN_VALUE);
        for (BlockPos p : placed.keySet()) note(p);
    }

    public Level getLevel() {
        return level;
    }

    private static int column(int x, int z) {
        return (z & 15) << 4 | x & 15;
    }

    private void note(BlockPos p) {
        int c = column(p.getX(), p.getZ());
        placedTop[c] = Math.max(placedTop[c], p.getY());
    }

    @Override
    public BlockState getBlockState(BlockPos p) {
        if (placedTop[column(p.getX(), p.getZ())] >= p.getY()) {
            BlockState s = placed.get(new BlockPos(p.getX(), p.getY(), p.getZ()));
            if (s != null) return s;
        }
        return generator.getBlock(p.getX(), p.getY(), p.getZ());
    }

    public void setBlockState(BlockPos p, BlockState state) {
        placed.put(p.immutable(), state);
        note(p);
        setUnsaved(true);
    }

    /** Scans down from the generator's column top (or the highest placed block), not the level's top. */
    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        int bx = pos.getMinBlockX() + (x & 15), bz = pos.getMinBlockZ() + (z & 15);
        int bottom = level.getMinBuildHeight();
        int from = Math.min(bottom + level.dimensionType().height() - 1,
                Math.max(generator.columnTop(bx, bz), placedTop[column(x, z)]));
        var cursor = new BlockPos.MutableBlockPos();
        for (int y = from; y >= bottom; y--) {
            if (type.isOpaque(getBlockState(cursor.set(bx, y, bz)))) return y;
        }
        return bottom - 1;
    }

    public static Map<BlockPos, BlockState> newRecord() {
        return new ConcurrentHashMap<>();
    }
}
