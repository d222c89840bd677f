// Stand-in for the host: the ground of the three levels, generated from the seed with value noise,
// the same every time. The overworld has hills, water over sand up to the sea at y 62, grass,
// plants, a few oak, birch, spruce and mangrove trees and six biomes; the nether a floor over a
// lava sea under a netherrack roof topped with bedrock at y 127; the end one island in the void.
package standin.world;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

public final class Worlds {
    public static final int SEA = 62;

    static final Biome PLAINS = new Biome(0x91BD59, 0x77AB2F, 0x3F76E4);
    static final Biome FOREST = new Biome(0x79C05A, 0x59AE30, 0x3F76E4);
    static final Biome BIRCH_FOREST = new Biome(0x88BB67, 0x6BA941, 0x3F76E4);
    static final Biome TAIGA = new Biome(0x86B783, 0x68A464, 0x287082);
    static final Biome SWAMP = new Biome(0x6A7039, 0x6A7039, 0x617B64);
    static final Biome OCEAN = new Biome(0x8EB971, 0x71A74D, 0x3F76E4);
    static final Biome NETHER_WASTES = new Biome(0xBFB755, 0xAEA42A, 0x3F76E4);
    static final Biome THE_END = new Biome(0x8EB971, 0x71A74D, 0x3F76E4);

    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    private Worlds() {}

    public static Map<ResourceKey<Level>, ChunkGenerator> generators(long seed) {
        Map<ResourceKey<Level>, ChunkGenerator> out = new LinkedHashMap<>();
        out.put(Level.OVERWORLD, new Overworld(seed + 4));
        out.put(Level.NETHER, new Nether(seed + 1));
        out.put(Level.END, new End(seed + 2));
        return out;
    }

    // ---- noise ----

    /** A hash of a lattice point, in [0, 1). */
    static double hash(long seed, int x, int z) {
        long h = seed * 0x9E3779B97F4A7C15L + x * 0xC2B2AE3D27D4EB4FL + z * 0x165667B19E3779F9L;
        h = (h ^ (h >>> 33)) * 0xFF51AFD7ED558CCDL;
        h = (h ^ (h >>> 33)) * 0xC4CEB9FE1A85EC53L;
        return ((h ^ (h >>> 33)) >>> 11) * 0x1.0p-53;
    }

    /** Value noise: lattice hashes blended smoothly, in [0, 1). */
    static double noise(long seed, double x, double z) {
        int x0 = (int) Math.floor(x), z0 = (int) Math.floor(z);
        double fx = x - x0, fz = z - z0;
        fx = fx * fx * (3 - 2 * fx);
        fz = fz * fz * (3 - 2 * fz);
        double a = hash(seed, x0, z0), b = hash(seed, x0 + 1, z0);
        double c = hash(seed, x0, z0 + 1), d = hash(seed, x0 + 1, z0 + 1);
        return a + (b - a) * fx + (c - a) * fz + (a - b - c + d) * fx * fz;
    }

    /** Three octaves over a feature size in blocks, in [0, 1). */
    static double fbm(long seed, double x, double z, double size) {
        return (noise(seed, x / size, z / size) * 4 + noise(seed + 7, x * 2 / size, z * 2 / size) * 2
                + noise(seed + 13, x * 4 / size, z * 4 / size)) / 7;
    }

    // ---- per-chunk shapes, worked out once and kept for the chunks asked about lately ----

    /** A chunk's columns: two heights each (their meaning is the generator's), a biome, and what
     *  stands above the first height (plants, trees), bottom up. */
    static final class Shape {
        final short[] a = new short[256], b = new short[256];
        final Biome[] biome = new Biome[256];
        final BlockState[][] above = new BlockState[256][];

        void stack(int i, int k, BlockState s, boolean over) {
            BlockState[] st = above[i];
            if (st == null) st = above[i] = new BlockState[k + 1];
            else if (st.length <= k) st = above[i] = java.util.Arrays.copyOf(st, k + 1);
            if (over || st[k] == null) st[k] = s;
        }

        BlockState above(int i, int k) {
            BlockState[] st = above[i];
            return st != null && k < st.length ? st[k] : null;
        }

        int height(int i) {
            return above[i] == null ? a[i] : a[i] + above[i].length;
        }
    }

    private abstract static class Shaped extends ChunkGenerator {
        final long seed;
        private final LinkedHashMap<Long, Shape> cache = new LinkedHashMap<>(256, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<Long, Shape> e) {
                return size() > 2048;
            }
        };
        private long lastKey = Long.MIN_VALUE;
        private Shape last;

        Shaped(long seed) {
            this.seed = seed;
        }

        abstract Shape build(int cx, int cz);

        final synchronized Shape shape(int x, int z) {
            long key = (long) (z >> 4) << 32 | (x >> 4) & 0xFFFFFFFFL;
            if (key == lastKey) return last;
            Shape s = cache.get(key);
            if (s == null) cache.put(key, s = build(x >> 4, z >> 4));
            lastKey = key;
            return last = s;
        }

