package com.valrivex.warpaint.client;

import com.valrivex.warpaint.net.UnitDot;

import java.util.List;

/**
 * The most recent unit map from the server, as far as the client knows.
 *
 * Replaced, never merged: a dot the server did not send has gone.
 */
public final class ClientUnits {
    private ClientUnits() {}

    private static volatile List<UnitDot> units = List.of();
    private static volatile long updatedAt;

    public static void accept(List<UnitDot> incoming) {
        // Copied, so later changes to the caller's list never show here. List.copyOf rejects a
        // null list or null elements.
        units = List.copyOf(incoming);
        updatedAt = System.currentTimeMillis();
    }

    public static List<UnitDot> visible() {
        // Stale data is worse than no data: if the line went quiet, stop showing
        // dots for people who may have gone long ago.
        if (System.currentTimeMillis() - updatedAt > 10_000) return List.of();
        return units;
    }

    public static void clear() {
        units = List.of();
        // With updatedAt at 0, visible() also returns an empty list until the next accept().
        updatedAt = 0L;
    }
}
