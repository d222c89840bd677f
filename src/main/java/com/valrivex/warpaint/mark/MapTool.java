package com.valrivex.warpaint.mark;

/**
 * What kind of mark a stroke draws.
 *
 * <p>The numeric {@link #id} is a storage contract, not an ordering: it is written into
 * the mark's NBT. New tools are appended. An existing id must never change meaning, or
 * every mark of that kind already saved silently becomes a different shape.
 */
public enum MapTool {
    FREEHAND(0, false),
    LINE(1, false),
    ARROW(2, false),
    BOX(3, false),
    CIRCLE(4, false),
    TEXT(5, true),
    PIN(6, true);

    /**
     * Sized to the value count, so ids must stay dense from 0; an id at or past the count throws
     * during class initialisation.
     */
    private static final MapTool[] BY_ID = new MapTool[values().length];

    static {
        for (MapTool t : values()) BY_ID[t.id] = t;
    }

    public final int id;
    private final boolean placed;

    MapTool(int id, boolean placed) {
        this.id = id;
        this.placed = placed;
    }

    /** Tolerant: an unrecognised or corrupt value is a freehand stroke, never an exception. */
    public static MapTool byId(int id) {
        return id < 0 || id >= BY_ID.length || BY_ID[id] == null ? FREEHAND : BY_ID[id];
    }

    /**
     * Placed tools are single-click objects: a text label or a pin.
     */
    public boolean isPlaced() {
        return placed;
    }

    /** Expected point count for fixed-arity tools; {@code 0} means any number of points. */
    public int pointCount() {
        // There is no default branch, so a new tool fails to compile here until it is given a
        // count.
        return switch (this) {
            case FREEHAND -> 0;
            case TEXT, PIN -> 1;
            case LINE, ARROW, BOX, CIRCLE -> 2;
        };
    }
}
