// Stand-in for the host (Minecraft 1.21): the client's copy of the level its player is in. Its
// chunks are the ones the server has loaded, as one process holds both sides.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Unlike the game's client level, players() lists only this client's own player, never the other
 * players the client knows of.
 */
public class ClientLevel extends Level {
    private final WorldBorder border = new WorldBorder();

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

    public WorldBorder getWorldBorder() { return border; }

    private LevelChunk chunkAt(int x, int z) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerLevel level = server == null ? null : server.getLevel(dimension());
        return level == null ? null : level.getChunkSource().getChunkNow(x >> 4, z >> 4);
    }

    public boolean hasChunkAt(BlockPos pos) { return chunkAt(pos.getX(), pos.getZ()) != null; }

    /** The first free height above the column's top block. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        LevelChunk chunk = chunkAt(x, z);
        return chunk == null ? getMinBuildHeight() : chunk.getHeight(type, x, z) + 1;
    }
}
