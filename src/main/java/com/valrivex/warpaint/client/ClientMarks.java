package com.valrivex.warpaint.client;

import com.valrivex.warpaint.mark.Mark;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Everything the client knows about: places, and pings on them.
 *
 * <p>Places come as a whole set or one at a time (add, update, remove); pings are
 * short-lived markers on a spot, kept apart from the places.</p>
 */
public final class ClientMarks {

    private ClientMarks() {}

    /** A ping, held until a wall-clock time rather than for a number of ticks. */
    public record Ping(double x, double y, double z, int colour, String by, long expiresAtMs) {
        /** Expired by the wall clock, so a ping still dies when nothing is ticking. */
        public boolean expired(long nowMs) {
            return nowMs >= expiresAtMs;
        }
    }

    /** The known places, in the order they arrived. */
    private static final Map<UUID, Mark> MARKS = new LinkedHashMap<>();

    /** Pings currently on the map. */
    public static final List<Ping> PINGS = new ArrayList<>();

    // ---- Places ----

    synchronized public static void replaceAll(List<Mark> marks) {
        MARKS.clear();
        // With duplicate ids in the list, the later Mark wins and keeps the earlier one's
        // position.
        for (Mark m : marks) MARKS.put(m.id, m);
    }

    synchronized public static void put(Mark m) { MARKS.put(m.id, m); }
    synchronized public static void remove(UUID id) { MARKS.remove(id); }

    /**
     * A copy, so callers can iterate without holding the class lock.
     */
    synchronized public static List<Mark> all() { return new ArrayList<>(MARKS.values()); }

    synchronized public static int count() { return MARKS.size(); }

    synchronized public static void clear() {
        MARKS.clear();
        PINGS.clear();
    }

    // ---- Pings ----

    synchronized public static void addPing(Ping p) {
        PINGS.add(p);
    }

    /** Drop expired pings. */
    synchronized public static void expirePings(long nowMs) {
        // A ping whose expiry equals nowMs is dropped, matching expired().
        PINGS.removeIf(p -> p.expired(nowMs));
    }
}
