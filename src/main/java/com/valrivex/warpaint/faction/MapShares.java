package com.valrivex.warpaint.faction;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Who shares their map with whom, as a directed set: [owner] → [factions that can SEE their map].
 *
 * <p>Sharing is one-way: an owner opening its map to a reader does not open the reader's map to the owner.
 */
public final class MapShares extends SavedData {

	public static final String FILE = "warpaint_map_shares";

	/** Owner → set of factions that may see that owner's map. */
	private final Map<String, Set<String>> shares = new HashMap<>();

	public static MapShares get(MinecraftServer server) {
		return server.overworld().getDataStorage().computeIfAbsent(
				new SavedData.Factory<>(MapShares::new, MapShares::load), FILE);
	}

	private static MapShares load(CompoundTag tag, HolderLookup.Provider registries) {
		MapShares m = new MapShares();
		for (String owner : tag.getAllKeys()) {
			Set<String> to = new LinkedHashSet<>();
			ListTag list = tag.getList(owner, Tag.TAG_STRING);
			for (int i = 0; i < list.size(); i++) to.add(list.getString(i));
			// Owners with an empty list are skipped, so no owner key ever maps to an empty set;
			// set, rename and forget keep that rule too.
			if (!to.isEmpty()) m.shares.put(owner, to);
		}
		return m;
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		for (var e : shares.entrySet()) {
			ListTag list = new ListTag();
			for (String f : e.getValue()) list.add(StringTag.valueOf(f));
			tag.put(e.getKey(), list);
		}
		return tag;
	}

	/** May {@code reader} see {@code owner}'s map? False for null or empty ids. */
	public boolean shares(String owner, String reader) {
		if (owner == null || reader == null || owner.isEmpty() || reader.isEmpty()) return false;
		Set<String> to = shares.get(owner);
		return to != null && to.contains(reader);
	}

	/** @return true if anything actually changed */
	public boolean set(String owner, String reader, boolean on) {
		// This creates a set even when removing. The next lines drop it again if it is empty, so
		// removing an unknown pair leaves nothing behind and returns false.
		Set<String> to = shares.computeIfAbsent(owner, k -> new LinkedHashSet<>());
		boolean changed = on ? to.add(reader) : to.remove(reader);
		if (to.isEmpty()) shares.remove(owner);
		if (changed) setDirty();
		return changed;
	}

	/** Who {@code owner} has opened its map to. */
	public Set<String> sharedBy(String owner) {
		// This is a sorted copy, so callers can change it without touching the stored shares.
		return new TreeSet<>(shares.getOrDefault(owner, Set.of()));
	}

	/** Whose maps are opened to {@code reader}. */
	public Set<String> sharedWith(String reader) {
		Set<String> out = new TreeSet<>();
		for (var e : shares.entrySet()) if (e.getValue().contains(reader)) out.add(e.getKey());
		return out;
	}

	/** A faction changed id. Follows it through both directions. */
	public void rename(String from, String to) {
		// outgoing: who they share with
		Set<String> out = shares.remove(from);
		// If {@code to} already shares with others, the two sets are merged rather than replaced.
		if (out != null) shares.computeIfAbsent(to, k -> new LinkedHashSet<>()).addAll(out);
		// incoming: who shares THEIR map with them
		for (Set<String> readers : shares.values()) {
			// Removing before adding means a set holding both ids ends up with a single {@code
			// to}.
			if (readers.remove(from)) readers.add(to);
		}
		shares.values().removeIf(Set::isEmpty);
		// The data is marked dirty even when {@code from} appeared nowhere.
		setDirty();
	}

	/** A faction disbanded: drops it from both directions. */
	public void forget(String faction) {
		shares.remove(faction);
		for (Set<String> to : shares.values()) to.remove(faction);
		shares.values().removeIf(Set::isEmpty);
		setDirty();
	}

	/** Every faction id that appears at all, on either side. */
	public Set<String> known() {
		// Owners and readers are merged into one sorted set, so an id on both sides appears once.
		Set<String> out = new TreeSet<>(shares.keySet());
		shares.values().forEach(out::addAll);
		return out;
	}
}
