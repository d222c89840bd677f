/*
 * Keeps, for each listening player, the set of senders whose pings they have muted, in one
 * instance stored in the overworld's data storage. The get method loads that instance or creates
 * it; set changes it and marks it dirty only on a real change, while hasMuted and mutedBy only
 * read it. On disk, each listener's UUID string is a key holding a list of UUID int arrays.
 */
package com.valrivex.warpaint.mark;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Who has muted whom, keyed by the listener.
 *
 * <p>Kept server-side in the overworld's data storage.
 */
public final class PingMutes extends SavedData {

    public static final String FILE = "warpaint_ping_mutes";

    /** listener to the set of senders they will not hear from. */
    private final Map<UUID, Set<UUID>> muted = new HashMap<>();

    public static PingMutes get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(new Factory<>(PingMutes::new, PingMutes::load), FILE);
    }

    private static PingMutes load(CompoundTag tag, HolderLookup.Provider registries) {
        PingMutes m = new PingMutes();
        for (String key : tag.getAllKeys()) {
            final UUID listener;
            try {
                listener = UUID.fromString(key);
            } catch (IllegalArgumentException ignored) {
                // A key that does not parse as a UUID is skipped rather than failing the whole
                // load.
                continue;
            }
            Set<UUID> set = new HashSet<>();
            ListTag list = tag.getList(key, Tag.TAG_INT_ARRAY);
            for (Tag t : list) set.add(NbtUtils.loadUUID(t));
            m.muted.put(listener, set);
        }
        return m;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        for (Map.Entry<UUID, Set<UUID>> e : muted.entrySet()) {
            ListTag list = new ListTag();
            for (UUID u : e.getValue()) list.add(NbtUtils.createUUID(u));
            // The listener is written as its UUID string, which is the form load parses back.
            tag.put(e.getKey().toString(), list);
        }
        return tag;
    }

    public boolean hasMuted(UUID listener, UUID sender) {
        Set<UUID> set = muted.get(listener);
        return set != null && set.contains(sender);
    }

    /**
     * @return whether anything actually changed, so a no-op toggle costs no save.
     */
    public boolean set(UUID listener, UUID sender, boolean mute) {
        // Creating the set first lets add and remove share one path; add returns false when the
        // sender is already muted, and remove returns false when the sender was not muted.
        Set<UUID> set = muted.computeIfAbsent(listener, k -> new HashSet<>());
        boolean changed = mute ? set.add(sender) : set.remove(sender);
        // Unmuting a listener's last sender drops the listener's entry, so a listener with no
        // mutes leaves no empty list in the save.
        if (set.isEmpty()) muted.remove(listener);
        if (changed) setDirty();
        return changed;
    }

    /** Who {@code listener} has muted. */
    public Set<UUID> mutedBy(UUID listener) {
        // When the listener has mutes, this is the stored set itself; otherwise it is an immutable
        // empty set.
        return muted.getOrDefault(listener, Set.of());
    }
}
