// Stand-in for the host (Minecraft 1.21): the chunks a server level holds loaded, and the blocks
// changed since generation, which a save writes to <dimension folder>/region/changes.dat.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

/**
 * Keeps loaded chunks in a map and, for each chunk, only the blocks set since generation, saving
 * them to one compressed NBT file per dimension instead of the game's region files. Each saved
 * entry holds a block id alone, so reading it back gives the block's default state and loses any
 * block-state properties.
 */
public class ServerChunkCache {
    private final ServerLevel level;
    private final Map<Long, LevelChunk> loaded = new LinkedHashMap<>();
    /** Blocks changed since generation, per chunk, kept while a chunk is unloaded. */
    private final Map<Long, Map<BlockPos, BlockState>> placed = new HashMap<>();
    private final Path file;
    /** A chunk with changes was unloaded since the last save. */
    private boolean changed;

    ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.file = DimensionType.getStorageFolder(level.dimension(), level.getServer().getWorldPath(LevelResource.ROOT))
                .resolve("region").resolve("changes.dat");
        if (Files.isRegularFile(file)) {
            try {
                ListTag list = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).getList("blocks", Tag.TAG_COMPOUND);
                for (int i = 0; i < list.size(); i++) {
                    CompoundTag t = list.getCompound(i);
                    ResourceLocation id = ResourceLocation.tryParse(t.getString("id"));
                    Block block = id == null ? null : BuiltInRegistries.BLOCK.get(id);
                    BlockPos p = new BlockPos(t.getInt("x"), t.getInt("y"), t.getInt("z"));
                    if (block != null) record(ChunkPos.asLong(p.getX() >> 4, p.getZ() >> 4)).put(p, block.defaultBlockState());
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private Map<BlockPos, BlockState> record(long key) {
        return placed.computeIfAbsent(key, k -> LevelChunk.newRecord());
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
        chunk = new LevelChunk(level, new ChunkPos(x, z), level.generator(), record(key));
        loaded.put(key, chunk);
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(level, chunk));
        return chunk;
    }

    /** Keeps exactly the wanted chunks loaded: loads the missing ones, unloads the rest. */
    public void keepLoaded(Set<Long> wanted) {
        for (LevelChunk chunk : new ArrayList<>(loaded.values())) {
            if (wanted.contains(chunk.getPos().toLong())) continue;
            changed |= chunk.isUnsaved();
            chunk.setUnsaved(false);
            loaded.remove(chunk.getPos().toLong());
            NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(level, chunk));
        }
        for (long key : wanted) {
            ChunkPos pos = new ChunkPos(key);
            load(pos.x, pos.z);
        }
    }

    /** A save writes every changed block, and the chunks then read as saved. */
    public void save() {
        for (LevelChunk chunk : loaded.values()) {
            changed |= chunk.isUnsaved();
            chunk.setUnsaved(false);
        }
        if (!changed) return;
        ListTag list = new ListTag();
        for (Map<BlockPos, BlockState> blocks : placed.values()) {
            for (var e : blocks.entrySet()) {
                CompoundTag t = new CompoundTag();
                t.putInt("x", e.getKey().getX());
                t.putInt("y", e.getKey().getY());
                t.putInt("z", e.getKey().getZ());
                t.putString("id", BuiltInRegistries.BLOCK.getKey(e.getValue().getBlock()).toString());
                list.add(t);
            }
        }
        CompoundTag root = new CompoundTag();
        root.put("blocks", list);
        try {
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(root, file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        changed = false;
    }
}
