/*
 * Every 20 server ticks, builds for each player who passes the map check a list of the other
 * players in the same level whom the configured visibility rule lets them see, and sends it. Every
 * 80 ticks it also sends that level's unit hosts. Factions are looked up once per level per pass
 * into a map shared by both steps. maySee decides visibility from the viewer's and the other's
 * faction, and carryingMap decides who receives anything.
 */
package com.valrivex.warpaint.net;

import com.valrivex.warpaint.Config;
import com.valrivex.warpaint.ServerConfig;
import com.valrivex.warpaint.compat.HywUnits;
import com.valrivex.warpaint.faction.FactionRelations;
import com.valrivex.warpaint.faction.Factions;
import com.valrivex.warpaint.item.WarpaintItems;
import com.valrivex.warpaint.mark.PlayerVisibility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Once a second, sends each viewer carrying a map the players they may see in their dimension, and
 * every fourth time also the unit hosts.
 */
@EventBusSubscriber(modid = "warpaint")
public final class PresenceSync {

    private static final int EVERY_TICKS = 20;
    private static final int UNITS_EVERY_TICKS = 80;
    private static int tick;

    private PresenceSync() {
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post event) {
        // The counter is shared across all levels. 80 is a multiple of 20, so unit sends only
        // happen on ticks that pass this check.
        if (++tick % EVERY_TICKS != 0) return;

        MinecraftServer server = event.getServer();
        // Read once per pass, so every viewer in every level uses the same rule.
        PlayerVisibility rule = Config.SEE_PLAYERS.get();

        for (ServerLevel level : server.getAllLevels()) {
            List<ServerPlayer> here = level.players();
            if (here.isEmpty()) continue;

            // Each player's faction, looked up once here rather than once per viewer and other
            // pair; null is treated below as no faction.
            Map<ServerPlayer, String> factionOf = new HashMap<>();
            for (ServerPlayer p : here) {
                factionOf.put(p, Factions.provider().factionOf(server, p.getUUID()));
            }

            for (ServerPlayer viewer : here) {
                if (!carryingMap(viewer)) continue;

                List<PlayerDot> dots = new ArrayList<>();
                for (ServerPlayer other : here) {
                    if (other == viewer) continue;
                    // The cap is checked before any filtering, so a full list ends the scan. When
                    // more players are visible, those later in the level's order are dropped.
                    if (dots.size() >= PlayerDot.MAX) break;
                    if (!maySee(server, rule, factionOf.get(viewer), factionOf.get(other))) continue;
                    if (other.isSpectator()) continue;

                    String theirs = factionOf.get(other);
                    // Two null factions never count as the same. A player without a faction gets
                    // the fixed fallback colour below.
                    boolean same = theirs != null && theirs.equals(factionOf.get(viewer));
                    dots.add(new PlayerDot(
                            other.getUUID(),
                            other.getGameProfile().getName(),
                            (int) Math.floor(other.getX()),
                            (int) Math.floor(other.getZ()),
                            other.getYRot(),
                            theirs == null
                                    ? 0xC7CDD9
                                    : Factions.provider().colour(server, theirs),
                            same
                    ));
                }
                // An empty list is still sent, so the client learns that nobody is visible.
                viewer.connection.send(new WarpaintNet.Presence(dots));
            }

            if (tick % UNITS_EVERY_TICKS == 0) {
                sendUnits(server, rule, level, here, factionOf);
            }
        }
    }

    private static void sendUnits(
            MinecraftServer server,
            PlayerVisibility rule,
            ServerLevel level,
            List<ServerPlayer> here,
            Map<ServerPlayer, String> factionOf
    ) {
        // Hosts are not fetched when HywUnits is unavailable or when no player here passes the map
        // check.
        if (!HywUnits.available()) return;
        if (here.stream().noneMatch(PresenceSync::carryingMap)) return;
        Map<UUID, HywUnits.Host> hosts = HywUnits.hosts(level);

        Map<UUID, String> names = new HashMap<>();
        Map<UUID, String> factions = new HashMap<>();
        for (UUID owner : hosts.keySet()) {
            ServerPlayer online = server.getPlayerList().getPlayer(owner);
            // Owner names come from the online player, else from the server's profile cache, else
            // "?". Factions are looked up by owner UUID.
            names.put(owner, online != null
                    ? online.getGameProfile().getName()
                    : (server.getProfileCache() == null
                    ? "?"
                    : server.getProfileCache().get(owner).map(p -> p.getName()).orElse("?")));
            factions.put(owner, Factions.provider().factionOf(server, owner));
        }

        for (ServerPlayer viewer : here) {
            if (!carryingMap(viewer)) continue;
            String mine = factionOf.get(viewer);

            List<UnitDot> out = new ArrayList<>();
            for (Map.Entry<UUID, HywUnits.Host> e : hosts.entrySet()) {
                if (out.size() >= UnitDot.MAX) break;
                UUID owner = e.getKey();
                String theirs = factions.get(owner);
                // A viewer always sees their own hosts, whatever the rule, and those hosts count
                // as friendly.
                boolean own = owner.equals(viewer.getUUID());
                if (!own && !maySee(server, rule, mine, theirs)) continue;
                boolean friendly = own || (mine != null && mine.equals(theirs));
                HywUnits.Host h = e.getValue();
                out.add(new UnitDot(
                        names.get(owner), h.x(), h.z(), h.count,
                        theirs == null
                                ? 0xC7CDD9
                                : Factions.provider().colour(server, theirs),
                        friendly
                ));
            }
            viewer.connection.send(new WarpaintNet.Units(out));
        }
    }

    /**
     * Under FACTION and ALLIES, a viewer with a null faction sees nobody. A null faction on the
     * other side only fails the equality test.
     */
    private static boolean maySee(MinecraftServer server, PlayerVisibility rule, String mine, String theirs) {
        return switch (rule) {
            case NONE -> false;
            case ALL -> true;
            case FACTION -> mine != null && mine.equals(theirs);
            case ALLIES -> mine != null && (mine.equals(theirs)
                    || FactionRelations.friendly(server, mine, theirs));
        };
    }

    private static boolean carryingMap(ServerPlayer player) {
        // When the config does not require the item, every player counts as carrying it. Otherwise
        // only hotbar slots 0 to 8 and the offhand are checked, not the rest of the inventory.
        if (!ServerConfig.mapItemRequired()) return true;
        for (int i = 0; i < 9; i++) {
            if (player.getInventory().getItem(i).is(WarpaintItems.MAP.get())) return true;
        }
        return player.getOffhandItem().is(WarpaintItems.MAP.get());
    }
}
