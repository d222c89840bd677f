/*
 * A FactionProvider that answers every query with a constant: nobody has a faction, members or
 * officer rank, yet it reports itself available, so callers checking availability still use it.
 */
package com.valrivex.warpaint.faction;

import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * No factions available. Nobody belongs to a faction, no faction has members, and nobody is an officer.
 */
public final class NoFactions implements FactionProvider {

	/**
	 * Single shared instance; the private constructor keeps it the only one.
	 */
	public static final NoFactions INSTANCE = new NoFactions();

	private NoFactions() {}

	@Override public String id() { return "none"; }
	@Override public boolean available() { return true; }
	/**
	 * Returning null makes Exploration.ownerOf fall back to each player's personal map.
	 */
	@Override public @Nullable String factionOf(MinecraftServer server, UUID player) { return null; }
	@Override public Set<UUID> membersOf(MinecraftServer server, String factionId) { return Set.of(); }
	@Override public String displayName(MinecraftServer server, String factionId) { return factionId; }
	@Override public int colour(MinecraftServer server, String factionId) { return 0xAAAAAA; }
	@Override public boolean isOfficer(MinecraftServer server, UUID player) { return false; }
}
