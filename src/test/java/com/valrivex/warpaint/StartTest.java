/*
 * Starts a host with the mod and checks what loading leaves behind: the three config files, the
 * map item with its stack size and creative tab, a registered payload, and both command roots. A
 * second test checks that diagnostics report live state and that admin subcommands refuse a player
 * who is not an operator.
 */
package com.valrivex.warpaint;

import static com.valrivex.warpaint.Hosts.last;
import static org.junit.jupiter.api.Assertions.*;

import com.valrivex.warpaint.history.WarbornCalendar;
import com.valrivex.warpaint.net.WarpaintNet;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

import standin.Host;

class StartTest {


    @Test
    void theHostLoadsTheModWithItsConfigsItemPayloadsAndCommands() {
        Host h = Hosts.start("Alice");
        assertTrue(Files.isRegularFile(Hosts.gameDir().resolve("config/warpaint-common.toml")));
        assertTrue(Files.isRegularFile(Hosts.gameDir().resolve("config/warpaint-client.toml")));
        assertTrue(Files.isRegularFile(h.server().getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT)
                .resolve("serverconfig/warpaint-server.toml")));
        Item map = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("warpaint", "warpaint_map"));
        assertEquals(1, map.getDefaultMaxStackSize());
        assertTrue(h.game().creativeTabs().get(CreativeModeTabs.TOOLS_AND_UTILITIES).stream().anyMatch(s -> s.is(map)));
        assertFalse(h.game().creativeTabs().get(CreativeModeTabs.COMBAT).stream().anyMatch(s -> s.is(map)));
        assertTrue(NetworkRegistry.isRegistered(WarpaintNet.CreateMark.TYPE.id()));
        // The /warpaint root and its /maq alias both run the bridge report, and both must return
        // 1.
        assertEquals(1, h.command("Alice", "/warpaint bridge"));
        assertEquals(1, h.command("Alice", "/maq bridge"));
        // Index 2 depends on how many lines Alice got before this one; with no websiteUrl in the
        // config, the bridge reports itself off.
        assertEquals("Website bridge: off, no websiteUrl configured", h.player("Alice").messages().get(2));
        h.stop();
    }

    @Test
    void diagnosticsReadLiveStateAndAdminOnesRefuseNonOperators() {
        Host h = Hosts.start("Alice", "Bob");
        // A player's pin starts pending, so Bob's debug counts it as live but not as visible to
        // him.
        h.command("Alice", "/maq pin Harbour");
        h.command("Bob", "/warpaint debug");
        assertTrue(h.player("Bob").messages().contains("  marks here:     1 live of 1 in minecraft:overworld"));
        assertTrue(h.player("Bob").messages().contains("  visible to you: 0"), "a pending pin is for moderators");

        // Twenty ticks pass before the history report, which must name the live month as the
        // calendar labels it.
        h.tick(20);
        h.command("Alice", "/warpaint history");
        assertTrue(h.player("Alice").messages().contains("Live month: " + WarbornCalendar.label(WarbornCalendar.currentMonthKey())));
        h.command("Alice", "/warpaint perf reset");
        assertEquals("Counters cleared.", last(h, "Alice"));

        // Bob is not an operator, so each admin subcommand returns 0 and the reply is the parser's
        // "Incorrect argument" message, not a permission message.
        for (String admin : List.of("/warpaint perf", "/warpaint history", "/warpaint probe 1 2", "/warpaint pending")) {
            assertEquals(0, h.command("Bob", admin), admin);
            assertTrue(last(h, "Bob").startsWith("Incorrect argument for command"), admin);
        }
        h.stop();
    }
}
