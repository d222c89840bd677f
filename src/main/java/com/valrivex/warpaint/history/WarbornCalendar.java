package com.valrivex.warpaint.history;

import java.time.ZoneId;
import java.time.ZonedDateTime;

/**
 * The calendar the gallery is dated by.
 *
 * <p>A fixed twelve-month year following the real-world calendar in UTC. <b>Never a moon
 * cycle</b>.</p>
 *
 * <p>The clock it is counted from is the real one, so a month ends whether anybody was playing
 * or not.</p>
 *
 * <p>Keyed by an <i>absolute</i> month count rather than the month's position in a year,
 * because the latter repeats every twelve months. A key has to mean one month and no other.</p>
 */
public final class WarbornCalendar {

    /** The real year that is called Year 0. */
    public static final int EPOCH_YEAR = 2025;

    /**
     * Index 0 is January, with one name for each real month.
     */
    private static final String[] MONTHS = {
            /* 1 */  "Luminary",
            /* 2 */  "Fieshuary",
            /* 3 */  "Sangarch",
            /* 4 */  "Ghustril",
            /* 5 */  "Primay",
            /* 6 */  "Permune",
            /* 7 */  "Imperuly",
            /* 8 */  "Forgust",
            /* 9 */  "Xerember",
            /* 10 */ "Mortober",
            /* 11 */ "Netherber",
            /* 12 */ "Wreathember",
    };

    /**
     * In UTC, a month turns at UTC midnight whatever the host's zone.
     */
    private static final ZoneId ZONE = ZoneId.of("UTC");

    private WarbornCalendar() {}

    /** The absolute month count for right now: {@code (year-EPOCH)*12 + (month-1)}. */
    public static int currentMonthKey() {
        return monthKey(ZonedDateTime.now(ZONE));
    }

    /** The absolute month count of one clock reading. */
    private static int monthKey(ZonedDateTime now) {
        // March 2026 gives (2026 - 2025) * 12 + 2 = 14.
        return monthKey(now.getYear() - EPOCH_YEAR, now.getMonthValue() - 1);
    }

    /** @param warbornYear 0 is 2025 */
    public static int monthKey(int warbornYear, int monthIndex) {
        return warbornYear * 12 + monthIndex;
    }

    /** The Warborn year a month falls in, counted from 0. */
    public static int yearOf(int monthKey) {
        // floorDiv and floorMod handle keys from before the epoch: key -1 is year -1, Wreathember.
        return Math.floorDiv(monthKey, 12);
    }

    /** 0-11. */
    public static int monthIndexOf(int monthKey) {
        return Math.floorMod(monthKey, 12);
    }

    public static String monthName(int monthKey) {
        return MONTHS[monthIndexOf(monthKey)];
    }

    /** {@code Luminary, Year 0} */
    public static String label(int monthKey) {
        return monthName(monthKey) + ", Year " + yearOf(monthKey);
    }

    /** {@code 4 Luminary, Year 0} — the day of the month, then the month. */
    public static String today() {
        // One clock reading gives both the day and the month, so a month's turn cannot mix them.
        ZonedDateTime now = ZonedDateTime.now(ZONE);
        return now.getDayOfMonth() + " " + label(monthKey(now));
    }

    /** {@code 4 Luminary} */
    public static String todayShort() {
        ZonedDateTime now = ZonedDateTime.now(ZONE);
        return now.getDayOfMonth() + " " + monthName(monthKey(now));
    }
}
