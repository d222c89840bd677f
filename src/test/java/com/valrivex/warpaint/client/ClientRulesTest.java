/*
 * Checks the rules the client features rest on, reusing the host helpers and readers from
 * ClientJobsTest. It covers which slots count as carrying the map, the zoom clamps, where the
 * minimap's strip is drawn, the ping wheel's swipe threshold, the waypoint cap and near cut, and
 * the marks kept per dimension. Several tests end by setting a changed config back, such as
 * REQUIRE_MAP_ITEM to true and the minimap shape to SQUARE.
 */
package com.valrivex.warpaint.client;

import static com.valrivex.warpaint.client.ClientJobsTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.valrivex.warpaint.ServerConfig;
import com.valrivex.warpaint.mark.MapTool;
import com.valrivex.warpaint.net.WarpaintNet;

import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

import standin.Host;

/** The rules the client's jobs rest on: carrying the map, the minimap's zoom, the wheel, waypoints, a change of world. */
class ClientRulesTest {

    /**
     * Sends a create-pin packet as the client for a pin at x, z. In these tests an empty dimension
     * string places the pin in the overworld.
     */
    static void pin(Host h, String label, double x, double z, String dim) {
        h.run(() -> PacketDistributor.sendToServer(new WarpaintNet.CreateMark(MapTool.PIN.id, 0, label, 0, 3, new double[] {x, z}, 0, dim)));
    }

    @Test
    void onlyTheHotbarAndOffhandCarryTheMapUnlessTheServerNeedsNoItem() {
        Host h = start(true);
        Inventory inv = h.player("Alice").getInventory();
        h.run(() -> {
            // Slot 9 is the first main-inventory slot after the hotbar's slots 0 to 8, so a map
            // kept there does not count as carried.
            inv.setItem(9, inv.getItem(0));
            inv.setItem(0, ItemStack.EMPTY);
        });
        h.console("key open_map");
        assertNull(screen(h));
        h.run(() -> {
            // The same map moved into the offhand does count as carried.
            inv.offhand = inv.getItem(9);
            inv.setItem(9, ItemStack.EMPTY);
        });
        h.console("key open_map");
        assertInstanceOf(MapScreen.class, screen(h));
        h.console("press ESCAPE");
        h.run(() -> inv.offhand = ItemStack.EMPTY);
        // When the server does not require the item, the map opens with empty hands.
        h.run(() -> ServerConfig.REQUIRE_MAP_ITEM.set(false));
        h.console("key open_map");
        assertInstanceOf(MapScreen.class, screen(h));
        h.run(() -> ServerConfig.REQUIRE_MAP_ITEM.set(true));
        h.stop();
    }

    @Test
    void minimapZoomStepsClampBetweenAnEighthAndSix() {
        Host h = start(true);
        // From 4 a zoom-in would reach 8 but is clamped to 6, and the zoom-out then halves 6 to 3.
        h.run(() -> ClientConfig.MINIMAP_ZOOM.set(4.0));
        h.console("key minimap_zoom_in");
        assertEquals(6.0, h.call(ClientConfig.MINIMAP_ZOOM::get));
        h.console("key minimap_zoom_out");
        assertEquals(3.0, h.call(ClientConfig.MINIMAP_ZOOM::get));
        assertEquals("Minimap shows 32 blocks across", h.call(() -> mc(h).player.shown().get(1)));
        h.run(() -> ClientConfig.MINIMAP_ZOOM.set(0.125));
        // At the 0.125 floor a zoom-out leaves the value unchanged.
        h.console("key minimap_zoom_out");
        assertEquals(0.125, h.call(ClientConfig.MINIMAP_ZOOM::get));
        h.run(() -> ClientConfig.MINIMAP_ZOOM.set(0.5));
        // A round minimap needs a stencil buffer; without one it is drawn square, its strip at the bottom.
        h.run(() -> ClientConfig.MINIMAP_SHAPE.set(ClientConfig.Shape.CIRCLE));
        h.tick(1);
        int size = MinimapOverlay.size(480);
        var alice = h.player("Alice");
        String coords = (int) alice.getX() + ", " + (int) alice.getZ();
        // The coordinate line is expected at y = 6 + size - 9, the strip along the bottom of a
        // minimap drawn square.
        assertTrue(h.call(() -> mc(h).lastFrame()).stream().anyMatch(t -> t.text().equals(coords) && t.y() == 6 + size - 9));
        h.run(() -> ClientConfig.MINIMAP_SHAPE.set(ClientConfig.Shape.SQUARE));
        h.stop();
    }

    @Test
    void aShortSwipeSendsNothingAndAnUnknownColourReadsAsAPlainPing() {
        Host h = start(true);
        // The mouse sits at 427 240, 100 pixels closer than the 527 240 swipe that picked DANGER.
        // Here the wheel opens with its prompt, closes two ticks later and sends nothing.
        h.console("mouse 427 240");
        h.console("hold ping 8");
        assertTrue(PingWheel.isOpen());
        assertTrue(text(h).contains("Swipe to pick"), text(h).toString());
        h.tick(2);
        assertFalse(PingWheel.isOpen());
        assertTrue(h.player("Alice").received(WarpaintNet.PingOut.class).isEmpty());
        // A colour that matches no kind reads as plain "Ping". The alpha bits are ignored, so
        // DEFEND's colour with alpha 0xFF set still reads "Defend".
        assertEquals("Ping", PingWheel.labelFor(0x00FF00));
        assertEquals("Defend", PingWheel.labelFor(0xFF000000 | PingWheel.Kind.DEFEND.colour));
        h.stop();
    }

    @Test
    void waypointsSkipTheTooNearAndKeepTheNearestUpToTheCap() {
        Host h = start(true);
        var alice = h.player("Alice");
        double x = alice.getX(), z = alice.getZ();
        // With a cap of 2, Gate at 3 blocks is too near to show. Of the other pins at 20, 40 and
        // 60 blocks, the two nearest, Mill and Well, show and Tower is dropped.
        h.run(() -> ClientConfig.WAYPOINT_MAX.set(2));
        pin(h, "Gate", x, z + 3, "");
        pin(h, "Well", x, z + 40, "");
        pin(h, "Mill", x, z + 20, "");
        pin(h, "Tower", x, z + 60, "");
        h.tick(2);
        List<String> hud = text(h);
        assertTrue(hud.containsAll(List.of("Mill", "20m", "Well", "40m")), hud.toString());
        assertFalse(hud.contains("Gate") || hud.contains("Tower"), hud.toString());
        h.run(() -> ClientConfig.WAYPOINT_MAX.set(12));
        h.stop();
    }

    @Test
    void changingDimensionDropsTheOldWorldsStoresAndTakesTheNewOnes() {
        Host h = start(true);
        pin(h, "Harbour", 0, 0, "");
        pin(h, "Fortress", 0, 0, "minecraft:the_nether");
        h.tick(2);
        // Only the marks of the player's current dimension are held by ClientMarks, and a teleport
        // swaps Harbour for Fortress.
        assertEquals(List.of("Harbour"), h.call(() -> ClientMarks.all().stream().map(m -> m.label).toList()));
        h.consoleCommand("tp Alice 0 70 0 minecraft:the_nether");
        h.tick(2);
        assertEquals(List.of("Fortress"), h.call(() -> ClientMarks.all().stream().map(m -> m.label).toList()));
        // A wheel left open when the player leaves must be closed by the leave.
        h.run(PingWheel::openWheel);
        h.leave("Alice");
        assertFalse(PingWheel.isOpen());
        h.stop();
    }
}
