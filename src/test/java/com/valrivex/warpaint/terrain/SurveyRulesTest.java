/*
 * Checks the rules the survey applies to particular terrain and to the file layer under it. In the
 * Nether a column is sampled at its floor, not the roof, and a water column keeps its surface
 * height and water depth. A sweep reaches more than 256 changed chunks, and overview art saved
 * with another version number is dropped and repainted from the stored tiles. Region files
 * round-trip through TerrainFiles, and a corrupt file reads as null. Each server test starts a
 * host, ticks it, inspects state inside h.run or h.call, then stops it; the last test needs only a
 * temporary folder.
 */
package com.valrivex.warpaint.terrain;

import static org.junit.jupiter.api.Assertions.*;

import com.valrivex.warpaint.Hosts;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class SurveyRulesTest {

    @Test
    void theNetherIsSampledOnItsFloorUnderTheRoof() {
        Host h = Hosts.start("Alice");
        h.consoleCommand("tp Alice 0 70 0 minecraft:the_nether");
        h.tick(600);
        h.run(() -> {
            ServerLevel nether = h.server().getLevel(Level.NETHER);
            ChunkTile tile = TerrainStore.get(nether).get(ChunkPos.asLong(0, 0));
            // All 256 columns of chunk 0,0 are checked, and block x and z equal column x and z
            // there.
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    int i = ChunkTile.index(x, z), y = tile.height[i];
                    // The sampled colour must be NETHER or FIRE, or the sample did not land on the
                    // floor.
                    assertTrue(tile.colour[i] == MapColor.NETHER.id || tile.colour[i] == MapColor.FIRE.id, "never the bedrock roof");
                    // The sampled block is solid and the three blocks above it are air, so the
                    // height is a floor with open space over it, not the underside of a ceiling.
                    assertFalse(nether.getBlockState(new BlockPos(x, y, z)).isAir());
                    for (int up = y + 1; up < y + 4; up++) assertTrue(nether.getBlockState(new BlockPos(x, up, z)).isAir(), "the floor, not the cave ceiling");
                }
            }
        });
        h.stop();
    }

    @Test
    void waterKeepsItsDepthAndTheProbeShowsIt() {
        Host h = Hosts.start("Alice");
        h.tick(400);
        int[] spot = h.call(() -> {
            LevelChunk chunk = h.server().overworld().getChunkSource().getChunkNow(0, 0);
            ChunkTile tile = TerrainStore.get(h.server().overworld()).get(ChunkPos.asLong(0, 0));
            // Stops at the first water column; if there is none the lambda returns null and the
            // assertNotNull below fails.
            for (int i = 0; i < ChunkTile.COLUMNS; i++) {
                if (tile.colour[i] != MapColor.WATER.id) continue;
                // A column index keeps x in its low four bits and z in the next four, the inverse
                // of ChunkTile.index.
                int x = i & 15, z = i >> 4, floor = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z);
                // A water column's height is the WORLD_SURFACE height, the top of the water, and
                // its depth is that height minus OCEAN_FLOOR: a surface of 62 over a floor of 58
                // stores depth 4.
                assertEquals(chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z), tile.height[i]);
                assertEquals(tile.height[i] - floor, tile.depth[i] & 0xFF);
                // The floor block must block motion, so the depth is measured down to solid
                // ground.
                assertTrue(chunk.getBlockState(new BlockPos(x, floor, z)).blocksMotion());
                return new int[]{x, z, tile.depth[i] & 0xFF};
            }
            return null;
        });
        assertNotNull(spot, "the spawn chunk has water");
        assertTrue(spot[2] > 0);
        h.command("Alice", "/warpaint probe " + spot[0] + " " + spot[1]);
        List<String> said = h.player("Alice").messages();
        // The probe's five lines end with the block line, so size - 3 is the height line, and a
        // water surface at 62 is expected.
        assertTrue(said.get(said.size() - 3).startsWith("  height 62, water depth " + spot[2] + ", biome tint #"));
        assertEquals("  block actually there: minecraft:water", said.get(said.size() - 1));
        h.stop();
    }

    @Test
    void theSweepRotatesThroughMoreChangedChunksThanOneSliceHolds() {
        Host h = Hosts.start("Alice");
        h.tick(400);
        List<Long> loaded = h.call(() -> {
            ServerLevel level = h.server().overworld();
            var chunks = level.getChunkSource().loadedChunks();
            // Stone at y 250 on each loaded chunk's north-west corner block, which is column index
            // 0, changes every chunk at once.
            for (LevelChunk c : chunks) level.setBlockAndUpdate(new BlockPos(c.getPos().getMinBlockX(), 250, c.getPos().getMinBlockZ()), Blocks.STONE.defaultBlockState());
            return chunks.stream().map(c -> c.getPos().toLong()).toList();
        });
        // The test needs more than 256 changed chunks, and every one must read 250 after 400 more
        // ticks.
        assertTrue(loaded.size() > 256);
        h.tick(400);
        h.run(() -> {
            TerrainStore store = TerrainStore.get(h.server().overworld());
            // The ChunkPos string in the message names any chunk that was missed.
            for (long key : loaded) assertEquals(250, store.get(key).height[0], new ChunkPos(key).toString());
        });
        h.stop();
    }

    @Test
    void overviewArtOfAnotherVersionIsPaintedAgainFromTheStore() throws Exception {
        Host h = Hosts.start("Alice");
        h.tick(400);
        long region = TerrainIndex.key(0, 0);
        // Cloned to compare against what gets repainted after the version number is changed.
        int[] painted = h.call(() -> TerrainOverview.get(h.server().overworld(), region).argb.clone());
        Path file = h.server().getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT)
                .resolve("data/warpaint_overview_minecraft_overworld_0_0.dat");
        Host again = h.restart();
        CompoundTag old = TerrainFiles.read(file);
        // The saved art is 64 × 64 = 4096 ints under px.
        assertEquals(64 * 64, old.getIntArray("px").length);
        // Any v other than the one the code writes must make the art load as nothing; the test
        // relies on 300 not being it.
        old.putInt("v", 300);
        TerrainFiles.write(file, old);
        // drain waits for queued writes, so the altered file is on disk before the overview is
        // asked for.
        TerrainFiles.drain();
        assertNull(again.call(() -> TerrainOverview.get(again.server().overworld(), region)), "no art of this version");
        // Within 200 ticks the art is painted again from the stored tiles and matches the first
        // one pixel for pixel.
        again.tick(200);
        assertArrayEquals(painted, again.call(() -> TerrainOverview.get(again.server().overworld(), region).argb));
        again.stop();
    }

    @Test
    void regionFilesRoundTripThroughTheWriterAndACorruptOneReadsAsNothing(@TempDir Path dir) throws Exception {
        TerrainRegion r = new TerrainRegion();
        byte[] packed = TerrainFormatTest.tile().pack();
        r.put(3, -2, packed);
        // fileName gives the name without the .dat ending, which the test adds.
        Path file = dir.resolve(TerrainRegion.fileName("_x", 0, -1) + ".dat");
        TerrainFiles.write(file, r.save());
        // Reading before drain already returns the saved tag, so a read sees a write that may not
        // have reached disk yet.
        assertArrayEquals(packed, TerrainRegion.load(TerrainFiles.read(file), false).get(3, -2), "a pending write is read back");
        TerrainFiles.drain();
        assertTrue(Files.isRegularFile(file));
        // No file named after the target plus .tmp may remain once drain returns.
        assertFalse(Files.exists(dir.resolve(file.getFileName() + ".tmp")));
        assertArrayEquals(packed, TerrainRegion.load(TerrainFiles.read(file), false).get(3, -2));
        // Plain text in place of region data makes read return null rather than throw.
        Files.writeString(file, "not a region");
        assertNull(TerrainFiles.read(file));
    }
}