        static int index(int x, int z) {
            return (z & 15) << 4 | x & 15;
        }

        @Override
        public Biome getBiome(int x, int y, int z) {
            return shape(x, z).biome[index(x, z)];
        }
    }

    // ---- the overworld ----

    static final class Overworld extends Shaped {
        Overworld(long seed) {
            super(seed);
        }

        int ground(int x, int z) {
            double n = fbm(seed, x, z, 220) * 0.8 + fbm(seed + 3, x, z, 40) * 0.2;
            return (int) Math.round(SEA + (n - 0.45) * 110);
        }

        Biome biome(int x, int z, int ground) {
            if (ground < SEA - 1) return OCEAN;
            double t = noise(seed + 101, x / 300.0, z / 300.0), m = noise(seed + 202, x / 300.0, z / 300.0);
            if (t < 0.3) return TAIGA;
            if (m > 0.7 && ground < SEA + 6) return SWAMP;
            if (m > 0.55) return FOREST;
            if (m > 0.4 && t < 0.55) return BIRCH_FOREST;
            return PLAINS;
        }

        @Override
        Shape build(int cx, int cz) {
            Shape s = new Shape();
            int x0 = cx << 4, z0 = cz << 4;
            for (int i = 0; i < 256; i++) {
                int x = x0 + (i & 15), z = z0 + (i >> 4), g = ground(x, z);
                s.a[i] = (short) g;
                s.biome[i] = biome(x, z, g);
            }
            // Trees on a grid of 7-block cells, one spot each; those near the chunk may reach into it.
            for (int gx = Math.floorDiv(x0 - 2, 7); gx <= Math.floorDiv(x0 + 17, 7); gx++) {
                for (int gz = Math.floorDiv(z0 - 2, 7); gz <= Math.floorDiv(z0 + 17, 7); gz++) {
                    tree(s, x0, z0, gx, gz);
                }
            }
            // Plants where no tree stands.
            for (int i = 0; i < 256; i++) {
                int x = x0 + (i & 15), z = z0 + (i >> 4), g = s.a[i];
                if (g < SEA || s.above(i, 0) != null) continue;
                double r = hash(seed + 5, x, z);
                Biome b = s.biome[i];
                if (g == SEA) {
                    // Sugar cane on the shore, beside the water.
                    if (r < 0.35 && (ground(x + 1, z) < SEA || ground(x - 1, z) < SEA || ground(x, z + 1) < SEA || ground(x, z - 1) < SEA))
                        for (int k = 0; k < 2 + (int) (r * 6) % 2; k++) s.stack(i, k, Blocks.SUGAR_CANE.defaultBlockState(), true);
                } else if (g > SEA + 1 && r < 0.03) {
                    Block tall = b == TAIGA ? Blocks.LARGE_FERN : Blocks.TALL_GRASS;
                    s.stack(i, 0, tall.defaultBlockState(), true);
                    s.stack(i, 1, tall.defaultBlockState(), true);
                } else if (g > SEA + 1 && r < 0.15) {
                    s.stack(i, 0, (b == TAIGA && r < 0.1 ? Blocks.FERN : Blocks.SHORT_GRASS).defaultBlockState(), true);
                }
            }
            return s;
        }

        private void tree(Shape s, int x0, int z0, int gx, int gz) {
            int tx = gx * 7 + 1 + (int) (hash(seed + 11, gx, gz) * 5), tz = gz * 7 + 1 + (int) (hash(seed + 12, gx, gz) * 5);
            int g = ground(tx, tz);
            if (g <= SEA + 1) return;
            Biome b = biome(tx, tz, g);
            double r = hash(seed + 13, gx, gz);
            double chance = b == PLAINS ? 0.05 : b == SWAMP ? 0.3 : 0.6;
            if (r >= chance) return;
            Block log, leaves;
            // In vanilla, mangrove trees grow only in mangrove swamps, and plain swamps grow oaks;
            // here every tree in a swamp is a mangrove.
            if (b == TAIGA) { log = Blocks.SPRUCE_LOG; leaves = Blocks.SPRUCE_LEAVES; }
            else if (b == SWAMP) { log = Blocks.MANGROVE_LOG; leaves = Blocks.MANGROVE_LEAVES; }
            else if (b == BIRCH_FOREST || b == FOREST && r < 0.2) { log = Blocks.BIRCH_LOG; leaves = Blocks.BIRCH_LEAVES; }
            else { log = Blocks.OAK_LOG; leaves = Blocks.OAK_LEAVES; }
            boolean spruce = b == TAIGA;
            int trunk = (spruce ? 6 : 4) + (int) (r * 10) % 3, top = g + trunk;
            for (int y = g + 1; y <= top + 1; y++) {
                // Leaf radius by layer: a cone for spruce, a round crown for the rest.
                int rad = spruce ? (y > top ? 0 : y > top - 2 ? 1 : y < g + 3 ? -1 : (top - y) % 2 + 1)
                        : (y < top - 2 ? -1 : y >= top ? 1 : 2);
                for (int dx = -2; dx <= 2; dx++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        int x = tx + dx, z = tz + dz;
                        if (x < x0 || x > x0 + 15 || z < z0 || z > z0 + 15) continue;
                        int i = index(x, z), k = y - s.a[i] - 1;
                        if (k < 0) continue;
                        if (dx == 0 && dz == 0 && y <= top) s.stack(i, k, log.defaultBlockState(), true);
                        else if (Math.max(Math.abs(dx), Math.abs(dz)) <= rad && !(rad == 2 && Math.abs(dx) == 2 && Math.abs(dz) == 2))
                            s.stack(i, k, leaves.defaultBlockState(), false);
                    }
                }
            }
        }

        @Override
        public BlockState getBlock(int x, int y, int z) {
            Shape s = shape(x, z);
            int i = index(x, z), g = s.a[i];
            if (y > g) {
                BlockState st = s.above(i, y - g - 1);
                if (st != null) return st;
                return y <= SEA ? Blocks.WATER.defaultBlockState() : AIR;
            }
            if (y < -64) return AIR;
            // Vanilla scatters bedrock through the bottom five layers, from -64 up to -60; here
            // the floor is one flat layer at -64.
            if (y == -64) return Blocks.BEDROCK.defaultBlockState();
            boolean beach = g <= SEA + 1;
            if (y == g) return (beach ? Blocks.SAND : Blocks.GRASS_BLOCK).defaultBlockState();
            if (y > g - 4) return (beach ? Blocks.SAND : Blocks.DIRT).defaultBlockState();
            // Below the dirt, every block down to the bedrock is plain stone, with none of the
            // deepslate, caves or ores that vanilla generates.
            return Blocks.STONE.defaultBlockState();
        }

        @Override
        public int columnTop(int x, int z) {
            return Math.max(SEA, shape(x, z).height(index(x, z)));
        }
    }

    // ---- the nether: a floor and a lava sea under a roof ----

    static final class Nether extends Shaped {
        static final int LAVA_SEA = 31, ROOF = 127;

        Nether(long seed) {
            super(seed);
        }

        @Override
        Shape build(int cx, int cz) {
            Shape s = new Shape();
            for (int i = 0; i < 256; i++) {
                int x = (cx << 4) + (i & 15), z = (cz << 4) + (i >> 4);
                s.a[i] = (short) (8 + fbm(seed, x, z, 60) * 56);
                s.b[i] = (short) (100 + fbm(seed + 9, x, z, 30) * 24);
                s.biome[i] = NETHER_WASTES;
            }
            return s;
        }

        @Override
        public BlockState getBlock(int x, int y, int z) {
            if (y < 0 || y > ROOF) return AIR;
            // Vanilla's nether floor and roof are ragged bedrock spread over several layers (from
            // 0 to 4 and from 123 to 127); here each is a single flat layer.
            if (y == 0 || y == ROOF) return Blocks.BEDROCK.defaultBlockState();
            Shape s = shape(x, z);
            int i = index(x, z);
            if (y <= s.a[i] || y >= s.b[i]) return Blocks.NETHERRACK.defaultBlockState();
            return y <= LAVA_SEA ? Blocks.LAVA.defaultBlockState() : AIR;
        }

        @Override
        public int columnTop(int x, int z) {
            return ROOF;
        }
    }

    // ---- the end: an island in the void ----

    static final class End extends Shaped {
        End(long seed) {
            super(seed);
        }

        @Override
        Shape build(int cx, int cz) {
            Shape s = new Shape();
            for (int i = 0; i < 256; i++) {
                int x = (cx << 4) + (i & 15), z = (cz << 4) + (i >> 4);
                double edge = 90 + fbm(seed, x, z, 50) * 60, d = Math.sqrt((double) x * x + (double) z * z) / edge;
                s.biome[i] = THE_END;
                if (d >= 1) {
                    s.a[i] = -1;
                    s.b[i] = 0;
                    continue;
                }
                s.a[i] = (short) (56 + fbm(seed + 4, x, z, 24) * 10 + (1 - d) * 6);
                s.b[i] = (short) (s.a[i] - 3 - (1 - d * d) * 40);
            }
            return s;
        }

        @Override
        public BlockState getBlock(int x, int y, int z) {
            Shape s = shape(x, z);
            int i = index(x, z);
            // Only the central island is made, without the obsidian pillars, exit portal or outer
            // islands that vanilla's end has.
            return y <= s.a[i] && y >= s.b[i] ? Blocks.END_STONE.defaultBlockState() : AIR;
        }

        @Override
        public int columnTop(int x, int z) {
            return shape(x, z).a[index(x, z)];
        }
    }
}
