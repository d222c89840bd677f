/*
 * Runs faction scenarios with four players. The first test checks who receives a ping and who does
 * not. The second shows how sharing a faction's map with another faction opens that faction's
 * marks and explored ground, and how unsharing closes them again, with the rank checks on both
 * commands.
 */
package com.valrivex.warpaint.faction;

import static com.valrivex.warpaint.Hosts.last;
import static org.junit.jupiter.api.Assertions.*;

import com.valrivex.warpaint.Hosts;
import com.valrivex.warpaint.fog.Exploration;
import com.valrivex.warpaint.mark.Category;
import com.valrivex.warpaint.mark.MapTool;
import com.valrivex.warpaint.mark.Scope;
import com.valrivex.warpaint.net.WarpaintNet;

import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Pings, shares and faction marks with factions from the faction mod's stand-in. */
class FactionJobsTest {


    @Test
    void aFactionMateGetsThePingAndOneWhoMutedTheSenderDoesNot() {
        Host h = Hosts.start("Alice", "Bob", "Carol", "Dave");
        h.command("Alice", "/faction create Red");
        h.command("Bob", "/faction join Red");
        h.command("Carol", "/faction join Red");
        h.command("Dave", "/faction create Blue");
        h.command("Carol", "/warpaint mute Alice");
        // The packet goes out from the client as Alice, who is named as the sender in the PingOut
        // that Bob gets.
        h.run(() -> PacketDistributor.sendToServer(new WarpaintNet.PingIn(8, 64, 9, 0xFFAA00)));
        h.tick(1);
        assertEquals(List.of(new WarpaintNet.PingOut(8, 64, 9, 0xFFAA00, "Alice", 120)),
                h.player("Bob").received(WarpaintNet.PingOut.class));
        // The sender also gets her own ping back, once.
        assertEquals(1, h.player("Alice").received(WarpaintNet.PingOut.class).size());
        assertTrue(h.player("Carol").received(WarpaintNet.PingOut.class).isEmpty(), "muted");
        assertTrue(h.player("Dave").received(WarpaintNet.PingOut.class).isEmpty(), "another faction");
        h.stop();
    }

    @Test
    void anOfficerSharesTheFactionsMarksAndGroundAndUnsharesThem() {
        Host h = Hosts.start("Alice", "Bob", "Carol", "Dave");
        // deop leaves Alice with only her faction rank as leader to rely on when sharing.
        h.consoleCommand("deop Alice");
        h.command("Alice", "/faction create Red");
        h.command("Bob", "/faction join Red");
        h.command("Carol", "/faction create Blue");
        h.command("Dave", "/faction join Blue");
        h.run(() -> PacketDistributor.sendToServer(new WarpaintNet.CreateMark(MapTool.PIN.id, Scope.FACTION.id, "Camp",
                0xFF0000, 3, new double[]{5, 5}, Category.TAVERN.id, "minecraft:overworld")));
        h.tick(1);
        // A faction-scoped pin counts in Bob's list as a member of Red, but not in Carol's list in
        // Blue.
        assertEquals(1, h.command("Bob", "/warpaint list"), "a faction mark is the members'");
        assertEquals(0, h.command("Carol", "/warpaint list"));
        h.consoleCommand("tp Alice 2000 70 0");
        h.tick(20);
        // Teleporting Alice to x 2000 puts her in chunk 125 (2000 / 16). Red has explored that
        // chunk, but Carol cannot see it yet.
        long far = ChunkPos.asLong(125, 0);
        var carol = h.player("Carol").getUUID();
        assertFalse(h.call(() -> Exploration.viewer(h.server(), carol, h.server().overworld()).sees(far)));

        // A plain member is refused with the message below.
        assertEquals(0, h.command("Bob", "/warpaint share Blue"));
        assertEquals("Only your faction's leader or officers can share its map.", last(h, "Bob"));
        assertEquals(1, h.command("Alice", "/warpaint share Blue"));
        assertEquals("Red shared their map with Blue. Their faction marks and waypoints are on your map now.", last(h, "Dave"));
        assertEquals(1, h.command("Carol", "/warpaint list"));
        assertTrue(h.call(() -> Exploration.viewer(h.server(), carol, h.server().overworld()).sees(far)));

        // Once promoted, Bob may unshare, and Blue loses both the mark and the far chunk again.
        h.command("Alice", "/faction promote Bob");
        assertEquals(1, h.command("Bob", "/warpaint unshare Blue"));
        assertEquals("Red stopped sharing their map with Blue.", last(h, "Carol"));
        assertEquals(0, h.command("Carol", "/warpaint list"));
        assertFalse(h.call(() -> Exploration.viewer(h.server(), carol, h.server().overworld()).sees(far)));
        h.stop();
    }
}
