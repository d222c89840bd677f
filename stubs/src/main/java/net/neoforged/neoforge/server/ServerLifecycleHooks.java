// Stand-in for the host (NeoForge 21.1): the server that is running now, if any.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
    private static MinecraftServer current;

    private ServerLifecycleHooks() {}

    public static MinecraftServer getCurrentServer() {
        return current;
    }

    /** Set by the stand-in server as it starts and cleared as it stops. */
    public static void setCurrentServer(MinecraftServer server) {
        current = server;
    }
}
