/*
 * Starts a host whose options have an emptied mod list. Faction and colony commands must then
 * return 0, and /warpaint debug must report every bridge absent with no claims.
 */
package com.valrivex.warpaint.compat;

import static org.junit.jupiter.api.Assertions.*;

import com.valrivex.warpaint.Hosts;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

/** The host started without the other mods: every bridge reads them as absent. */
class AbsentModsTest {

    @Test
    void debugReportsEachBridgeAbsentAndTheirCommandsAreMissing() {
        Host.Options o = Hosts.options("Alice");
        o.mods.clear();
        Host h = Host.start(o);
        assertEquals(0, h.command("Alice", "/faction create Red"));
        assertEquals(0, h.command("Alice", "/colony found Hearth"));
        h.command("Alice", "/warpaint debug");
        List<String> said = h.player("Alice").messages();
        // The lines must match exactly, including the leading spaces and the padding after each
        // label.
        for (String line : List.of("  faction source: none", "  easy factions:  absent", "  warnnobility:   absent",
                "  WnN colony overlay:  0 edges", "  faction claims: 0 chunk(s)", "  colony claims:  0 chunk(s)",
                "  troops (HYW):   not installed", "  your faction:   none"))
            assertTrue(said.contains(line), line);
        h.stop();
    }
}
