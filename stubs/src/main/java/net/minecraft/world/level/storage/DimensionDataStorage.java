// Stand-in for the host (Minecraft 1.21): a level's saved data, each piece in <data folder>/<name>.dat as
// compressed NBT, read on first use and written back when dirty.
package net.minecraft.world.level.storage;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.saveddata.SavedData;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public class DimensionDataStorage {
    private final Path folder;
    private final HolderLookup.Provider registries;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path folder, HolderLookup.Provider registries) {
        this.folder = folder;
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData known = cache.get(name);
        if (known != null) return (T) known;
        Path file = folder.resolve(name + ".dat");
        T data;
        try {
            // The stored tag is handed to the deserializer as written, whereas Minecraft first
            // upgrades it through the factory's data fix type.
            data = Files.exists(file)
                    ? factory.deserializer().apply(NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).getCompound("data"), registries)
                    : factory.constructor().get();
        } catch (IOException e) {
            // A failed read throws here, whereas Minecraft logs the error and starts from fresh
            // data.
            throw new UncheckedIOException("Could not read " + file, e);
        }
        cache.put(name, data);
        return data;
    }

    /** Writes every dirty piece. */
    public synchronized void save() {
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            if (!e.getValue().isDirty()) continue;
            CompoundTag whole = new CompoundTag();
            whole.put("data", e.getValue().save(new CompoundTag(), registries));
            NbtUtils.addCurrentDataVersion(whole);
            try {
                Files.createDirectories(folder);
                NbtIo.writeCompressed(whole, folder.resolve(e.getKey() + ".dat"));
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
            e.getValue().setDirty(false);
        }
    }
}
