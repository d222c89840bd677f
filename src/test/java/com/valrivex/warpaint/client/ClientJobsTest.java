/*
 * Drives the client as a player would, through console keys, presses, clicks, typed text and
 * ticks, and checks the open screen, the text in the last drawn frame, client config values and
 * the marks the server stored. The static helpers here are imported by the other client tests.
 * start gives every test a two-player host, optionally with the faction map in Alice's hands. The
 * readers go through h.call, so each test reads state from the host's side rather than holding
 * references of its own.
 */
package com.valrivex.warpaint.client;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valrivex.warpaint.Config;
import com.valrivex.warpaint.Hosts;
import com.valrivex.warpaint.mark.Mark;
import com.valrivex.warpaint.mark.MarkStore;
import com.valrivex.warpaint.net.WarpaintNet;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

import org.junit.jupiter.api.Test;

import standin.Host;

/** One test a client job (17 to 26), each driven through the console as a player would. */
class ClientJobsTest {

    /**
     * Ticks twice after the optional give before returning the host to the test.
     */
    static Host start(boolean withMap) {
        Host h = Hosts.start("Alice", "Bob");
        if (withMap) h.consoleCommand("give Alice warpaint:warpaint_map");
        h.tick(2);
        return h;
    }

    static Minecraft mc(Host h) { return h.client(); }

    static Screen screen(Host h) { return h.call(() -> mc(h).screen); }

    /**
     * Gives the strings of the client's last drawn frame, in draw order. Most tests only check
     * whether a string is present.
     */
    static List<String> text(Host h) {
        return h.call(() -> mc(h).lastFrame().stream().map(GuiGraphics.Text::text).toList());
    }

    /**
     * Reads the server's overworld store rather than the client's copy, so it shows what the
     * server actually kept.
     */
    static List<Mark> stored(Host h) { return h.call(() -> MarkStore.get(h.server().overworld()).live()); }

    /** Opens the map and makes a named place where the map's centre is (the player). */
    static void place(Host h, String name) {
        // P picks the place tool, and the click at 427 242 is the point these tests treat as the
        // player's spot. ENTER confirms the dialog, and the two ticks pass before any test reads
        // the mark back.
        h.console("key open_map");
        h.console("press P");
        h.console("click 427 242");
        h.console("type " + name);
        h.console("press ENTER");
        h.tick(2);
    }

