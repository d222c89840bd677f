/*
 * Drives a hosted server through one live history month. After the clock is advanced, the month
 * starts on overworld day 3 and counts each newly surveyed chunk as a change. /warpaint history
 * reports that state, and /warpaint history seal closes the month and resets the count. A player
 * who joins later is sent the start day, and with no website configured no sealed month is held
 * back.
 */
package com.valrivex.warpaint.history;

import static org.junit.jupiter.api.Assertions.*;

import com.valrivex.warpaint.Hosts;
import com.valrivex.warpaint.net.WarpaintNet;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

class HistoryJobTest {

    /**
     * Returns Alice's chat lines from index from onward, so each check sees only the replies to
     * one command; subList gives a view of her message list.
     */
    static List<String> said(Host h, int from) {
        List<String> m = h.player("Alice").messages();
        return m.subList(from, m.size());
    }

    @Test
    void theLiveMonthStartsOnTheOverworldDayCountsChangesAndSealsWithoutASite() {
        Host h = Hosts.start("Alice");
        // The clock is advanced before the first tick, so the live month opens on day 3 as
        // asserted below.
        h.consoleCommand("time add 72000");
        h.tick(400);
        MonthlyHistory live = h.call(() -> MonthlyHistory.get(h.server().overworld()));
        assertEquals(3, live.monthStartDay());
        assertEquals(WarbornCalendar.currentMonthKey(), live.liveMonth());
        // 441 is a 21 by 21 square of chunks, the area surveyed around Alice in 400 ticks.
        assertEquals(441, live.changedThisMonth(), "every newly surveyed chunk is a change");

        int n = h.player("Alice").messages().size();
        h.command("Alice", "/warpaint history");
        // The day time is read back through the host, so the expected date line uses the same tick
        // as the reply.
        long t = h.call(() -> h.server().overworld().getDayTime());
        assertEquals(List.of("Live month: " + WarbornCalendar.label(live.liveMonth()),
                "  " + OverworldReckoning.full(t, 3),
                "  Overworld day 3, sub-month 1 began on day 3",
                "  441 chunks changed so far this month",
                "  every sealed month is safely with the website"), said(h, n));

        n = h.player("Alice").messages().size();
        h.command("Alice", "/warpaint history seal");
        assertEquals("Sealed " + WarbornCalendar.label(live.liveMonth()) + " with 441 changed chunk(s). A new live month has begun.", said(h, n).get(0));
        // The count resets on the same MonthlyHistory object fetched earlier, so sealing works in
        // place.
        assertEquals(0, live.changedThisMonth());
        assertEquals(0, live.monthsAwaitingTheSite(), "no website: nothing is held");

        h.join("Bob");
        // Bob joins after the seal and still receives start day 3, so sealing does not move the
        // sub-month start.
        assertEquals(List.of(new WarpaintNet.Reckoning(3)), h.player("Bob").received(WarpaintNet.Reckoning.class));
        h.stop();
    }
}
