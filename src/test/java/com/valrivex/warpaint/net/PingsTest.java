/*
 * Checks pings and mutes on a hosted server. A ping packet comes back to its sender as a PingOut
 * carrying the sender's name, a second ping inside the cooldown is dropped, and a factionless
 * sender reaches nobody else. The mute and unmute commands return 1 on success or when a list has
 * entries, and 0 otherwise.
 */
package com.valrivex.warpaint.net;

import static org.junit.jupiter.api.Assertions.*;

import com.valrivex.warpaint.Hosts;
import com.valrivex.warpaint.client.ClientMarks;

import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

import standin.Host;

class PingsTest {

    @Test
    void aPingComesBackToItsSenderOnceWithinTheCooldown() {
        Host h = Hosts.start("Alice", "Bob");
        h.run(() -> {
            // Both pings are sent at once, so the second arrives inside the cooldown of the first.
            PacketDistributor.sendToServer(new WarpaintNet.PingIn(1, 64, 2, 0x00FF00));
            PacketDistributor.sendToServer(new WarpaintNet.PingIn(3, 64, 4, 0x00FF00));
        });
        h.tick(2);
        var out = h.player("Alice").received(WarpaintNet.PingOut.class);
        // Only the first ping returns, and the client-side list holds that one ping.
        assertEquals(1, out.size());
        assertEquals(new WarpaintNet.PingOut(1, 64, 2, 0x00FF00, "Alice", 120), out.get(0));
        assertEquals(1, h.call(() -> ClientMarks.PINGS.size()));
        assertTrue(h.player("Bob").received(WarpaintNet.PingOut.class).isEmpty(), "factionless: nobody else");
        h.stop();
    }

    @Test
    void mutesAreSetListedAndLifted() {
        Host h = Hosts.start("Alice", "Bob");
        // Listing with no mutes returns 0, and so does muting oneself.
        assertEquals(0, h.command("Bob", "/warpaint mute"));
        assertEquals(1, h.command("Bob", "/warpaint mute Alice"));
        assertEquals(0, h.command("Bob", "/warpaint mute Bob"));
        assertEquals(1, h.command("Bob", "/warpaint mute"));
        assertTrue(h.player("Bob").messages().contains("Pings muted from: Alice. /maq unmute <player> to hear them again."));
        // Unmuting an unknown name returns 0, and once Alice is unmuted the list is empty again.
        assertEquals(1, h.command("Bob", "/warpaint unmute Alice"));
        assertEquals(0, h.command("Bob", "/warpaint unmute Nobody"));
        assertEquals(0, h.command("Bob", "/warpaint mute"));
        h.stop();
    }
}