    @Test
    void sixKeyMappingsAreRegisteredWithTheirNames() throws Exception {
        Host h = start(false);
        JsonObject lang;
        try (var in = getClass().getResourceAsStream("/assets/warpaint/lang/en_us.json")) {
            lang = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        List<KeyMapping> keys = mc(h).options.keyMappings;
        // The six mappings are compared in order. Each mapping's name and its category must also
        // be keys in en_us.json, so a new mapping needs both entries there.
        assertEquals(List.of("key.warpaint.open_map", "key.warpaint.ping", "key.warpaint.mark_here", "key.warpaint.toggle_minimap",
                "key.warpaint.minimap_zoom_in", "key.warpaint.minimap_zoom_out"), keys.stream().map(KeyMapping::getName).toList());
        for (KeyMapping k : keys) {
            assertTrue(lang.has(k.getName()), k.getName());
            assertTrue(lang.has(k.getCategory()), k.getCategory());
        }
        assertEquals("Faction Map", lang.get("item.warpaint.warpaint_map").getAsString());
        h.stop();
    }

    @Test
    void theMapOpensByKeyOrRightClickOnlyWithTheFactionMap() {
        Host h = start(false);
        // Without the map item the key opens nothing.
        h.console("key open_map");
        assertNull(screen(h));
        h.consoleCommand("give Alice warpaint:warpaint_map");
        h.console("key open_map");
        assertInstanceOf(MapScreen.class, screen(h));
        h.console("press ESCAPE");
        assertNull(screen(h));
        // A click at 10 10 with button 1, the right-click path in this test's name, opens the map
        // just as the key does.
        h.console("click 10 10 1");
        assertInstanceOf(MapScreen.class, screen(h));
        h.stop();
    }

    @Test
    void onTheMapPAClickANameAndEnterStoreAPlaceThatComesBackOnTheMap() {
        Host h = start(true);
        h.console("key open_map");
        List<String> header = text(h);
        assertTrue(header.containsAll(List.of("MAPS AND QUILLS", "Everything", "Overworld", "following you")), header.toString());
        // The coordinate line has three spaces between its x and z parts and allows a minus sign
        // on either value.
        assertTrue(header.stream().anyMatch(t -> t.matches("x -?\\d+   z -?\\d+")), header.toString());
        h.console("press P");
        h.console("click 427 242");
        h.console("type Harbour");
        // Clicking 500 306 on the dialog stores the place without ENTER, so that point acts as the
        // confirm button.
        h.console("click 500 306");
        h.tick(2);
        assertEquals(List.of("Harbour"), stored(h).stream().map(m -> m.label).toList());
        // The single place is held both by the server store and by ClientMarks, and the map screen
        // is open again afterwards.
        assertEquals(1, h.call(ClientMarks::count));
        assertInstanceOf(MapScreen.class, screen(h));
        h.console("mouse 0 0");
        assertTrue(text(h).contains("Harbour"));
        h.stop();
    }

    @Test
    void theDialogNeedsANameForAPlaceAndCancelGoesBackToTheMap() {
        Host h = start(true);
        h.console("key open_map");
        h.console("press P");
        h.console("click 427 242");
        assertInstanceOf(MarkCreateScreen.class, screen(h));
        // ENTER with an empty name keeps the dialog open and shows the error. The click at 340 306
        // then cancels back to the map, and no mark reaches the server.
        h.console("press ENTER");
        assertTrue(text(h).contains("A place needs a name."));
        h.console("click 340 306");
        assertInstanceOf(MapScreen.class, screen(h));
        h.tick(2);
        assertTrue(stored(h).isEmpty());
        h.stop();
    }

    @Test
    void theMarkHereKeyOpensTheDialogForAPlaceWhereThePlayerStands() {
        Host h = start(true);
        h.console("key mark_here");
        assertInstanceOf(MarkCreateScreen.class, screen(h));
        h.console("type Camp");
        h.console("press ENTER");
        h.tick(2);
        // Unlike a place made from the map, this dialog closes to no screen. The mark's single
        // point is Alice's exact x and z.
        assertNull(screen(h));
        Mark m = stored(h).get(0);
        var alice = h.player("Alice");
        assertArrayEquals(new double[] {alice.getX(), alice.getZ()}, m.pts);
        h.stop();
    }

    @Test
    void theMinimapShowsCoordinatesAndDateWhileCarriedAndItsKeysChangeTheConfig() {
        Host h = start(false);
        // The size is set before the first frame. Without the map item the minimap draws no text
        // at all.
        h.run(() -> ClientConfig.MINIMAP_SIZE.set(176));
        h.tick(1);
        assertTrue(text(h).isEmpty(), text(h).toString());
        h.consoleCommand("give Alice warpaint:warpaint_map");
        h.tick(1);
        var alice = h.player("Alice");
        // Coordinates are floored, so a position of -3.5 shows as -4 rather than -3.
        assertTrue(text(h).contains((int) Math.floor(alice.getX()) + ", " + (int) Math.floor(alice.getZ())), text(h).toString());
        // Any one of the three date forms may be the one drawn, so the frame only needs to contain
        // one of them.
        List<String> dates = h.call(() -> List.of(ClientReckoning.compact(), ClientReckoning.tiny(), ClientReckoning.justSubMonth()));
        assertTrue(text(h).stream().anyMatch(dates::contains), text(h).toString());
        double zoom = h.call(ClientConfig.MINIMAP_ZOOM::get);
        h.console("key minimap_zoom_in");
        // Zoom in doubles the value and zoom out halves it back, as long as neither step reaches a
        // clamp.
        assertEquals(zoom * 2, h.call(ClientConfig.MINIMAP_ZOOM::get));
        h.console("key minimap_zoom_out");
        assertEquals(zoom, h.call(ClientConfig.MINIMAP_ZOOM::get));
        h.console("key toggle_minimap");
        assertFalse(h.call(ClientConfig.MINIMAP_ENABLED::get));
        assertTrue(text(h).isEmpty());
        // The second toggle turns the minimap back on for the tests that run after this one.
        h.console("key toggle_minimap");
        h.stop();
    }

    @Test
    void aTapPingsHereAndAHoldWithASwipeSendsTheSwipedKind() {
        Host h = start(true);
        // A cooldown of zero keeps the second ping from being held back by the first.
        h.run(() -> Config.PING_COOLDOWN_TICKS.set(0));
        h.console("key ping");
        h.tick(1);
        // A bare key press pings HERE. Holding the key for 8 with the mouse at 527 240 picks
        // DANGER, and both pings come back to Alice in that order.
        h.console("mouse 527 240");
        h.console("hold ping 8");
        h.tick(1);
        assertEquals(List.of(PingWheel.Kind.HERE.colour, PingWheel.Kind.DANGER.colour),
                h.player("Alice").received(WarpaintNet.PingOut.class).stream().map(WarpaintNet.PingOut::colour).toList());
        assertFalse(PingWheel.isOpen());
        h.stop();
    }

    @Test
    void pingsAndNearbyPlacesAreDrawnInTheWorldWithTheirDistance() {
        Host h = start(true);
        var alice = h.player("Alice");
        // The ping is placed 10 blocks along z from Alice and the pin 30 blocks along z. The
        // ping's label and distance are drawn as one string and the sender's name as another,
        // while the pin's name and distance are separate strings.
        h.run(() -> net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                new WarpaintNet.PingIn(alice.getX(), alice.getY(), alice.getZ() + 10, PingWheel.Kind.DEFEND.colour)));
        h.run(() -> net.neoforged.neoforge.network.PacketDistributor.sendToServer(new WarpaintNet.CreateMark(
                com.valrivex.warpaint.mark.MapTool.PIN.id, 0, "Well", 0xFFFFFF, 3, new double[] {alice.getX(), alice.getZ() + 30}, 0, "")));
        h.tick(2);
        List<String> hud = text(h);
        assertTrue(hud.containsAll(List.of("Defend  10m", "Alice", "Well", "30m")), hud.toString());
        h.stop();
    }

