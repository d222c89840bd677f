package com.valrivex.warpaint.mark;

import com.valrivex.warpaint.Config;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/** Small shared rules about marks that more than one class has to agree on. */
public final class Marks {

    /**
     * Longest a mark's label is allowed to be, in characters.
     */
    public static final int MAX_LABEL = 256;

    /**
     * Bound on any coordinate; exists only to reject nonsense input.
     */
    private static final double WORLD_LIMIT = 3.0E7;

    private Marks() {
    }

    /**
     * Why {@code m} is not something we should store, or {@code null} when it is fine.
     */
    @Nullable
    public static String rejectReason(@Nullable Mark m) {
        if (m == null) return "no mark";
        // Fewer than two coordinates, including an empty array, is not even one point.
        if (m.pts == null || m.pts.length < 2) return "a mark needs at least one point";
        if (m.pts.length % 2 != 0) return "odd number of coordinates, points are x,z pairs";

        // Example: 6 coordinates are 3 points, which a LINE (exactly 2) refuses.
        int points = m.pts.length / 2;
        int maxPoints = Config.MAX_POINTS_PER_MARK.get();
        if (points > maxPoints) return "too many points, " + points + " > " + maxPoints;

        int needed = m.tool.pointCount();
        if (needed > 0 && points != needed)
            return m.tool + " needs exactly " + needed + " point(s), got " + points;

        for (double d : m.pts) {
            // NaN and infinities fail isFinite before the range test is reached.
            if (!Double.isFinite(d) || Math.abs(d) > WORLD_LIMIT)
                return "coordinate outside the world";
        }

        // length() counts UTF-16 units, so a character outside the BMP uses two.
        if (m.label.length() > MAX_LABEL) return "label longer than " + MAX_LABEL + " characters";
        if (m.size < 1 || m.size > 6) return "brush size " + m.size + " outside 1..6";
        if (m.authorName.length() > 64 || m.factionId.length() > 128)
            return "author or faction name implausibly long";
        return null;
    }

    /**
     * Has {@code author} reached the per-player cap of live marks in this store?
     *
     * <p>The cap counts only the given store, so it applies per dimension.
     */
    public static boolean atPlayerLimit(MarkStore store, UUID author) {
        // A count at or over the cap refuses: with a cap of 100 and 100 live marks, the next mark
        // is refused. Tombstoned marks free a slot.
        return store.countLiveBy(author) >= Config.MAX_MARKS_PER_PLAYER.get();
    }

    /** The message for a refused mark, kept beside the rule it states. */
    public static String limitMessage() {
        return "You already have " + Config.MAX_MARKS_PER_PLAYER.get()
                + " marks here, which is the limit. Remove one first.";
    }
}
