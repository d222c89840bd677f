// Stand-in for the host (Minecraft 1.21): a dimension's shape, and where its files live.
package net.minecraft.world.level.dimension;

import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record DimensionType(boolean hasCeiling, int minY, int height, int logicalHeight) {

    /** The overworld keeps its files in the world folder, the nether in DIM-1, the end in DIM1. */
    public static Path getStorageFolder(ResourceKey<Level> dimension, Path worldFolder) {
        if (dimension == Level.OVERWORLD) return worldFolder;
        if (dimension == Level.NETHER) return worldFolder.resolve("DIM-1");
        if (dimension == Level.END) return worldFolder.resolve("DIM1");
        return worldFolder.resolve("dimensions").resolve(dimension.location().getNamespace())
                .resolve(dimension.location().getPath());
    }
}
