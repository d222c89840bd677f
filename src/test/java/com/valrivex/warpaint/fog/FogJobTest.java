/*
 * Runs two players on a hosted server to check the fog of war. Each viewer sees only chunks near
 * where its player has been, and a factionless player gets a personal map id built from its UUID.
 * Terrain requests for chunks the viewer has not seen get no reply. Once fog is switched off in
 * the config, the same viewer sees everything and the same request returns the tile.
 */
package com.valrivex.warpaint.fog;

import static org.junit.jupiter.api.Assertions.*;

import com.valrivex.warpaint.Config;
import com.valrivex.warpaint.Hosts;
import com.valrivex.warpaint.net.WarpaintNet;
import com.valrivex.warpaint.terrain.TerrainStore;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

import standin.Host;

class FogJobTest {

    /**
     * Looks up the named player through the host and builds an exploration viewer for that player
     * and the level it is in.
     */
    static Exploration.Viewer viewer(Host h, String name) {
        return h.call(() -> {
            ServerPlayer p = h.player(name);
            return Exploration.viewer(p, p.serverLevel());
        });
    }

    @Test
    void playersRevealTheirSurroundingsAndFogOffShowsEveryStoredChunk() {
        Host h = Hosts.start("Alice", "Bob");
        h.consoleCommand("tp Bob 800 70 0");
        // Eight hundred ticks give both players time to reveal the chunks around them; Bob at
        // block x 800 stands in chunk x 50.
        h.tick(800);
        Exploration.Viewer alice = viewer(h, "Alice");
        assertEquals("p:" + h.player("Alice").getUUID(), alice.id, "factionless: a personal map");
        // The corner chunk (10, -10) counts as seen while (11, 0) does not, so reach is measured
        // on each axis separately, giving a square rather than a circle.
        assertTrue(alice.sees(ChunkPos.asLong(10, -10)));
        assertFalse(alice.sees(ChunkPos.asLong(11, 0)), "beyond the view distance");
        long bobs = ChunkPos.asLong(50, 0);
        assertFalse(alice.sees(bobs));
        assertTrue(viewer(h, "Bob").sees(bobs));
        // Bob's chunk is stored on the server, so the empty reply that follows comes from the fog
        // check and not from missing terrain.
        assertTrue(h.call(() -> TerrainStore.get(h.server().overworld()).has(new ChunkPos(bobs))));

        h.run(() -> PacketDistributor.sendToServer(new WarpaintNet.TerrainRequest("", new long[]{bobs})));
        h.tick(1);
        // Alice has not explored Bob's chunk, so the server sends her no tile packet at all.
        assertTrue(h.player("Alice").received(WarpaintNet.TerrainTiles.class).isEmpty());

        // With fog off, all() reports that the viewer sees every chunk, and the same request now
        // returns Bob's chunk as the first key of the first tile packet.
        Config.FOG_ENABLED.set(false);
        assertTrue(viewer(h, "Alice").all());
        h.run(() -> PacketDistributor.sendToServer(new WarpaintNet.TerrainRequest("", new long[]{bobs})));
        h.tick(1);
        List<WarpaintNet.TerrainTiles> tiles = h.player("Alice").received(WarpaintNet.TerrainTiles.class);
        assertEquals(bobs, tiles.get(0).keys().get(0)[0]);
        h.stop();
    }
}
