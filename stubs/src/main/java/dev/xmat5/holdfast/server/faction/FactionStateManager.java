// Stand-in for the faction mod (Holdfast Factions): every faction of a world, by name, held in
// memory for as long as the process runs. Without the mod in the mod list there is none.
package dev.xmat5.holdfast.server.faction;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.ModList;

public class FactionStateManager {
    public static final String MOD_ID = "holdfast_factions";
    private static final Map<Path, FactionStateManager> WORLDS = new HashMap<>();

    final Map<String, Faction> factions = new LinkedHashMap<>();

    /** The world's factions; null when the mod is not installed. */
    public static FactionStateManager get(MinecraftServer server) {
        if (!ModList.get().isLoaded(MOD_ID)) return null;
        synchronized (WORLDS) {
            return WORLDS.computeIfAbsent(server.getWorldPath(LevelResource.ROOT), k -> new FactionStateManager());
        }
    }

    public Faction getFactionByPlayer(UUID player) {
        for (Faction f : factions.values()) if (f.members.contains(player)) return f;
        return null;
    }

    public Faction getFactionByName(String name) {
        return factions.get(name);
    }

    public boolean playerIsOwnerOrOfficer(UUID player) {
        Faction f = getFactionByPlayer(player);
        return f != null && (f.getOwner().equals(player) || f.officers.contains(player));
    }

    public Set<String> getAllFactionNames() {
        return new LinkedHashSet<>(factions.keySet());
    }
}
