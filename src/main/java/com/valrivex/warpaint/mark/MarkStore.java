package com.valrivex.warpaint.mark;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Every mark in one dimension, saved as plain NBT in the level's data storage.
 *
 * <h2>Deletion is a tombstone</h2>
 * <p>A removed mark is not dropped; {@link Mark#removedAt} is set instead and the mark's
 * {@link Mark#rev} is bumped, so the removal itself is kept in the store.</p>
 */
public final class MarkStore extends SavedData {

    /**
     * The file is per level, so each dimension has its own store under this name.
     */
    public static final String FILE = "warpaint_marks";

    /**
     * Insertion order is kept, so save writes marks in the order they were first put and load
     * restores that order. Replacing an existing id keeps its old position.
     */
    private final Map<UUID, Mark> marks = new LinkedHashMap<>();

    public static MarkStore get(ServerLevel level) {
        return level.getDataStorage()
                .computeIfAbsent(new Factory<>(MarkStore::new, MarkStore::load), FILE);
    }

    private static MarkStore load(CompoundTag tag, HolderLookup.Provider registries) {
        MarkStore store = new MarkStore();
        // A missing list reads as empty, giving an empty store.
        ListTag list = tag.getList("marks", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            Mark m = Mark.fromNbt(list.getCompound(i));
            store.marks.put(m.id, m);
        }
        return store;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Mark m : marks.values()) list.add(m.toNbt());
        tag.put("marks", list);
        return tag;
    }

    /** Every mark this dimension holds, tombstones included. */
    public Collection<Mark> all() {
        // This is a live view of the map. Mutating a returned mark's fields does not mark the
        // store dirty.
        return marks.values();
    }

    public Mark byId(UUID id) {
        // Returns null when the id is unknown; tombstones are returned too.
        return marks.get(id);
    }

    public void put(Mark mark) {
        // A mark with the same id replaces the earlier one.
        marks.put(mark.id, mark);
        setDirty();
    }

    /**
     * Tombstone {@code id}. Returns {@code true} only when a live mark was actually removed, so
     * a missing mark and an already removed one give the same answer.
     */
    public boolean remove(UUID id, long when) {
        Mark m = marks.get(id);
        if (m == null || !m.isLive()) return false;
        // when must be non-zero; 0 would leave the mark reading as live while this still returns
        // true.
        m.removedAt = when;
        m.rev++;
        setDirty();
        return true;
    }

    /**
     * Repoint every mark of faction {@code from} at faction {@code to} in one pass.
     *
     * @return the marks that changed.
     */
    public List<Mark> retag(String from, String to) {
        List<Mark> changed = new ArrayList<>();
        for (Mark m : marks.values()) {
            // Tombstones are retagged too, and each changed mark gets a rev bump.
            if (m.factionId.equals(from)) {
                m.factionId = to;
                m.rev++;
                changed.add(m);
            }
        }
        if (!changed.isEmpty()) setDirty();
        return changed;
    }

    /**
     * How many <i>live</i> marks {@code author} already has here; tombstones do not count.
     */
    public int countLiveBy(UUID author) {
        int n = 0;
        for (Mark m : marks.values()) if (m.isLive() && m.author.equals(author)) n++;
        return n;
    }

    /** Live marks plus tombstones. */
    public int size() {
        return marks.size();
    }

    /** Live marks only. */
    public List<Mark> live() {
        List<Mark> out = new ArrayList<>();
        for (Mark m : marks.values()) if (m.isLive()) out.add(m);
        return out;
    }
}
