/*
 * Checks player dots. A player carrying the map item gets a Presence packet every second listing
 * the players the visibility rule allows, while a player without the item gets none. Switching the
 * rule to NONE keeps the packets coming, but they carry no dots.
 */
package com.valrivex.warpaint.net;

import static org.junit.jupiter.api.Assertions.*;

import com.valrivex.warpaint.Config;
import com.valrivex.warpaint.Hosts;
import com.valrivex.warpaint.client.ClientPlayers;
import com.valrivex.warpaint.mark.PlayerVisibility;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

class PresenceJobTest {

    static List<WarpaintNet.Presence> presence(Host h, String name) {
        return h.player(name).received(WarpaintNet.Presence.class);
    }

    @Test
    void mapCarriersGetTheDotsTheRuleLetsThemSeeEachSecond() {
        Host h = Hosts.start("Alice", "Bob");
        Config.SEE_PLAYERS.set(PlayerVisibility.ALL);
        h.consoleCommand("give Alice warpaint:warpaint_map");
        h.consoleCommand("tp Bob 40 70 24");
        // Forty ticks are two seconds, so Alice has received two packets.
        h.tick(40);
        assertEquals(2, presence(h, "Alice").size(), "once a second");
        PlayerDot bob = presence(h, "Alice").get(1).dots().get(0);
        // Dots carry block coordinates, here Bob's x 40 and z 24, and sameFaction is false for
        // these two players.
        assertEquals(List.of("Bob", 40, 24, false), List.of(bob.name(), bob.x(), bob.z(), bob.sameFaction()));
        // The client-side list holds the same dot Alice last received.
        assertEquals(List.of(bob), h.call(ClientPlayers::visible));
        assertTrue(presence(h, "Bob").isEmpty(), "no Faction Map, no dots while the item is required");

        Config.SEE_PLAYERS.set(PlayerVisibility.NONE);
        // One more second after the switch brings a third packet, which has no dots.
        h.tick(20);
        assertEquals(List.of(), presence(h, "Alice").get(2).dots());
        h.stop();
    }
}
