// Stand-in for the host (Minecraft 1.21): the server, holding its levels under one world folder.
package net.minecraft.server;

import net.minecraft.server.level.ServerLevel;

import java.nio.file.Path;

public class MinecraftServer {
    private final ServerLevel overworld;

    public MinecraftServer(Path worldDir) {
        this.overworld = new ServerLevel(this, worldDir.resolve("data"));
    }

    public ServerLevel overworld() {
        return overworld;
    }
}
