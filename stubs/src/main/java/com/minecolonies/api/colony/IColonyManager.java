// Stand-in for MineColonies: the colonies of the running world and the chunks they claim.
package com.minecolonies.api.colony;

import com.minecolonies.api.colony.claim.IChunkClaimData;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

public interface IColonyManager {
    /** The manager, or null when the mod is not installed. */
    static IColonyManager getInstance() {
        return ModList.get().isLoaded(ColonyManager.MOD_ID) ? ColonyManager.INSTANCE : null;
    }

    /** Chunk → its claim, in one dimension. */
    Map<ChunkPos, IChunkClaimData> getClaimData(ResourceKey<Level> dimension);

    List<IColony> getColonies(Level level);
}
