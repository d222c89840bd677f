// Stand-in for the host: the ground of the three levels. For now every level is a flat plain of
// grass over stone at y 63; the world issue gives them real terrain.
package standin.world;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

public final class Worlds {
    private static final Biome PLAINS = new Biome(0x91BD59, 0x77AB2F, 0x3F76E4);

    private Worlds() {}

    public static Map<ResourceKey<Level>, ChunkGenerator> generators(long seed) {
        Map<ResourceKey<Level>, ChunkGenerator> out = new LinkedHashMap<>();
        out.put(Level.OVERWORLD, flat());
        out.put(Level.NETHER, flat());
        out.put(Level.END, flat());
        return out;
    }

    private static ChunkGenerator flat() {
        return new ChunkGenerator() {
            @Override
            public BlockState getBlock(int x, int y, int z) {
                if (y > 63) return Blocks.AIR.defaultBlockState();
                return (y == 63 ? Blocks.GRASS_BLOCK : Blocks.STONE).defaultBlockState();
            }

            @Override
            public Biome getBiome(int x, int y, int z) {
                return PLAINS;
            }
        };
    }
}
