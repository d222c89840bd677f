// Stand-in for the host (Minecraft 1.21): one level of the server: its players and other entities,
// its loaded chunks, its clock and its saved data.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage storage;
    private final ServerChunkCache chunks;
    private final List<Entity> entities = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type, ChunkGenerator generator) {
        super(dimension, type, generator);
        this.server = server;
        this.storage = new DimensionDataStorage(
                DimensionType.getStorageFolder(dimension, server.getWorldPath(LevelResource.ROOT)).resolve("data"),
                HolderLookup.Provider.EMPTY);
        this.chunks = new ServerChunkCache(this);
    }

    public MinecraftServer getServer() { return server; }

    public DimensionDataStorage getDataStorage() { return storage; }

    public ServerChunkCache getChunkSource() { return chunks; }

    ChunkGenerator generator() { return generator; }

    @Override public boolean isClientSide() { return false; }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) if (p.level() == this) out.add(p);
        return out;
    }

    /** Players first, then the other entities in the level. */
    public Iterable<Entity> getAllEntities() {
        List<Entity> out = new ArrayList<>(players());
        entities.removeIf(e -> !e.isAlive());
        out.addAll(entities);
        return out;
    }

    public boolean addFreshEntity(Entity entity) {
        entity.setLevel(this);
        return entities.add(entity);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return chunks.load(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos);
    }

    /**
     * Always returns true and only records the block in its chunk; the game returns false when
     * nothing changes or the position is outside the world, and updates neighbours and clients.
     */
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        LevelChunk chunk = chunks.load(pos.getX() >> 4, pos.getZ() >> 4);
        chunk.setBlockState(pos, state);
        return true;
    }

    /**
     * Always (0, 64, 0) in this stub, where the game reads the spawn point from the level's saved
     * data.
     */
    public BlockPos getSharedSpawnPos() {
        return new BlockPos(0, 64, 0);
    }

    /** Advances the level's clocks by one tick and keeps the chunks within view of its players loaded. */
    public void tick() {
        // Both clocks advance every tick here, whatever the daylight cycle game rule says.
        gameTime++;
        dayTime++;
        java.util.Set<Long> wanted = new java.util.HashSet<>();
        int r = server.getPlayerList().getViewDistance();
        for (ServerPlayer p : players()) {
            var c = p.chunkPosition();
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) wanted.add(net.minecraft.world.level.ChunkPos.asLong(c.x + dx, c.z + dz));
        }
        chunks.keepLoaded(wanted);
    }

    /** Writes the level's saved data and marks its chunks saved. */
    public void save() {
        chunks.save();
        storage.save();
    }
}
