/*
 * Runs a two-player server and follows chunk 0,0 through the terrain survey. The chunk is first
 * sampled along with the rest of the view, reported by the perf and probe commands, and resampled
 * after a block edit, with a TerrainDirty notice to each player. Its tile and its overview art
 * then come back after a restart, and it is sampled again as it unloads and reloads. The helpers
 * read the overworld's TerrainStore and the chat a player got after a given count, and each read
 * of server state goes through h.call.
 */
package com.valrivex.warpaint.terrain;

import static org.junit.jupiter.api.Assertions.*;

import com.valrivex.warpaint.Hosts;
import com.valrivex.warpaint.net.WarpaintNet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.Test;

import standin.Host;

class SurveyJobTest {

    /**
     * Takes the host as an argument, so after a restart passing the new host reads the new
     * server's store.
     */
    static TerrainStore store(Host h) {
        return TerrainStore.get(h.server().overworld());
    }

    /**
     * Returns a view of the messages from index from onward, so noting the size just before a
     * command isolates that command's replies.
     */
    static List<String> said(Host h, String player, int from) {
        List<String> m = h.player(player).messages();
        return m.subList(from, m.size());
    }

    @Test
    void loadedChunksAreSurveyedResampledWhenChangedAndStillThereAfterARestart() {
        Host h = Hosts.start("Alice", "Bob");
        // 400 ticks gives the survey time to reach every chunk in view.
        h.tick(400);
        // (0,0) and (-10,10) are stored but (11,0) is not, so the surveyed area is the square from
        // -10 to 10 on each axis: 21 × 21 = 441 chunks, the count the perf report is checked for.
        assertTrue(h.call(() -> store(h).has(new ChunkPos(0, 0)) && store(h).has(new ChunkPos(-10, 10))), "the view distance is surveyed");
        assertFalse(h.call(() -> store(h).has(new ChunkPos(11, 0))));

        int n = h.player("Alice").messages().size();
        h.command("Alice", "/warpaint perf");
        // The second reply line holds the chunk count and a tick count that varies, so the tick
        // count is matched only as digits.
        assertTrue(said(h, "Alice", n).get(1).matches("  surveyed 441 chunks in \\d+ ticks"), said(h, "Alice", n).get(1));
        assertTrue(said(h, "Alice", n).contains("  441 chunks stored in minecraft:overworld"));

        n = h.player("Alice").messages().size();
        h.command("Alice", "/warpaint probe 3 4");
        ChunkTile tile = h.call(() -> store(h).get(ChunkPos.asLong(0, 0)));
        // index(3,4) picks the column of block x 3, z 4, since chunk 0,0 starts at block 0,0.
        int i = ChunkTile.index(3, 4);
        String there = h.call(() -> BuiltInRegistries.BLOCK.getKey(h.server().overworld()
                .getBlockState(new BlockPos(3, tile.height[i], 4)).getBlock()).toString());
        // Each of the five probe lines is rebuilt here from the stored tile. The colour id and
        // depth are read unsigned, the shade is shown without alpha, and the last line names the
        // block found at the stored height.
        assertEquals(List.of("Survey at 3, 4 (chunk 0, 0):",
                String.format("  map colour id %d, base #%06X", tile.colour[i] & 0xFF, MapColor.byId(tile.colour[i] & 0xFF).col),
                String.format("  height %d, water depth %d, biome tint #%06X", tile.height[i], tile.depth[i] & 0xFF, tile.tint[i]),
                String.format("  shades to #%06X", TerrainShading.shade(tile)[i] & 0xFFFFFF),
                "  block actually there: " + there), said(h, "Alice", n));

        // Stone at y 200 stands above the ground, so once the column is resampled its height must
        // become 200.
        h.consoleCommand("setblock 3 200 4 minecraft:stone");
        assertTrue(h.call(() -> h.server().overworld().getChunkSource().getChunkNow(0, 0).isUnsaved()));
        h.tick(200);
        assertEquals(200, h.call(() -> store(h).get(ChunkPos.asLong(0, 0))).height[i], "sampled again");
        // Every player on the server, here both, must have received a TerrainDirty listing chunk
        // 0,0's packed key.
        for (String p : List.of("Alice", "Bob")) {
            assertTrue(h.player(p).received(WarpaintNet.TerrainDirty.class).stream()
                    .anyMatch(d -> Arrays.stream(d.keys()).anyMatch(k -> k == ChunkPos.asLong(0, 0))), p);
        }
        long region = TerrainIndex.key(0, 0);
        // Cloned so that later changes to the live array cannot alter the copy compared after the
        // restart.
        int[] painted = h.call(() -> TerrainOverview.get(h.server().overworld(), region).argb.clone());

        Path world = h.server().getWorldPath(LevelResource.ROOT);
        Host again = h.restart();
        // Region 0,0 of the overworld is written under the world's data folder, with the colon of
        // the dimension id turned into an underscore.
        assertTrue(Files.isRegularFile(world.resolve("data/warpaint_terrain_minecraft_overworld_0_0.dat")));
        // At least 441 rather than exactly 441, since the store may hold more than the first
        // view's chunks by now.
        assertTrue(again.call(() -> store(again).size()) >= 441);
        assertEquals(200, again.call(() -> store(again).get(ChunkPos.asLong(0, 0))).height[i]);
        assertArrayEquals(painted, again.call(() -> TerrainOverview.get(again.server().overworld(), region).argb));
        n = again.player("Alice").messages().size();
        again.command("Alice", "/warpaint probe 3 4");
        assertEquals("  block actually there: minecraft:stone", said(again, "Alice", n).get(4), "the placed block is saved with the world");
        again.consoleCommand("setblock 3 210 4 minecraft:stone");
        again.tick(200);
        // A change made after the restart is still found within 200 ticks.
        assertEquals(210, again.call(() -> store(again).get(ChunkPos.asLong(0, 0))).height[i], "the new server's sweep starts afresh");

        again.consoleCommand("setblock 3 220 4 minecraft:stone");
        // x 1000 is chunk 62, far outside the ten-chunk view around 0,0, so chunk 0,0 unloads
        // within the 300 ticks, as the next line checks.
        for (String p : List.of("Alice", "Bob")) again.consoleCommand("tp " + p + " 1000 70 0");
        again.tick(300);
        assertNull(again.call(() -> again.server().overworld().getChunkSource().getChunkNow(0, 0)));
        // The 220 edit was made just before the players left, and it is in the store by the time
        // the chunk is gone.
        assertEquals(220, again.call(() -> store(again).get(ChunkPos.asLong(0, 0))).height[i], "sampled as it unloads");
        for (String p : List.of("Alice", "Bob")) again.consoleCommand("tp " + p + " 0 70 0");
        again.tick(300);
        // Once the chunk is back in view and loaded again, it still reads height 220.
        assertEquals(220, again.call(() -> store(again).get(ChunkPos.asLong(0, 0))).height[i], "a change just before an unload is surveyed on the next load");
        again.stop();
    }
}
