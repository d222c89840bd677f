// Stand-in for the host (Minecraft 1.21): a list tag whose elements all share one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> items = new ArrayList<>();
    private byte type = TAG_END;

    @Override public byte getId() { return TAG_LIST; }

    public byte getElementType() { return type; }

    @Override public Tag get(int i) { return items.get(i); }

    @Override public int size() { return items.size(); }

    @Override public void add(int i, Tag tag) {
        if (type != TAG_END && tag.getId() != type)
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        type = tag.getId();
        items.add(i, tag);
    }

    /**
     * Unlike the game's ListTag, removing the last element leaves the element type set, so a tag
     * of another type still cannot be added afterwards.
     */
    @Override public Tag remove(int i) { return items.remove(i); }

    public CompoundTag getCompound(int i) {
        return i >= 0 && i < items.size() && items.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public String getString(int i) {
        return i >= 0 && i < items.size() && items.get(i) instanceof StringTag s ? s.value() : "";
    }

    @Override public void write(DataOutput out) throws IOException {
        out.writeByte(items.isEmpty() ? TAG_END : type);
        out.writeInt(items.size());
        for (Tag t : items) t.write(out);
    }

    @Override public Tag copy() {
        ListTag l = new ListTag();
        for (Tag t : items) l.add(t.copy());
        return l;
    }
}
