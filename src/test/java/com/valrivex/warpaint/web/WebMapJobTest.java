package com.valrivex.warpaint.web;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.valrivex.warpaint.Config;
import com.valrivex.warpaint.Hosts;
import com.valrivex.warpaint.mark.MapTool;
import com.valrivex.warpaint.mark.Scope;
import com.valrivex.warpaint.net.WarpaintNet;
import com.valrivex.warpaint.terrain.TerrainStore;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

class WebMapJobTest {

    static int port;

    @BeforeAll
    static void webMapOn() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Written once for the whole class, before any host starts.
        Hosts.commonConfig("[webmap]\nenabled = true\nport = " + port + "\n");
    }

    /** The token of the link /warpaint map hands the player. */
    static String link(Host h, String player) {
        h.command(player, "/warpaint map");
        List<String> said = h.player(player).messages();
        // The URL is the second-to-last chat line the command leaves.
        String url = said.get(said.size() - 2);
        return url.substring(url.indexOf("t=") + 2);
    }

    static HttpResponse<byte[]> send(HttpRequest.Builder b) throws Exception {
        return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    static HttpResponse<byte[]> get(String path) throws Exception {
        return send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)));
    }

    static String text(String path) throws Exception {
        HttpResponse<byte[]> r = get(path);
        assertEquals(200, r.statusCode(), path);
        return new String(r.body(), StandardCharsets.UTF_8);
    }

    @Test
    void theLinkShowsThePlayersGroundPlacesAndClaims() throws Exception {
        Host h = Hosts.start("Alice", "Bob");
        // A personal pin labelled Harbour at 8, 8 in the overworld, sent the way a client sends
        // it, with Alice as the author.
        h.run(() -> PacketDistributor.sendToServer(new WarpaintNet.CreateMark(MapTool.PIN.id, Scope.PERSONAL.id,
                "Harbour", 0xFF0000, 3, new double[]{8, 8}, 0, "minecraft:overworld")));
        // the survey samples the loaded chunks a few each tick; fog reveals once a second
        for (int i = 0; i < 30 && !h.call(() -> TerrainStore.get(h.server().overworld()).has(new ChunkPos(0, 0))); i++) {
            // Waits at most 30 × 20 = 600 ticks and stops as soon as chunk 0,0 is stored.
            h.tick(20);
        }
        String alice = link(h, "Alice"), bob = link(h, "Bob");

        for (String page : List.of("/", "/map?t=" + alice)) {
            // Both the site root and the player's map page refer to the region image endpoint.
            assertTrue(text(page).contains("api/region.png"), page);
        }
        String info = text("/api/info?t=" + alice);
        assertTrue(info.contains("\"player\":\"Alice\"") && info.contains("\"minecraft:the_nether\""), info);
        JsonArray regions = JsonParser.parseString(text("/api/regions?t=" + alice)).getAsJsonArray();
        // Region [0,0] is listed once chunk 0,0 has been surveyed.
        assertTrue(regions.contains(JsonParser.parseString("[0,0]")), regions.toString());
        assertTrue(text("/api/marks?t=" + alice + "&dim=minecraft:overworld").contains("\"label\":\"Harbour\""));
        // Bob's query leaves out dim, and it still must not return Alice's personal pin.
        assertFalse(text("/api/marks?t=" + bob).contains("Harbour"), "a personal mark is its author's alone");
        assertTrue(JsonParser.parseString(text("/api/claims?t=" + alice)).isJsonArray());

        HttpResponse<byte[]> png = get("/api/region.png?t=" + alice + "&dim=minecraft:overworld&rx=0&rz=0");
        assertEquals("image/png", png.headers().firstValue("Content-Type").orElse(""));
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(png.body()));
        assertEquals(512, img.getWidth());
        // Alpha is the top byte, taken unsigned with >>> 24: opaque where explored, 0 where not.
        assertEquals(0xFF, img.getRGB(8, 8) >>> 24, "explored ground where Alice stands");
        assertEquals(0, img.getRGB(500, 500) >>> 24, "unexplored ground is see-through");
        h.stop();
    }

    @Test
    void onlyALiveTokenAndAPlainGetAreAnswered() throws Exception {
        Host h = Hosts.start("Alice");
        HttpResponse<byte[]> unknown = get("/api/info?t=nobody");
        assertEquals(403, unknown.statusCode());
        assertTrue(new String(unknown.body(), StandardCharsets.UTF_8).contains("This link has expired."));

        String live = link(h, "Alice");
        // rx=east is not a number, so the request is refused with 400 instead of an image.
        assertEquals(400, get("/api/region.png?t=" + live + "&rx=east&rz=0").statusCode());
        assertEquals(405, send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/api/info?t=" + live))
                .POST(HttpRequest.BodyPublishers.noBody())).statusCode());

        // A lifetime of 0 minutes makes the next link expire at once, and the setting is set back
        // to 60 before the request.
        Config.WEBMAP_LINK_MINUTES.set(0);
        String expired = link(h, "Alice");
        Config.WEBMAP_LINK_MINUTES.set(60);
        // The two-millisecond pause moves the clock past the expiry instant.
        Thread.sleep(2);
        assertEquals(403, get("/api/marks?t=" + expired).statusCode(), "expired");
        h.stop();
    }
}
