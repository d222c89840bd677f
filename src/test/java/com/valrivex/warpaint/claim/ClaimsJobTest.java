/*
 * Checks claims from end to end: factions and colonies are set up by command, /warpaint debug must
 * report each claim source and count, and a ClaimRequest sent as Alice must come back as a
 * ClaimState whose holders are trimmed by fog. ask sends the request, ticks once so the server
 * answers, and reads the last ClaimState Alice got; held and keys flatten a holder into one
 * comparable line.
 */
package com.valrivex.warpaint.claim;

import static org.junit.jupiter.api.Assertions.*;

import com.valrivex.warpaint.Config;
import com.valrivex.warpaint.Hosts;
import com.valrivex.warpaint.net.WarpaintNet;

import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Faction and colony claims from the stand-ins, as the map asks for them and as /warpaint debug counts them. */
class ClaimsJobTest {

    static List<ClaimHolder> ask(Host h) {
        h.run(() -> PacketDistributor.sendToServer(new WarpaintNet.ClaimRequest("minecraft:overworld")));
        h.tick(1);
        var sent = h.player("Alice").received(WarpaintNet.ClaimState.class);
        return sent.get(sent.size() - 1).holders();
    }

    static String held(ClaimHolder c) {
        return c.layerOrNull() + " " + c.id() + " " + c.name() + " #" + Integer.toHexString(c.colour()) + " "
                + c.chunks().length + " chunk(s), seats " + keys(c.seats());
    }

    static List<String> keys(long[] chunks) {
        return java.util.Arrays.stream(chunks).mapToObj(k -> new ChunkPos(k).toString()).toList();
    }

    @Test
    void factionAndColonyClaimsReachTheMapTrimmedByFogWithTheirSeats() {
        Host h = Hosts.start("Alice", "Bob");
        // The reveal radius is set before any claim or teleport, so both reads are trimmed by it.
        Config.FOG_REVEAL_RADIUS.set(2);
        h.command("Alice", "/faction create Red");
        h.command("Alice", "/faction claim core");
        // Alice claims a core, then a chunk at x=40, z=8, which is chunk [2, 0] (40 >> 4 = 2, 8 >>
        // 4 = 0); her colony is founded there too, which is why Hearth's seat is [2, 0].
        h.consoleCommand("tp Alice 40 70 8");
        h.command("Alice", "/faction claim");
        h.command("Alice", "/colony found Hearth");
        h.command("Bob", "/faction create Blue");
        h.consoleCommand("tp Bob 3000 70 8");
        h.command("Bob", "/faction claim core");
        h.command("Bob", "/colony found Farstead");
        h.tick(20);

        h.command("Alice", "/warpaint debug");
        List<String> said = h.player("Alice").messages();
        for (String line : List.of("  faction source: holdfast_factions", "  easy factions:  wired",
                "  warnnobility:   wired", "  WnN colony overlay:  40 edges", "  WnN faction overlay: 12 edges",
                "  claim sources:  factions: reading claims | colonies: reading colonies",
                "  faction claims: 3 chunk(s)", "  colony claims:  50 chunk(s)", "  troops (HYW):   reading troops",
                "  your faction:   Red (officer)"))
            assertTrue(said.contains(line), line);

        List<ClaimHolder> near = ask(h);
        // Near Alice, only her own holders appear: Red with two chunks seated at [0, 0], and
        // Hearth with 25 chunks seated at [2, 0].
        assertEquals(List.of("FACTION Red Red #d64541 2 chunk(s), seats [[0, 0]]",
                "COLONY 1 Hearth #ffaa00 25 chunk(s), seats [[2, 0]]"), near.stream().map(ClaimsJobTest::held).toList());
        assertTrue(keys(near.get(0).chunks()).contains("[2, 0]"));

        // At x=3064 (chunk 191) Alice is near Bob's claims at x=3000 (chunk 187), yet fog hides
        // Blue's core and cuts Farstead down to five chunks with no seat.
        h.consoleCommand("tp Alice 3064 70 8");
        h.tick(20);
        List<ClaimHolder> far = ask(h);
        assertEquals("COLONY 2 Farstead #aaaa 5 chunk(s), seats []", held(far.get(2)), "only its explored edge");
        assertEquals(3, far.size(), "Blue's core is in the fog");
        h.stop();
    }
}
