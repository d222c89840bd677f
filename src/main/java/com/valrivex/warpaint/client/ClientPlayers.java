package com.valrivex.warpaint.client;

import com.valrivex.warpaint.net.PlayerDot;

import java.util.List;

/** The player dots the server last sent. */
public final class ClientPlayers {
    /**
     * Replaced whole on each push, so readers see either the old list or the new one, never a mix.
     */
    private static volatile List<PlayerDot> dots = List.of();
    private static volatile long updatedAt;

    private ClientPlayers() {}

    public static void accept(List<PlayerDot> incoming) {
        // A copy, so later changes to the caller's list do not show here. List.copyOf throws on a
        // null element.
        dots = List.copyOf(incoming);
        updatedAt = System.currentTimeMillis();
    }

    /** Players the map may show right now. Empty once nothing has arrived for five seconds,
     *  so the last dots do not linger after the feed stops. */
    public static List<PlayerDot> visible() {
        // After clear() updatedAt is 0, so this is empty until the next push.
        return System.currentTimeMillis() - updatedAt > 5_000 ? List.of() : dots;
    }

    public static int count() { return visible().size(); }

    public static void clear() { dots = List.of(); updatedAt = 0; }
}