    @Test
    void theModsConfigButtonOpensTheSettings() {
        Host h = start(false);
        h.console("config warpaint");
        h.tick(1);
        assertTrue(text(h).containsAll(List.of("warpaint configuration", "minimap.enabled = true")), text(h).toString());
        h.console("press ESCAPE");
        assertNull(screen(h));
        h.stop();
    }

    @Test
    void loggingOutClearsWhatTheClientHeldForThatWorld() {
        Host h = start(false);
        // A hundred ticks pass first. Then a place and a Reckoning packet with the value 5 make
        // sure all three client stores hold something.
        h.tick(100);
        h.consoleCommand("give Alice warpaint:warpaint_map");
        place(h, "Harbour");
        h.run(() -> h.player("Alice").connection.send(new WarpaintNet.Reckoning(5)));
        h.tick(2);
        assertEquals(List.of(true, true, true), h.call(() -> List.of(ClientMarks.count() > 0, ClientTerrain.count() > 0, ClientReckoning.known())));
        h.leave("Alice");
        // Leaving must empty the marks, the terrain and the reckoning, clear the dimension list
        // and close the screen.
        assertTrue(h.call(() -> ClientMarks.count() == 0 && ClientTerrain.count() == 0 && !ClientReckoning.known()
                && ClientDimensions.all().isEmpty()));
        assertNull(screen(h));
        h.stop();
    }
}
