// Stand-in for the host (Minecraft 1.21): the players online, the view distance and the op levels.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, Integer> ops = new ConcurrentHashMap<>();
    private int viewDistance = 10;

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public int getPlayerCount() { return players.size(); }

    public int getViewDistance() { return viewDistance; }

    /**
     * Only the number is stored here, while the real PlayerList also sends the new radius to every
     * player and passes it to each level's chunk source.
     */
    public void setViewDistance(int chunks) { viewDistance = chunks; }

    public boolean isOp(GameProfile profile) { return ops.containsKey(profile.getId()); }

    public int opLevel(GameProfile profile) { return ops.getOrDefault(profile.getId(), 0); }

    public void op(GameProfile profile, int level) { ops.put(profile.getId(), level); }

    public void deop(GameProfile profile) { ops.remove(profile.getId()); }
}
