/*
 * Renames and disbands factions through faction commands and checks what the map keeps. A renamed
 * faction's marks, explored ground and shares move to the new name, and the link token for the old
 * name changes. A disbanded faction's marks are retired at the disband event, or, when the last
 * member simply leaves, by a later check after ticks pass. factionOf reads the faction id of the
 * live overworld mark with a given label.
 */
package com.valrivex.warpaint.faction;

import static org.junit.jupiter.api.Assertions.*;

import com.valrivex.warpaint.Config;
import com.valrivex.warpaint.Hosts;
import com.valrivex.warpaint.fog.Exploration;
import com.valrivex.warpaint.link.MapLinks;
import com.valrivex.warpaint.mark.MarkStore;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Renamed and disbanded factions, as the faction mod's stand-in renames and disbands them. */
class FactionLifecycleTest {

    static String factionOf(Host h, String label) {
        // Throws if no live mark has the label.
        return h.call(() -> MarkStore.get(h.server().overworld()).live().stream()
                .filter(m -> m.label.equals(label)).findFirst().map(m -> m.factionId).orElseThrow());
    }

    @Test
    void aRenamedFactionKeepsItsMapSharesAndMarksAndItsOldLinkDies() {
        Host h = Hosts.start("Alice", "Carol");
        h.command("Alice", "/faction create Red");
        h.command("Carol", "/faction create Blue");
        h.command("Alice", "/warpaint pin Camp");
        h.command("Alice", "/warpaint share Blue");
        Config.WEBSITE_URL.set("maps.example.org");
        h.command("Alice", "/warpaint factionmap");
        // The token is taken while Red exists, with a website URL set first, so it can be compared
        // after the rename.
        String token = h.call(() -> MapLinks.get(h.server()).tokenForFaction("Red"));
        h.tick(100);

        // The hundred ticks after the rename pass before the marks, explored ground and shares are
        // read under Crimson.
        assertEquals(1, h.command("Alice", "/faction rename Crimson"));
        h.tick(100);
        assertEquals("Crimson", factionOf(h, "Camp"));
        assertTrue(h.call(() -> Exploration.factionsHeld(h.server()).contains("Crimson")));
        assertFalse(h.call(() -> Exploration.factionsHeld(h.server()).contains("Red")));
        assertTrue(h.call(() -> MapShares.get(h.server()).shares("Crimson", "Blue")));
        // The token now given for Red must differ from the one taken before.
        assertNotEquals(token, h.call(() -> MapLinks.get(h.server()).tokenForFaction("Red")), "revoked");
        Config.WEBSITE_URL.set("");
        h.stop();
    }

    @Test
    void aDisbandedFactionsMarksAreRetiredByTheEventOrByTheRosterCheck() {
        Host h = Hosts.start("Alice", "Carol");
        h.consoleCommand("op Carol");
        h.command("Alice", "/faction create Red");
        h.command("Carol", "/faction create Blue");
        h.command("Alice", "/warpaint pin Camp");
        h.command("Carol", "/warpaint pin Fort");
        h.tick(100);

        assertEquals(1, h.command("Alice", "/faction disband"));
        // Disbanding retires Red's mark at once, under the id retiredId gives for Red.
        assertEquals(FactionLifecycle.retiredId("Red"), factionOf(h, "Camp"), "at the event");
        assertEquals(1, h.command("Carol", "/faction leave"));
        // When the last member leaves no event fires, so Fort keeps "Blue" until the hundred ticks
        // have passed.
        assertEquals("Blue", factionOf(h, "Fort"), "no event when the last member leaves");
        h.tick(100);
        assertEquals("\u2020Blue\u2020", factionOf(h, "Fort"));
        h.stop();
    }
}
