// Stand-in for the host (Minecraft 1.21): the client's copy of the level its player is in.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension, DimensionType type, ChunkGenerator generator) {
        super(dimension, type, generator);
    }

    @Override public boolean isClientSide() { return true; }

    @Override
    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.player != null && mc.level == this) out.add(mc.player);
        return out;
    }
}
