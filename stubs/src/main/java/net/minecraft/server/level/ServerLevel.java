// Stand-in for the host (Minecraft 1.21): one level of the server, with its saved data.
package net.minecraft.server.level;

import net.minecraft.core.HolderLookup;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.DimensionDataStorage;

import java.nio.file.Path;

public class ServerLevel {
    private final MinecraftServer server;
    private final DimensionDataStorage storage;

    public ServerLevel(MinecraftServer server, Path dataFolder) {
        this.server = server;
        this.storage = new DimensionDataStorage(dataFolder, HolderLookup.Provider.EMPTY);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public DimensionDataStorage getDataStorage() {
        return storage;
    }
}
