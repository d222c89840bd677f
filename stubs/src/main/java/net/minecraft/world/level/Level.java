// Stand-in for the host (Minecraft 1.21): a dimension's world on either side: its key, shape,
// clock and ground.
package net.minecraft.world.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    private final ResourceKey<Level> dimension;
    private final DimensionType type;
    protected final ChunkGenerator generator;
    protected long dayTime;
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, DimensionType type, ChunkGenerator generator) {
        this.dimension = dimension;
        this.type = type;
        this.generator = generator;
    }

    public ResourceKey<Level> dimension() { return dimension; }

    public DimensionType dimensionType() { return type; }

    public int getMinBuildHeight() { return type.minY(); }

    public long getDayTime() { return dayTime; }

    public void setDayTime(long dayTime) { this.dayTime = dayTime; }

    public long getGameTime() { return gameTime; }

    /** Eight phases, one a day, starting at full moon. */
    public int getMoonPhase() { return (int) Math.floorMod(dayTime / 24000L, 8L); }

    public abstract boolean isClientSide();

    public abstract List<? extends Player> players();

    public Holder<Biome> getBiome(BlockPos pos) {
        return Holder.direct(generator.getBiome(pos.getX(), pos.getY(), pos.getZ()));
    }

    /**
     * Only the generator is read here, so blocks placed through a LevelChunk do not show and there
     * is no height limit, while the real Level reads the loaded chunk and gives void air outside
     * the build height.
     */
    public BlockState getBlockState(BlockPos pos) {
        return generator.getBlock(pos.getX(), pos.getY(), pos.getZ());
    }
}
