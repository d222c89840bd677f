/*
 * Checks the Presence and Units packets that reach players carrying the map, always reading the
 * last one each player received. The first test switches SEE_PLAYERS to ALLIES and sets it to
 * FACTION before stopping. The second checks that troops raised by a faction member reach that
 * faction and no other.
 */
package com.valrivex.warpaint.compat;

import static org.junit.jupiter.api.Assertions.*;

import com.valrivex.warpaint.Config;
import com.valrivex.warpaint.Hosts;
import com.valrivex.warpaint.mark.PlayerVisibility;
import com.valrivex.warpaint.net.PlayerDot;
import com.valrivex.warpaint.net.UnitDot;
import com.valrivex.warpaint.net.WarpaintNet;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Players and troops on the map, with factions and soldiers from the stand-ins. */
class PresenceJobTest {

    static <T> T latest(List<T> sent) {
        // Takes the last packet received. It throws when nothing has been received, so a test
        // fails there if no packet arrived.
        return sent.get(sent.size() - 1);
    }

    @Test
    void underAlliesAnotherFactionShowsOnlyWhenBothSidesDeclareFriendly() {
        Host h = Hosts.start("Alice", "Bob");
        Config.SEE_PLAYERS.set(PlayerVisibility.ALLIES);
        h.consoleCommand("give Alice warpaint:warpaint_map");
        h.command("Alice", "/faction create Red");
        h.command("Bob", "/faction create Blue");
        h.command("Alice", "/faction relation Blue friendly");
        h.tick(20);
        // Only Alice has declared friendly, so with a one-sided relation Bob is not sent to her.
        assertEquals(List.of(), latest(h.player("Alice").received(WarpaintNet.Presence.class)).dots());

        h.command("Bob", "/faction relation Red friendly");
        h.tick(20);
        List<PlayerDot> dots = latest(h.player("Alice").received(WarpaintNet.Presence.class)).dots();
        // Once both sides declare friendly, Bob shows in Blue's colour and is marked as not of
        // Alice's faction.
        assertEquals(List.of("Bob"), dots.stream().map(PlayerDot::name).toList());
        assertEquals(0x3B7DD8, dots.get(0).colour(), "Blue's colour");
        assertFalse(dots.get(0).sameFaction());
        Config.SEE_PLAYERS.set(PlayerVisibility.FACTION);
        h.stop();
    }

    @Test
    void troopsReachTheirFactionWithTheirOwnersNameAndCount() {
        Host h = Hosts.start("Alice", "Bob", "Carol");
        h.consoleCommand("give Alice warpaint:warpaint_map");
        h.consoleCommand("give Carol warpaint:warpaint_map");
        h.command("Alice", "/faction create Red");
        h.command("Bob", "/faction join Red");
        h.command("Carol", "/faction create Blue");
        // The raise command returns the number of troops raised, here 3.
        assertEquals(3, h.command("Bob", "/hyw raise 3"));
        h.tick(80);
        UnitDot bobs = latest(h.player("Alice").received(WarpaintNet.Units.class)).units().get(0);
        assertEquals("Bob", bobs.commander());
        assertEquals(3, bobs.count());
        assertEquals(0xD64541, bobs.colour(), "Red's colour");
        assertTrue(bobs.friendly());
        // Carol, in Blue, still receives Units packets, but the latest one lists no troops.
        assertEquals(List.of(), latest(h.player("Carol").received(WarpaintNet.Units.class)).units());
        h.stop();
    }
}
