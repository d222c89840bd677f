package com.valrivex.warpaint.mark;

/**
 * The kind of place a mark stands for.
 *
 * <p><b>Adding a category:</b> append a new value with a new id. The id is stored in NBT,
 * so changing the {@code id} of an existing value changes the category of every mark
 * already saved with it.
 */
public enum Category {

    //              id  label        glyph  colour
    NONE            (0, "Place",     "",    0xC9A227),
    TAVERN          (1, "Tavern",    "T",   0xD98C3A),
    SHOP            (2, "Shop",      "$",   0x4FB477),
    OUTPOST         (3, "Outpost",   "O",   0x5C8BD6),
    LANDMARK        (4, "Landmark",  "L",   0xE6E3DA),
    ROAD            (5, "Road",      "R",   0xA88B64),
    DANGER          (6, "Danger",    "!",   0xE04F3D),
    QUEST           (7, "Quest",     "?",   0xB07CD6);

    /**
     * Sized for ids 0 to 7; a value with id 8 or more throws during class initialisation unless
     * this array grows.
     */
    private static final Category[] BY_ID = new Category[8];
    static {
        // If two values shared an id, the later one would overwrite the earlier one here.
        for (Category c : values()) BY_ID[c.id] = c;
    }

    public final int id;
    /** The display name of the category. */
    public final String label;
    /**
     * One character that stands in for the colour, so colour alone never carries the
     * meaning.
     */
    public final String glyph;
    public final int colour;

    Category(int id, String label, String glyph, int colour) {
        this.id = id;
        this.label = label;
        this.glyph = glyph;
        this.colour = colour;
    }

    /** Tolerant: anything this build does not know is {@code NONE}, not an exception. */
    public static Category byId(int id) {
        // Out-of-range ids and unused slots both give NONE.
        return id < 0 || id >= BY_ID.length || BY_ID[id] == null ? NONE : BY_ID[id];
    }

    /**
     * Tolerant lookup by enum name; an unknown or {@code null} name is {@code NONE}.
     */
    public static Category byName(String name) {
        try {
            // valueOf matches the constant name, such as "TAVERN", not the label.
            return valueOf(name);
        } catch (IllegalArgumentException | NullPointerException e) {
            return NONE;
        }
    }
}
