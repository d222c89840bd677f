package com.valrivex.warpaint.mark;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/**
 * One thing drawn on a map.
 *
 * <p>{@link #pts} are flat {@code x0,z0,x1,z1,...} pairs; no {@code y} is stored.
 */
public final class Mark {

    /** Where the mark was created. */
    public enum Origin {
        GAME(0), WEB(1);

        public final int id;

        Origin(int id) {
            this.id = id;
        }

        public static Origin byId(int id) {
            // Every id other than 1, including a missing field read as 0, is GAME.
            return id == 1 ? WEB : GAME;
        }
    }

    public final UUID id;
    public Scope scope; // mutable
    public final MapTool tool;
    public final int colour;
    public final int size;
    public final String label;
    /**
     * The length is twice the point count; two points are four doubles.
     */
    public final double[] pts;
    public final ResourceLocation dimension;
    public final UUID author;
    public final String authorName;
    public String factionId; // mutable
    public final long createdAt;
    /** {@code 0} while live; a removed mark keeps its entry as a tombstone. */
    public long removedAt;
    public final Origin origin;
    /** Bumped on every mutation: removal and faction retag. */
    public long rev;

    /** What kind of place this is. */
    public Category category = Category.NONE;
    /** Free-form notes on the mark. */
    public String lore = "";
    public static final int MAX_LORE = 280;

    public Mark(UUID id, Scope scope, MapTool tool, int colour, int size, String label, double[] pts,
                ResourceLocation dimension, UUID author, String authorName, String factionId,
                long createdAt, long removedAt, Origin origin, long rev) {
        this.id = id;
        this.scope = scope;
        this.tool = tool;
        this.colour = colour;
        this.size = size;
        // A null label, author name or faction is stored as "", so later code can call string
        // methods on them without null checks.
        this.label = label == null ? "" : label;
        this.pts = pts;
        this.dimension = dimension;
        this.author = author;
        this.authorName = authorName == null ? "" : authorName;
        this.factionId = factionId == null ? "" : factionId;
        this.createdAt = createdAt;
        this.removedAt = removedAt;
        this.origin = origin;
        this.rev = rev;
    }

    /** Has this mark not been tombstoned? */
    public boolean isLive() {
        // Any non-zero removedAt counts as removed, so a removal time of 0 cannot be told apart
        // from a live mark.
        return removedAt == 0L;
    }

    public CompoundTag toNbt() {
        CompoundTag t = new CompoundTag();
        t.putUUID("id", id);
        t.putInt("scope", scope.id);
        t.putInt("tool", tool.id);
        t.putInt("colour", colour);
        t.putInt("size", size);
        t.putString("label", label);
        t.putString("dim", dimension.toString());
        t.putUUID("author", author);
        t.putString("authorName", authorName);
        t.putString("faction", factionId);
        t.putLong("createdAt", createdAt);
        t.putLong("removedAt", removedAt);
        t.putInt("origin", origin.id);
        t.putLong("rev", rev);
        t.putInt("category", category.id);
        // Lore is left out when empty; fromNbt reads its absence back as "".
        if (!lore.isEmpty()) t.putString("lore", lore);
        // Points are written as raw 64-bit patterns so each double round-trips bit for bit.
        t.putLongArray("pts", pack(pts));
        return t;
    }

    public static Mark fromNbt(CompoundTag t) {
        ResourceLocation dim = ResourceLocation.tryParse(t.getString("dim"));
        // An unparseable dimension string falls back to minecraft:overworld rather than failing
        // the load.
        if (dim == null) dim = ResourceLocation.withDefaultNamespace("overworld");

        Mark m = new Mark(
                t.getUUID("id"),
                Scope.byId(t.getInt("scope")),
                MapTool.byId(t.getInt("tool")),
                t.getInt("colour"),
                t.getInt("size"),
                t.getString("label"),
                unpack(t.getLongArray("pts")),
                dim,
                t.getUUID("author"),
                t.getString("authorName"),
                t.getString("faction"),
                t.getLong("createdAt"),
                t.getLong("removedAt"),
                Origin.byId(t.getInt("origin")),
                t.getLong("rev"));

        // A missing category reads as 0, which is NONE, and a missing lore as "",
        // so marks saved without these fields load unchanged.
        m.category = Category.byId(t.getInt("category"));
        m.lore = t.getString("lore");
        return m;
    }

    /** Exact lossless pack of the IEEE-754 bits. */
    private static long[] pack(double[] in) {
        long[] out = new long[in.length];
        // Example: 0.5 becomes 0x3FE0000000000000. NaN payloads are kept too, unlike with
        // doubleToLongBits.
        for (int i = 0; i < in.length; i++) out[i] = Double.doubleToRawLongBits(in[i]);
        return out;
    }

    private static double[] unpack(long[] in) {
        double[] out = new double[in.length];
        for (int i = 0; i < in.length; i++) out[i] = Double.longBitsToDouble(in[i]);
        return out;
    }

    @Override
    public String toString() {
        // The author's name and the label are included as stored.
        return "Mark[" + tool + " " + scope + " by " + authorName
                + (label.isEmpty() ? "" : " \"" + label + "\"")
                + (category == Category.NONE ? "" : " " + category)
                + (lore.isEmpty() ? "" : " +lore") + "]";
    }
}
