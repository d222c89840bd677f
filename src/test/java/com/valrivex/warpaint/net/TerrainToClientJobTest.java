/*
 * Checks what terrain a client may fetch on a hosted server. On joining, the client gets the
 * dimension list and the site info. Tile requests return only explored chunks. Overview requests
 * are capped at eight per burst, and their images have unexplored chunks masked out. A claim
 * request when nothing is claimed returns an empty ClaimState.
 */
package com.valrivex.warpaint.net;

import static org.junit.jupiter.api.Assertions.*;

import com.valrivex.warpaint.Config;
import com.valrivex.warpaint.Hosts;
import com.valrivex.warpaint.client.ClientTerrain;
import com.valrivex.warpaint.terrain.TerrainIndex;
import com.valrivex.warpaint.terrain.TerrainOverview;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.zip.Inflater;

import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

import standin.Host;

class TerrainToClientJobTest {

    /**
     * An overview image is 64 by 64 ARGB ints sent as deflated bytes; they must inflate to exactly
     * 16,384 bytes, and the ints are read big-endian, which is ByteBuffer's default.
     */
    static int[] inflate(byte[] deflated) throws Exception {
        Inflater inf = new Inflater();
        inf.setInput(deflated);
        byte[] raw = new byte[64 * 64 * 4];
        assertEquals(raw.length, inf.inflate(raw));
        int[] out = new int[64 * 64];
        ByteBuffer.wrap(raw).asIntBuffer().get(out);
        return out;
    }

    /** The overview pixel of a chunk within region 0, 0. */
    static int pixel(int[] argb, int cx, int cz) {
        // Each chunk covers two by two pixels, so chunk (cx, cz) starts at row cz*2 and column
        // cx*2; for chunk (5, 5) that is index 10*64 + 10 = 650.
        return argb[cz * 2 * 64 + cx * 2];
    }

    @Test
    void explorationGatesTilesAndOverviewsAndTheJoinBringsTheDimensions() throws Exception {
        Host h = Hosts.start("Alice");
        // The radius is set before the ticks, so the reveal below uses it.
        Config.FOG_REVEAL_RADIUS.set(2);
        WarpaintNet.Dimensions dims = h.player("Alice").received(WarpaintNet.Dimensions.class).get(0);
        assertEquals(List.of("minecraft:overworld", "minecraft:the_nether", "minecraft:the_end"), dims.ids());
        assertEquals(List.of(new WarpaintNet.SiteInfo("")), h.player("Alice").received(WarpaintNet.SiteInfo.class));
        // 400 ticks let the server survey and reveal the chunks around Alice.
        h.tick(400);

        long near = ChunkPos.asLong(1, 1), far = ChunkPos.asLong(5, 5);
        h.run(() -> PacketDistributor.sendToServer(new WarpaintNet.TerrainRequest("", new long[]{near, far})));
        h.tick(1);
        List<WarpaintNet.TerrainTiles> tiles = h.player("Alice").received(WarpaintNet.TerrainTiles.class);
        assertEquals(1, tiles.size());
        assertEquals(List.of(near), tiles.get(0).keys().stream().map(k -> k[0]).toList(), "surveyed but unexplored chunks stay hidden");
        // The client cache holds the chunk that was sent and not the one held back.
        assertTrue(h.call(() -> ClientTerrain.has(near) && !ClientTerrain.has(far)));

        long region = TerrainIndex.key(0, 0);
        h.run(() -> {
            // Ten identical requests go out in one burst, and only eight get answers.
            for (int i = 0; i < 10; i++) PacketDistributor.sendToServer(new WarpaintNet.OverviewRequest("", new long[]{region}, new int[]{0}));
        });
        h.tick(1);
        List<WarpaintNet.OverviewData> data = h.player("Alice").received(WarpaintNet.OverviewData.class);
        assertEquals(8, data.size(), "overview requests past the budget are dropped");
        WarpaintNet.OverviewData first = data.get(0);
        // The count fits a reveal radius of 2 around chunk (0, 0): the explored square runs from
        // -2 to 2 on each axis, and the nine chunks from 0 to 2 on both axes fall inside region 0,
        // 0.
        assertEquals(9, first.revs()[0] % 2048, "the revision counts the nine explored chunks of the region");
        int[] sent = inflate(first.images().get(0));
        int[] held = h.call(() -> TerrainOverview.get(h.server().overworld(), region).argb);
        // Pixel 0 belongs to the explored chunk (0, 0), so it matches the server's image, while
        // chunk (5, 5) has terrain on the server but is zeroed in the copy sent.
        assertEquals(held[0], sent[0]);
        assertNotEquals(0, pixel(sent, 1, 1));
        assertNotEquals(0, pixel(held, 5, 5));
        assertEquals(0, pixel(sent, 5, 5), "unexplored land is masked out");

        h.run(() -> PacketDistributor.sendToServer(new WarpaintNet.ClaimRequest("")));
        h.tick(1);
        // With no claims, the reply is a single ClaimState with an empty list.
        assertEquals(List.of(new WarpaintNet.ClaimState(List.of())), h.player("Alice").received(WarpaintNet.ClaimState.class));
        h.stop();
    }
}
