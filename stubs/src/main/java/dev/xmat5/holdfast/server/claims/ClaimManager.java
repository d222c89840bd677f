// Stand-in for the faction mod (Holdfast Factions): the claimed chunks of a world, by dimension and
// chunk key, held in memory. Without the mod in the mod list there is none.
package dev.xmat5.holdfast.server.claims;

import dev.xmat5.holdfast.server.claims.model.ClaimData;
import dev.xmat5.holdfast.server.faction.FactionStateManager;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.ModList;

public class ClaimManager {
    private static final Map<Path, ClaimManager> WORLDS = new HashMap<>();

    private final Map<ResourceKey<Level>, Map<Long, ClaimData>> claims = new HashMap<>();

    /** The world's claims; null when the mod is not installed. */
    public static ClaimManager get(MinecraftServer server) {
        if (!ModList.get().isLoaded(FactionStateManager.MOD_ID)) return null;
        synchronized (WORLDS) {
            return WORLDS.computeIfAbsent(server.getWorldPath(LevelResource.ROOT), k -> new ClaimManager());
        }
    }

    /** Dimension → chunk key → claim. */
    public Map<ResourceKey<Level>, Map<Long, ClaimData>> getClaimMap() {
        return claims;
    }
}
