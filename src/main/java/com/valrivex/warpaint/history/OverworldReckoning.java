/*
 * Turns an overworld day-time and the first day of the live Warborn month into a sub-month date.
 * The days since that start are cut into eight-day sub-months, named by cycling twelve names, with
 * a day 1 to 8 inside each. The full and compact forms put the real-clock month name from
 * WarbornCalendar in front, read again at each call.
 */
package com.valrivex.warpaint.history;

public final class OverworldReckoning {

    public static final long TICKS_PER_DAY = 24_000L;
    public static final int DAYS_PER_SUBMONTH = 8;

    /** Twelve names, cycled however many days a month runs past. */
    private static final String[] SUB_MONTHS = {
            "Creepuary", "Skelebruary", "Spidarch", "Endril", "Slimay", "Blazune",
            "Pigluly", "Ghasgust", "Witherber", "Drownober", "Zombiember", "Phantember",
    };

    private static final String[] PHASES = {
            "Full Moon", "Waning Gibbous", "Last Quarter", "Waning Crescent",
            "New Moon", "Waxing Crescent", "First Quarter", "Waxing Gibbous",
    };

    private OverworldReckoning() {}

    /** The overworld day a given day-time falls on. */
    public static long dayOf(long gameTime) {
        // floorDiv keeps negative day-times on the earlier day: -1 gives day -1, not 0.
        return Math.floorDiv(gameTime, TICKS_PER_DAY);
    }

    /** Whole days since the first day of the current Warborn month, never negative. */
    private static long since(long gameTime, long monthStartDay) {
        // A start day ahead of the given time yields 0 rather than a negative count.
        return Math.max(0, dayOf(gameTime) - monthStartDay);
    }

    /** Counted from 1. */
    public static long subMonthNumber(long gameTime, long monthStartDay) {
        // Example: 17 days since the start gives 17 / 8 = 2, plus 1, so sub-month 3.
        return since(gameTime, monthStartDay) / DAYS_PER_SUBMONTH + 1;
    }

    public static String subMonth(long gameTime, long monthStartDay) {
        // Past twelve the names wrap: sub-month 13 gives (13 - 1) % 12 = 0, the first name again.
        long index = (subMonthNumber(gameTime, monthStartDay) - 1) % SUB_MONTHS.length;
        return SUB_MONTHS[(int) index];
    }

    /** 1-8. */
    public static int dayOfSubMonth(long gameTime, long monthStartDay) {
        // Example: 17 days since the start gives 17 % 8 = 1, plus 1, so day 2.
        return (int) (since(gameTime, monthStartDay) % DAYS_PER_SUBMONTH) + 1;
    }

    /** {@code Luminary-Creepuary 3, Year 0} */
    public static String full(long gameTime, long monthStartDay) {
        int key = WarbornCalendar.currentMonthKey();
        return WarbornCalendar.monthName(key) + "-" + subMonth(gameTime, monthStartDay)
                + " " + dayOfSubMonth(gameTime, monthStartDay) + ", Year " + WarbornCalendar.yearOf(key);
    }

    /** {@code Luminary-Creepuary 3} */
    public static String compact(long gameTime, long monthStartDay) {
        return WarbornCalendar.monthName(WarbornCalendar.currentMonthKey())
                + "-" + subMonth(gameTime, monthStartDay) + " " + dayOfSubMonth(gameTime, monthStartDay);
    }

    /** {@code 3 Luminary, Year 0}: the calendar date alone, without the overworld sub-month. */
    public static String celestialOnly() {
        return WarbornCalendar.today();
    }

    public static String phaseName(int moonPhase) {
        // floorMod maps any int, negatives included, into 0-7, so -1 gives the last phase.
        return PHASES[Math.floorMod(moonPhase, PHASES.length)];
    }

    public static String[] subMonths() {
        // A copy, so callers cannot alter the shared names.
        return SUB_MONTHS.clone();
    }
}
