/*
 * Checks both calendars with worked values. Month keys count real months in UTC from the
 * calendar's epoch, twelve to a year, and negative keys wrap back into earlier years. The
 * overworld reckoning splits game days into sub-months counted from a given start day, and it also
 * names moon phases.
 */
package com.valrivex.warpaint.history;

import static org.junit.jupiter.api.Assertions.*;

import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;

class CalendarTest {

    @Test
    void monthKeysCountFromTheEpochAndWrapBackwards() {
        // Year 1, month 2 gives key 14, which is 1 * 12 + 2, so month numbers inside a year start
        // from 0.
        assertEquals(14, WarbornCalendar.monthKey(1, 2));
        assertEquals("Sangarch, Year 1", WarbornCalendar.label(14));
        // Key -1 lies in year -1 and carries the last month's name, so keys are split with floor
        // division and not truncated toward zero.
        assertEquals(-1, WarbornCalendar.yearOf(-1));
        assertEquals("Wreathember", WarbornCalendar.monthName(-1));
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("UTC"));
        assertEquals((now.getYear() - 2025) * 12 + now.getMonthValue() - 1, WarbornCalendar.currentMonthKey());
    }

    @Test
    void reckoningCountsDaysFromTheMonthStart() {
        long day = OverworldReckoning.TICKS_PER_DAY;
        assertEquals(-1, OverworldReckoning.dayOf(-1));
        // Tick -1 reads as day -1, so days are floored here too.
        assertEquals(2, OverworldReckoning.dayOf(50_000));
        assertEquals(1, OverworldReckoning.subMonthNumber(5 * day, 10), "before the start reads as the first day");
        assertEquals(1, OverworldReckoning.dayOfSubMonth(5 * day, 10));
        // With a start on day 10, day 18 opens sub-month 2 and day 20 is its third day, which fits
        // eight-day sub-months: days 10 to 17 form the first and days 18 to 25 the second.
        assertEquals(2, OverworldReckoning.subMonthNumber(18 * day, 10));
        assertEquals("Skelebruary", OverworldReckoning.subMonth(18 * day, 10));
        assertEquals(3, OverworldReckoning.dayOfSubMonth(20 * day, 10));
        // With a start on day 0, day 96 is twelve whole eight-day sub-months in, which puts it in
        // the thirteenth.
        assertEquals("Creepuary", OverworldReckoning.subMonth(96 * day, 0), "the thirteenth sub-month wraps");
        assertEquals("Waxing Gibbous", OverworldReckoning.phaseName(-1));
        // The full date ends with the sub-month, the day within it and the year of the current
        // real month key, so overworld dates carry the real-world calendar year.
        assertTrue(OverworldReckoning.full(20 * day, 10).endsWith("-Skelebruary 3, Year " + WarbornCalendar.yearOf(WarbornCalendar.currentMonthKey())));
    }
}
