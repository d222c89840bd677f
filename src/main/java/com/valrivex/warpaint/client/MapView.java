package com.valrivex.warpaint.client;

import com.valrivex.warpaint.mark.Mark;
import com.valrivex.warpaint.mark.Scope;

/**
 * Which scopes the panel shows right now: everything, only faction marks, or
 * everything that is not a faction mark.
 *
 * Client-side only; it filters what the client already has.
 */
public enum MapView {
    ALL("Everything"),
    FACTION("Faction map"),
    GLOBAL("Global map");

    public final String label;

    MapView(String label) { this.label = label; }

    /**
     * One shared view for every panel, starting at ALL.
     */
    private static MapView current = ALL;

    public static MapView current() { return current; }

    public static void cycle() {
        MapView[] all = values();
        // Steps in declaration order and wraps from GLOBAL back to ALL.
        current = all[(current.ordinal() + 1) % all.length];
    }

    /** Whether a mark of this scope is visible in this view. */
    public boolean shows(Scope scope) {
        return switch (this) {
            case ALL -> true;
            case FACTION -> scope == Scope.FACTION;
            // Personal and pending-public marks both count as global here.
            case GLOBAL -> scope != Scope.FACTION;
        };
    }

    public boolean shows(Mark m) {
        return switch (this) {
            case ALL -> true;
            case FACTION -> m.scope == Scope.FACTION;
            case GLOBAL -> m.scope != Scope.FACTION;
        };
    }

    public static void set(MapView view) { current = view; }
}
