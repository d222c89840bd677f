package com.valrivex.warpaint.mark;

/**
 * How far a player is prepared to share their position on the map.
 *
 * <p>Ordered most private to widest.
 */
public enum PlayerVisibility {
    /**
     * ordinal() and compareTo follow this declaration order, so reordering changes them.
     */
    NONE,
    FACTION,
    ALLIES,
    ALL
}
