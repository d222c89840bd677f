// Stand-in for the host (Minecraft 1.21): a player on the server: their connection, op level and
// what they have been told. A player with no client keeps what it was sent.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);

    private final List<CustomPacketPayload> received = new CopyOnWriteArrayList<>();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    public boolean hasPermissions(int level) { return server.getPlayerList().opLevel(getGameProfile()) >= level; }

    /** Chat to this player: printed on the console with their name, and kept. */
    public void sendSystemMessage(Component message) {
        messages.add(message.getString());
        server.log("[to " + getGameProfile().getName() + "] " + message.getString());
    }

    public boolean hasDisconnected() { return disconnected; }

    public void disconnect() { disconnected = true; }

    /** Every payload this player's connection carried, decoded as the client got it. */
    public List<CustomPacketPayload> received() { return received; }

    public <T extends CustomPacketPayload> List<T> received(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (CustomPacketPayload p : received) if (type.isInstance(p)) out.add(type.cast(p));
        return out;
    }

    /** Every chat line and command reply this player got. */
    public List<String> messages() { return messages; }
}
