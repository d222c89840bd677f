// Stand-in for the host (Minecraft 1.21): who runs a command, where, and at what permission level.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permission;

    private CommandSourceStack(MinecraftServer server, ServerPlayer player, int permission) {
        this.server = server;
        this.player = player;
        this.permission = permission;
    }

    /** The server console: level 4, in the overworld at its spawn. */
    public static CommandSourceStack console(MinecraftServer server) {
        return new CommandSourceStack(server, null, 4);
    }

    /** A player, at their op level. */
    public static CommandSourceStack of(ServerPlayer player) {
        return new CommandSourceStack(player.server, player, player.server.getPlayerList().opLevel(player.getGameProfile()));
    }

    public MinecraftServer getServer() { return server; }

    public boolean hasPermission(int level) { return permission >= level; }

    public ServerPlayer getPlayer() { return player; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    public ServerLevel getLevel() { return player != null ? player.serverLevel() : server.overworld(); }

    public Vec3 getPosition() {
        if (player != null) return player.position();
        var spawn = server.overworld().getSharedSpawnPos();
        return new Vec3(spawn.getX(), spawn.getY(), spawn.getZ());
    }

    public String getTextName() { return player != null ? player.getGameProfile().getName() : "Server"; }

    /** Feedback to the source; with broadcast, other online operators see it too, in brackets. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        Component text = message.get();
        tell(text);
        if (!broadcastToAdmins) return;
        // The game also sends this note gray and italic, only while the sendCommandFeedback rule
        // is on, and logs it to the server console; this stub does neither.
        for (ServerPlayer op : server.getPlayerList().getPlayers()) {
            if (op != player && op.hasPermissions(2))
                op.sendSystemMessage(Component.literal("[" + getTextName() + ": " + text.getString() + "]"));
        }
    }

    public void sendFailure(Component message) { tell(message); }

    private void tell(Component text) {
        if (player != null) player.sendSystemMessage(text);
        else server.log(text.getString());
    }
}
