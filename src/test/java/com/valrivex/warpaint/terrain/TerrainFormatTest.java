/*
 * Unit tests of the terrain data formats, run without a server: ChunkTile packing, TerrainShading
 * colours, the version checks in TerrainRegion.load, and TerrainIndex keys and counts. tile()
 * builds the shared fixture, a full chunk of grass at height 64, which SurveyRulesTest also packs.
 */
package com.valrivex.warpaint.terrain;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.material.MapColor;

import org.junit.jupiter.api.Test;

class TerrainFormatTest {

    static ChunkTile tile() {
        ChunkTile t = new ChunkTile();
        for (int i = 0; i < ChunkTile.COLUMNS; i++) {
            t.colour[i] = (byte) MapColor.GRASS.id;
            t.height[i] = 64;
        }
        return t;
    }

    @Test
    void tilesPackLosslessly() {
        ChunkTile t = tile();
        int i = ChunkTile.index(17, -1);
        // index wraps each coordinate to 0..15 with z as the row: x 17 → 1, z -1 → 15, so 15 × 16
        // + 1 = 241.
        assertEquals(241, i);
        t.height[i] = -60;
        t.tint[i] = 0xFF123456;
        // 200 does not fit a signed byte; it is stored as -56 and reads back as 200 only with &
        // 0xFF.
        t.depth[i] = (byte) 200;
        ChunkTile back = ChunkTile.unpack(t.pack());
        assertEquals(-60, back.height[i]);
        assertEquals(0x123456, back.tint[i], "only the low 24 bits of a tint are kept");
        assertEquals(200, back.depth[i] & 0xFF);
        // Ten zero bytes, far fewer than a packed tile, unpack to an empty tile rather than an
        // error.
        assertTrue(ChunkTile.unpack(new byte[10]).isEmpty());
        assertFalse(back.isEmpty());
    }

    @Test
    void shadingLightsNorthFacingSlopesAndDarkensDeepWater() {
        ChunkTile t = tile();
        int flat = ChunkTile.index(3, 3);
        int raised = ChunkTile.index(5, 5);
        t.height[raised] = 65;
        int wet = ChunkTile.index(8, 8);
        t.colour[wet] = (byte) MapColor.WATER.id;
        t.depth[wet] = 10;
        // Colour id 0 marks this column as empty.
        t.colour[ChunkTile.index(0, 15)] = 0;
        int[] argb = TerrainShading.shade(t);
        // Flat grass with no tint and neighbours at the same height keeps its base map colour,
        // made opaque.
        assertEquals(0xFF000000 | MapColor.GRASS.col, argb[flat]);
        assertTrue((argb[raised] >> 8 & 0xFF) > (argb[flat] >> 8 & 0xFF), "a rise catches the light");
        // Water's base 0x4040FF is scaled by 0.88 at depth 10: 64 → 56 and 255 → 224 on each
        // channel, with alpha still FF.
        assertEquals(0xFF000000 | (int) (0x40 * 0.88) << 16 | (int) (0x40 * 0.88) << 8 | (int) (0xFF * 0.88), argb[wet]);
        assertEquals(0, argb[ChunkTile.index(0, 15)], "an empty column stays transparent");
        t.tint[flat] = 0x102030;
        assertEquals(0xFF102030, TerrainShading.shade(t)[flat], "a tint replaces the map colour");
    }

    @Test
    void regionFilesLoadOnlyTheCurrentVersion() {
        TerrainRegion r = new TerrainRegion();
        byte[] packed = tile().pack();
        r.put(-1, 33, packed);
        // local wraps each coordinate to 0..31 with z as the row: x -1 → 31, z 33 → 1, so 1 × 32 +
        // 31 = 63.
        assertEquals(63, TerrainRegion.local(-1, 33));
        assertTrue(r.dirty());
        CompoundTag saved = r.save();

        // The flag says whether the dimension is roofed: with true, a tag that lacks roof loads
        // nothing, while with false the same tag still loads.
        TerrainRegion back = TerrainRegion.load(saved, true);
        assertArrayEquals(packed, back.get(-1, 33));
        assertTrue(back.current(-1, 33));

        CompoundTag old = saved.copy();
        old.putInt("v", 2);
        assertEquals(0, TerrainRegion.load(old, false).size());
        CompoundTag unroofed = saved.copy();
        unroofed.remove("roof");
        assertEquals(0, TerrainRegion.load(unroofed, true).size(), "a roofed dimension drops files from before roof sampling");
        assertEquals(1, TerrainRegion.load(unroofed, false).size());
        CompoundTag untinted = saved.copy();
        untinted.remove("tv");
        // A tag without tv still loads its tiles, but each one counts as outdated until
        // markCurrent is called for it.
        TerrainRegion stale = TerrainRegion.load(untinted, false);
        assertFalse(stale.current(-1, 33), "tiles from before tints are outdated");
        stale.markCurrent(-1, 33);
        assertTrue(stale.current(-1, 33));
    }

    @Test
    void indexKeysRoundTripNegativeRegions() {
        long key = TerrainIndex.key(-1, 2);
        // x sits in the low 32 bits, so -1 becomes FFFFFFFF, and z sits in the high 32 bits.
        assertEquals(0x00000002FFFFFFFFL, key);
        assertEquals(-1, TerrainIndex.rx(key));
        assertEquals(2, TerrainIndex.rz(key));
        TerrainIndex index = new TerrainIndex();
        index.add(-1, 2);
        // A region that has just been added reports -1 until setCount gives it a number; a region
        // never added reports 0.
        assertEquals(-1, index.count(key));
        index.setCount(key, 40);
        TerrainIndex back = TerrainIndex.load(index.save(new CompoundTag(), null), null);
        assertEquals(40, back.count(key));
        assertEquals(0, back.count(TerrainIndex.key(5, 5)));
    }
}
