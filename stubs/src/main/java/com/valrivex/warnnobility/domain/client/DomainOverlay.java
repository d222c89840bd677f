// Stand-in for War'n'Nobility: its client overlay's border edges, each a chunk side where the land on
// the other side has another holder, as {x0, z0, x1, z1} in blocks.
package com.valrivex.warnnobility.domain.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;

public final class DomainOverlay {
    private DomainOverlay() {}

    /** The borders of each colony. */
    public static List<int[]> borderEdges() { return edges(ClientDomains.colonies()); }

    /** The borders of each faction's land. */
    public static List<int[]> factionBorderEdges() { return edges(ClientDomains.factions()); }

    private static List<int[]> edges(Map<Long, String> owners) {
        List<int[]> out = new ArrayList<>();
        owners.forEach((key, owner) -> {
            int cx = ChunkPos.getX(key), cz = ChunkPos.getZ(key), x = cx << 4, z = cz << 4;
            if (!owner.equals(owners.get(ChunkPos.asLong(cx, cz - 1)))) out.add(new int[]{x, z, x + 16, z});
            if (!owner.equals(owners.get(ChunkPos.asLong(cx, cz + 1)))) out.add(new int[]{x, z + 16, x + 16, z + 16});
            if (!owner.equals(owners.get(ChunkPos.asLong(cx - 1, cz)))) out.add(new int[]{x, z, x, z + 16});
            if (!owner.equals(owners.get(ChunkPos.asLong(cx + 1, cz)))) out.add(new int[]{x + 16, z, x + 16, z + 16});
        });
        return out;
    }
}
