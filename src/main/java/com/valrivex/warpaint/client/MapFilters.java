package com.valrivex.warpaint.client;

import com.valrivex.warpaint.mark.Category;
import com.valrivex.warpaint.mark.MapTool;
import com.valrivex.warpaint.mark.Mark;

import java.util.EnumSet;
import java.util.Set;

/**
 * Client-side visibility for the map: which kinds of point of interest to SHOW.
 *
 * Only pins filter, by their kind. Every other mark always shows.
 */
public final class MapFilters {
    private MapFilters() {}

    /**
     * Empty means every kind is shown at start.
     */
    private static final Set<Category> HIDDEN = EnumSet.noneOf(Category.class);

    public static boolean shows(Mark m) {
        // Marks other than pins pass whatever their category.
        return m.tool != MapTool.PIN || !HIDDEN.contains(m.category);
    }

    public static boolean isShown(Category c) {
        return !HIDDEN.contains(c);
    }

    public static void toggle(Category c) {
        // A failed remove means the kind was shown, so it gets hidden. Each call flips the state.
        if (!HIDDEN.remove(c)) HIDDEN.add(c);
    }
}
