package com.valrivex.warpaint.client;

import com.valrivex.warpaint.history.OverworldReckoning;
import com.valrivex.warpaint.history.WarbornCalendar;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The Overworld's sub-month date on the client, from the month start the server synced.
 */
public final class ClientReckoning {

    /** Day the current sub-month started, as last synced; -1 while unknown. */
    private static volatile long monthStartDay = -1;

    private ClientReckoning() {}

    /**
     * A negative value leaves known() false.
     */
    public static void accept(long monthStartDay) { ClientReckoning.monthStartDay = monthStartDay; }

    public static void clear() { monthStartDay = -1; }

    public static boolean known() { return monthStartDay >= 0; }

    /** Only the Overworld has a sub-month. */
    public static boolean hasSubMonth(@Nullable ClientLevel level) {
        // ResourceKeys are interned, so comparing by identity is enough here.
        return level != null && level.dimension() == Level.OVERWORLD;
    }

    /**
     * The full date: with the sub-month in the Overworld once it is known, otherwise the
     * celestial date.
     */
    public static String full() {
        ClientLevel level = Minecraft.getInstance().level;
        // With no level loaded, there is only the celestial date.
        if (level == null) return WarbornCalendar.today();
        // Both conditions are needed. Before the first sync the Overworld also falls back to the
        // celestial date.
        if (known() && hasSubMonth(level))
            return OverworldReckoning.full(level.getDayTime(), monthStartDay);
        // Outside the Overworld there is no moon and no sub-month: only the celestial date.
        return WarbornCalendar.today();
    }

    /** The short form of {@link #full()}. */
    public static String compact() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return WarbornCalendar.todayShort();
        if (known() && hasSubMonth(level))
            return OverworldReckoning.compact(level.getDayTime(), monthStartDay);
        return WarbornCalendar.todayShort();
    }

    /** Sub-month and day, or the short celestial date where there is no sub-month. */
    public static String tiny() {
        ClientLevel level = Minecraft.getInstance().level;
        // Same fallback rule as full(), using the short celestial form.
        if (level == null || !known() || !hasSubMonth(level)) return WarbornCalendar.todayShort();
        return OverworldReckoning.subMonth(level.getDayTime(), monthStartDay) + " "
                + OverworldReckoning.dayOfSubMonth(level.getDayTime(), monthStartDay);
    }

    /** Month name only. Falls back to the celestial month name where there is no
     * sub-month. */
    public static String justSubMonth() {
        ClientLevel level = Minecraft.getInstance().level;
        // The fallback is the celestial month name, not an empty string.
        if (level == null || !known() || !hasSubMonth(level))
            return WarbornCalendar.monthName(WarbornCalendar.currentMonthKey());
        return OverworldReckoning.subMonth(level.getDayTime(), monthStartDay);
    }

    /** The moon phase's name, or empty outside the Overworld (there is no moon elsewhere). */
    public static String phase() {
        ClientLevel level = Minecraft.getInstance().level;
        // Depends only on the level, not on known(), so the phase shows even before the first
        // sync.
        return level == null || !hasSubMonth(level) ? "" : OverworldReckoning.phaseName(level.getMoonPhase());
    }
}
