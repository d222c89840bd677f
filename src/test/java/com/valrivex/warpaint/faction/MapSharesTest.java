/*
 * Checks that faction map shares run one way, that set reports whether it changed anything, that a
 * rename moves a faction's shares in both directions to the new name, and that shares survive a
 * save and a reload on a fresh server over the same folder until forget clears them.
 */
package com.valrivex.warpaint.faction;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Set;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MapSharesTest {

    @Test
    void sharesAreOneWayFollowRenamesAndAreForgotten(@TempDir Path world) {
        MinecraftServer server = new MinecraftServer(world);
        MapShares shares = MapShares.get(server);
        // set returns true only when the pair is newly added, so repeating the same share returns
        // false.
        assertTrue(shares.set("red", "blue", true));
        assertFalse(shares.set("red", "blue", true));
        assertTrue(shares.set("green", "red", true));
        assertTrue(shares.shares("red", "blue"));
        assertFalse(shares.shares("blue", "red"));
        assertFalse(shares.set("blue", "red", false), "removing an unknown pair changes nothing");

        // After the rename, red is gone on both sides: its outgoing share to blue and its incoming
        // share from green both move to crimson.
        shares.rename("red", "crimson");
        assertTrue(shares.shares("crimson", "blue"));
        assertTrue(shares.shares("green", "crimson"));
        assertFalse(shares.shares("green", "red"));
        // Saving and then building a second server on the same folder shows the shares are read
        // back from disk.
        server.overworld().getDataStorage().save();

        MapShares again = MapShares.get(new MinecraftServer(world));
        assertEquals(Set.of("blue"), again.sharedBy("crimson"));
        assertEquals(Set.of("green"), again.sharedWith("crimson"));
        // forget removes crimson with its shares, and known() is then empty, so blue and green
        // were known only through their shares with crimson.
        again.forget("crimson");
        assertEquals(Set.of(), again.known());
    }
}
