package com.valrivex.warpaint.faction;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Pluggable faction membership + officer-rank lookup.
 *
 *  - {@link #factionOf} — a player's faction id; null = factionless.
 *  - {@link #roster} — every faction and its owner, where the provider can enumerate.
 *  - {@link #isOfficer} — whether a player is the owner or an officer of their faction.
 *
 * Implementations are expected to degrade to a safe "factionless / not officer" answer (see
 * {@link NoFactions}) rather than throwing when the faction mod is absent or its API has moved.
 */
public interface FactionProvider {
    /** Short id of the backing mod, for logs/status. */
    String id();

    /** True when the backing faction mod is present and its API wired up. */
    boolean available();

    /** The internal id of the faction this player belongs to, or null when factionless. */
    @Nullable String factionOf(MinecraftServer server, UUID player);

    /** Every member's UUID of the given internal faction id. */
    Set<UUID> membersOf(MinecraftServer server, String factionId);

    /** Human-readable faction name. */
    String displayName(MinecraftServer server, String factionId);

    /** Faction colour (RGB). */
    int colour(MinecraftServer server, String factionId);

    /** Whether the player holds owner or officer rank in their faction. */
    boolean isOfficer(MinecraftServer server, UUID player);

    /** Every faction_name -> owner UUID on the server; null when the provider cannot enumerate. */
    default @Nullable Map<String, UUID> roster(MinecraftServer server) {
        // Returning null means "cannot enumerate", and FactionLifecycle.reconcile then skips
        // entirely.
        return null;
    }

    /** Whether a faction id exists with at least one member. */
    default boolean exists(MinecraftServer server, String factionId) {
        // A faction with no members, or one the provider cannot list members for, reads as not
        // existing.
        return factionId != null && !factionId.isEmpty() && !membersOf(server, factionId).isEmpty();
    }

    /** True when both players are in the same faction. */
    default boolean sameFaction(MinecraftServer server, UUID a, UUID b) {
        String fa = factionOf(server, a);
        // Two factionless players are never in the same faction, because a null id returns false.
        return fa != null && fa.equals(factionOf(server, b));
    }
}
