// Stand-in for the host (Minecraft 1.21): the chunks a server level holds loaded.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

public class ServerChunkCache {
    private final ServerLevel level;
    private final Map<Long, LevelChunk> loaded = new LinkedHashMap<>();
    /** Blocks changed since generation, per chunk, kept while a chunk is unloaded. */
    private final Map<Long, Map<BlockPos, BlockState>> placed = new HashMap<>();

    ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** The chunk if it is loaded now, else null; never loads one. */
    public LevelChunk getChunkNow(int x, int z) {
        return loaded.get(ChunkPos.asLong(x, z));
    }

    public Collection<LevelChunk> loadedChunks() {
        return List.copyOf(loaded.values());
    }

    /** Loads the chunk (posting ChunkEvent.Load) if it is not loaded yet. */
    public LevelChunk load(int x, int z) {
        long key = ChunkPos.asLong(x, z);
        LevelChunk chunk = loaded.get(key);
        if (chunk != null) return chunk;
        chunk = new LevelChunk(level, new ChunkPos(x, z), level.generator(), placed.computeIfAbsent(key, k -> LevelChunk.newRecord()));
        loaded.put(key, chunk);
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(level, chunk));
        return chunk;
    }

    /** Keeps exactly the wanted chunks loaded: loads the missing ones, unloads the rest. */
    public void keepLoaded(Set<Long> wanted) {
        for (LevelChunk chunk : new ArrayList<>(loaded.values())) {
            if (wanted.contains(chunk.getPos().toLong())) continue;
            chunk.setUnsaved(false);
            loaded.remove(chunk.getPos().toLong());
            NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(level, chunk));
        }
        for (long key : wanted) {
            ChunkPos pos = new ChunkPos(key);
            load(pos.x, pos.z);
        }
    }

    /** A save writes every changed chunk, which then reads as saved. */
    public void save() {
        for (LevelChunk chunk : loaded.values()) chunk.setUnsaved(false);
    }
}
