// Stand-in for War'n'Nobility: the domains its client knows in the player's dimension, as its
// server would send them: colonies (from MineColonies) and faction lands (from the faction mod),
// with the labels and colony markers its overlay draws.
package com.valrivex.warnnobility.domain.client;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;

import dev.xmat5.holdfast.server.claims.ClaimManager;
import dev.xmat5.holdfast.server.claims.model.ClaimType;
import dev.xmat5.holdfast.server.faction.Faction;
import dev.xmat5.holdfast.server.faction.FactionStateManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class ClientDomains {
    /** A name drawn at a block position. */
    public record Label(String text, int x, int z) {}

    private ClientDomains() {}

    private static Level level() {
        Minecraft mc = Minecraft.getInstance();
        return mc == null ? null : mc.level;
    }

    /** Chunk key → the name of the colony holding it. */
    static Map<Long, String> colonies() {
        Map<Long, String> out = new HashMap<>();
        IColonyManager m = IColonyManager.getInstance();
        Level level = level();
        if (m == null || level == null) return out;
        Map<Integer, String> names = new HashMap<>();
        for (IColony c : m.getColonies(level)) names.put(c.getID(), c.getName());
        m.getClaimData(level.dimension()).forEach((pos, claim) ->
                out.put(pos.toLong(), names.getOrDefault(claim.getOwningColony(), "?")));
        return out;
    }

    /** Chunk key → the name of the faction holding it; a core claim counts for its claimer's faction. */
    static Map<Long, String> factions() {
        Map<Long, String> out = new HashMap<>();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        Level level = level();
        if (server == null || level == null || ClaimManager.get(server) == null) return out;
        FactionStateManager factions = FactionStateManager.get(server);
        ClaimManager.get(server).getClaimMap().getOrDefault(level.dimension(), Map.of()).forEach((key, c) -> {
            Faction f = c.type == ClaimType.CORE ? factions.getFactionByPlayer(UUID.fromString(c.owner)) : null;
            out.put(key, f != null ? f.getName() : c.owner);
        });
        return out;
    }

    /** Each colony's name, in the middle of its land. */
    public static List<Label> labels() { return middles(colonies()); }

    /** Each faction's name, in the middle of its land. */
    public static List<Label> factionLabels() { return middles(factions()); }

    /** Each colony's name at its town hall. */
    public static List<Label> colonyMarkers() {
        List<Label> out = new ArrayList<>();
        IColonyManager m = IColonyManager.getInstance();
        Level level = level();
        if (m == null || level == null) return out;
        for (IColony c : m.getColonies(level)) out.add(new Label(c.getName(), c.getCenter().getX(), c.getCenter().getZ()));
        return out;
    }

    private static List<Label> middles(Map<Long, String> owners) {
        Map<String, long[]> sums = new LinkedHashMap<>();
        owners.forEach((key, name) -> {
            long[] s = sums.computeIfAbsent(name, n -> new long[3]);
            s[0] += ChunkPos.getX(key) * 16L + 8;
            s[1] += ChunkPos.getZ(key) * 16L + 8;
            s[2]++;
        });
        List<Label> out = new ArrayList<>();
        sums.forEach((name, s) -> out.add(new Label(name, (int) (s[0] / s[2]), (int) (s[1] / s[2]))));
        return out;
    }
}
