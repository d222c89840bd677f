/*
 * Works the map screen through clicks and keys on a live host. It checks erasing and undo through
 * the server, looking at another dimension and coming back, wheel zoom, the legend's setting rows,
 * a private place widening the view, and the dialog's kind picker. clientLabels gives the client's
 * side, for comparison with the server store read by stored.
 */
package com.valrivex.warpaint.client;

import static com.valrivex.warpaint.client.ClientJobsTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.valrivex.warpaint.mark.MapTool;
import com.valrivex.warpaint.mark.Mark;
import com.valrivex.warpaint.net.WarpaintNet;

import java.util.List;

import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

import standin.Host;

/** The map screen's tools, chips and switches, and the dialog's rules. */
class MapScreenTest {

    static List<String> clientLabels(Host h) {
        // Only live marks are kept, so marks the client still holds but that are no longer live
        // are not counted.
        return h.call(() -> ClientMarks.all().stream().filter(Mark::isLive).map(m -> m.label).toList());
    }

    @Test
    void theEraserAndCtrlZDeleteThroughTheServer() {
        Host h = start(true);
        place(h, "Harbour");
        // The map is open again after place, so this click 20 pixels lower, with the place tool
        // still chosen, opens the dialog for a second place.
        h.console("click 427 262");
        h.console("type Mill");
        h.console("press ENTER");
        h.tick(2);
        // E picks the eraser, and clicking Harbour's spot removes it on the server and on the
        // client alike.
        h.console("press E");
        h.console("click 427 242");
        h.tick(2);
        assertEquals(List.of("Mill"), stored(h).stream().map(m -> m.label).toList());
        assertEquals(List.of("Mill"), clientLabels(h));
        // The assertions expect CTRL+Z to leave the store empty once it has run.
        h.console("press CTRL+Z");
        h.tick(2);
        assertTrue(stored(h).isEmpty());
        h.stop();
    }

    @Test
    void theDimensionChipShowsAnotherDimensionsMarksAndRComesHomeFollowingAgain() {
        Host h = start(true);
        place(h, "Harbour");
        h.run(() -> PacketDistributor.sendToServer(new WarpaintNet.CreateMark(MapTool.PIN.id, 0, "Fortress", 0, 3,
                new double[] {10, 10}, 0, "minecraft:the_nether")));
        h.console("press ESCAPE");
        h.console("drag 400 200 300 200");
        assertTrue(text(h).contains("free look"));
        // D shows the next dimension. Only Fortress is listed there, and the header says the
        // player is not there.
        h.console("press D");
        h.tick(2);
        assertTrue(text(h).containsAll(List.of("The Nether", "not where you are")), text(h).toString());
        assertEquals(List.of("Fortress"), clientLabels(h));
        // R goes back to the player's dimension and to following, and brings back Harbour.
        h.console("press R");
        h.tick(2);
        assertTrue(text(h).containsAll(List.of("Overworld", "following you")), text(h).toString());
        assertEquals(List.of("Harbour"), clientLabels(h));
        h.stop();
    }

    @Test
    void theWheelZoomsAndALegendRowFlipsItsSetting() {
        Host h = start(true);
        h.console("key open_map");
        h.console("scroll 300 300 1");
        // One scroll step is expected to give a scale starting "1.30 px/block".
        assertTrue(text(h).stream().anyMatch(t -> t.startsWith("1.30 px/block")), text(h).toString());
        boolean players = h.call(ClientConfig.MAP_PLAYERS::get);
        // The click at 740 126 flips the players row, and the second click flips it back.
        h.console("click 740 126");
        assertEquals(!players, h.call(ClientConfig.MAP_PLAYERS::get));
        h.console("click 740 126");
        h.run(() -> ClientConfig.MINIMAP_SIZE.set(96));
        // Starting from a size of 96, the size row at 740 313 moves the size to 128, labelled
        // Large.
        h.console("click 740 313");
        assertEquals(128, h.call(ClientConfig.MINIMAP_SIZE::get));
        assertTrue(text(h).contains("Minimap size: Large"), text(h).toString());
        h.stop();
    }

    @Test
    void aPrivatePlaceMadeInTheFactionViewWidensTheViewToEverything() {
        Host h = start(true);
        h.console("key open_map");
        // The click at 140 16 picks the faction view. In the dialog, the click at 340 264 is what
        // makes Den private, per the assertions.
        h.console("click 140 16");
        assertEquals(MapView.FACTION, MapView.current());
        h.console("press P");
        h.console("click 427 242");
        h.console("type Den");
        h.console("click 340 264");
        h.console("press ENTER");
        h.tick(2);
        // Saving a private place while in the faction view switches the view to ALL and tells the
        // player why.
        assertEquals(MapView.ALL, MapView.current());
        assertTrue(h.call(() -> mc(h).player.shown()).contains("The map now shows everything, so you can see what you just drew."));
        h.stop();
    }

    @Test
    void aPlaceTakesTheKindAndColourChosenInTheDialog() {
        Host h = start(true);
        h.console("key open_map");
        h.console("press P");
        h.console("click 427 242");
        h.console("type Inn");
        // The click at 340 228 steps the dialog's kind to Tavern. The stored mark takes both that
        // category and the category's colour.
        h.console("click 340 228");
        assertTrue(text(h).contains("Kind: Tavern"), text(h).toString());
        h.console("press ENTER");
        h.tick(2);
        Mark m = stored(h).get(0);
        assertEquals(com.valrivex.warpaint.mark.Category.TAVERN, m.category);
        assertEquals(com.valrivex.warpaint.mark.Category.TAVERN.colour, m.colour);
        h.stop();
    }
}
