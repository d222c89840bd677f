// Stand-in for the host (Minecraft 1.21): which blocks count as the top of a column.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;

public final class Heightmap {
    private Heightmap() {}

    public enum Types {
        /** Anything but air, fluids included. */
        WORLD_SURFACE(s -> !s.isAir()),
        /** The first block that stops movement: the bed under water. */
        OCEAN_FLOOR(BlockState::blocksMotion),
        /** Blocks that stop movement, and fluids. */
        MOTION_BLOCKING(s -> s.blocksMotion() || s.isFluid());

        private final Predicate<BlockState> counts;

        Types(Predicate<BlockState> counts) {
            this.counts = counts;
        }

        public boolean isOpaque(BlockState state) {
            return counts.test(state);
        }
    }
}
