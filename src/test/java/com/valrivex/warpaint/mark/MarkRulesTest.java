/*
 * Tests marks without a running game. Marks.rejectReason checks shape, coordinates, brush size,
 * label length and point count against the config, and MarkStore saves, reloads, tombstones and
 * counts the per-player limit. NBT and JSON decoding fall back to defaults on unknown values, and
 * PingMutes records one-way mutes. Each persistence test saves through the world's data storage
 * and reloads on a fresh server over the same folder.
 */
package com.valrivex.warpaint.mark;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valrivex.warpaint.Config;
import com.valrivex.warpaint.Configs;
import com.valrivex.warpaint.bridge.MarkJson;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MarkRulesTest {

    /**
     * One author for every helper-made mark, so the per-player limit counts them together.
     */
    static final UUID ALICE = UUID.randomUUID();
    static final ResourceLocation OVERWORLD = ResourceLocation.withDefaultNamespace("overworld");

    /**
     * Builds a personal, game-made overworld mark by Alice with colour 0xFF0000 and brush 3; only
     * the tool and the flat x,z coordinate list vary.
     */
    static Mark mark(MapTool tool, double... pts) {
        return new Mark(UUID.randomUUID(), Scope.PERSONAL, tool, 0xFF0000, 3, "Harbour", pts, OVERWORLD,
                ALICE, "Alice", "", 1L, 0L, Mark.Origin.GAME, 1L);
    }

    /**
     * Caps changed inside a test, such as points per mark and marks per player, are reset before
     * the next one.
     */
    @BeforeEach
    void config() {
        Configs.fresh();
    }

    @Test
    void validationRefusesBadShapesAndValues() {
        assertNull(Marks.rejectReason(mark(MapTool.PIN, 1, 2)));
        // Six coordinates are three x,z points; FREEHAND accepts them, while LINE below refuses
        // three points.
        assertNull(Marks.rejectReason(mark(MapTool.FREEHAND, 1, 2, 3, 4, 5, 6)));
        assertEquals("no mark", Marks.rejectReason(null));
        assertEquals("a mark needs at least one point", Marks.rejectReason(mark(MapTool.PIN)));
        assertEquals("odd number of coordinates, points are x,z pairs", Marks.rejectReason(mark(MapTool.FREEHAND, 1, 2, 3)));
        assertEquals("LINE needs exactly 2 point(s), got 3", Marks.rejectReason(mark(MapTool.LINE, 1, 2, 3, 4, 5, 6)));
        // NaN and an x of 31,000,000 both fail the same world-bounds check.
        assertEquals("coordinate outside the world", Marks.rejectReason(mark(MapTool.PIN, Double.NaN, 0)));
        assertEquals("coordinate outside the world", Marks.rejectReason(mark(MapTool.PIN, 3.1e7, 0)));
        Mark big = new Mark(UUID.randomUUID(), Scope.PERSONAL, MapTool.PIN, 0, 7, "x", new double[]{0, 0},
                OVERWORLD, ALICE, "Alice", "", 1L, 0L, Mark.Origin.GAME, 1L);
        assertEquals("brush size 7 outside 1..6", Marks.rejectReason(big));
        Mark longLabel = new Mark(UUID.randomUUID(), Scope.PERSONAL, MapTool.PIN, 0, 3, "x".repeat(257),
                new double[]{0, 0}, OVERWORLD, ALICE, "Alice", "", 1L, 0L, Mark.Origin.GAME, 1L);
        assertEquals("label longer than 256 characters", Marks.rejectReason(longLabel));
        // Lowering the points cap to 2 makes the same six-coordinate freehand mark fail on count,
        // which is reported in points and not in coordinates.
        Config.MAX_POINTS_PER_MARK.set(2);
        assertEquals("too many points, 3 > 2", Marks.rejectReason(mark(MapTool.FREEHAND, 1, 2, 3, 4, 5, 6)));
    }

    @Test
    void storeSavesReadsBackTombstonesAndCountsTheLimit(@TempDir Path world) {
        // A cap of two lets the test reach the limit with two pins.
        Config.MAX_MARKS_PER_PLAYER.set(2);
        MinecraftServer server = new MinecraftServer(world);
        MarkStore store = MarkStore.get(server.overworld());
        Mark a = mark(MapTool.PIN, 1, 2), b = mark(MapTool.PIN, 3, 4);
        a.category = Category.TAVERN;
        a.lore = "Good ale";
        store.put(a);
        assertFalse(Marks.atPlayerLimit(store, ALICE));
        store.put(b);
        assertTrue(Marks.atPlayerLimit(store, ALICE));
        // remove takes the removal time; the first call tombstones the mark and returns true, and
        // a second call returns false and leaves it as it was.
        assertTrue(store.remove(b.id, 99L));
        assertFalse(store.remove(b.id, 100L), "a tombstone is not removed twice");
        // b started at revision 1, and the single removal raised it to 2.
        assertEquals(2L, b.rev);
        assertFalse(Marks.atPlayerLimit(store, ALICE), "a tombstone frees its slot");
        server.overworld().getDataStorage().save();

        MarkStore again = MarkStore.get(new MinecraftServer(world).overworld());
        // The tombstone is saved too: two marks come back but only one is live, and b keeps
        // removedAt 99 from the first removal rather than 100.
        assertEquals(2, again.size());
        assertEquals(1, again.live().size());
        Mark back = again.byId(a.id);
        assertEquals(Category.TAVERN, back.category);
        assertEquals("Good ale", back.lore);
        assertArrayEquals(a.pts, back.pts);
        assertEquals(99L, again.byId(b.id).removedAt);
        // retag returns the marks it moved from the first tag to the second, and here it moves
        // both a and the tombstoned b.
        assertEquals(2, again.retag("", "f1").size());
    }

    @Test
    void nbtFallsBackForUnknownValues() {
        // Starts from a valid mark's NBT and spoils one field at a time to check each fallback.
        CompoundTag t = mark(MapTool.PIN, 1, 2).toNbt();
        t.putString("dim", "Not A Dimension");
        t.putInt("scope", 99);
        t.putInt("tool", -1);
        t.putInt("category", 42);
        t.remove("lore");
        // fromNbt does not throw on these values; each field falls back on its own, so one bad
        // field does not spoil the others.
        Mark m = Mark.fromNbt(t);
        assertEquals(OVERWORLD, m.dimension);
        assertEquals(Scope.PERSONAL, m.scope);
        assertEquals(MapTool.FREEHAND, m.tool);
        assertEquals(Category.NONE, m.category);
        assertEquals("", m.lore);
    }

    @Test
    void jsonRoundTripsAndFallsBack() {
        Mark m = mark(MapTool.LINE, 1.5, -2, 3, 4);
        m.category = Category.SHOP;
        // The round trip keeps the id, tool, category, origin GAME and the fractional first
        // coordinate.
        Mark back = MarkJson.fromJson(MarkJson.toJson(m));
        assertEquals(m.id, back.id);
        assertEquals(MapTool.LINE, back.tool);
        assertEquals(Category.SHOP, back.category);
        assertEquals(Mark.Origin.GAME, back.origin);
        assertArrayEquals(m.pts, back.pts);

        // A bare object with a scope name, a bad dimension and 300 characters of lore comes back
        // as a PERSONAL web mark with no points, the overworld, and lore cut to 280 characters.
        JsonObject bare = JsonParser.parseString("{\"scope\":\"public_approved\",\"dimension\":\"Bad Dim\",\"lore\":\""
                + "x".repeat(300) + "\"}").getAsJsonObject();
        Mark fallback = MarkJson.fromJson(bare);
        assertEquals(Scope.PERSONAL, fallback.scope);
        assertEquals(OVERWORLD, fallback.dimension);
        assertEquals(Mark.Origin.WEB, fallback.origin);
        assertEquals(0, fallback.pts.length);
        assertEquals(280, fallback.lore.length());
        // An id that is not a UUID makes fromJson return null instead of a mark.
        assertNull(MarkJson.fromJson(JsonParser.parseString("{\"id\":\"nope\"}").getAsJsonObject()));
    }

    @Test
    void mutesToggleAndPersist(@TempDir Path world) {
        MinecraftServer server = new MinecraftServer(world);
        PingMutes mutes = PingMutes.get(server);
        UUID bob = UUID.randomUUID();
        // set returns whether the mute changed, and a mute runs one way: Alice muting Bob does not
        // mute Alice for Bob.
        assertTrue(mutes.set(ALICE, bob, true));
        assertFalse(mutes.set(ALICE, bob, true));
        server.overworld().getDataStorage().save();
        PingMutes again = PingMutes.get(new MinecraftServer(world));
        assertTrue(again.hasMuted(ALICE, bob));
        assertFalse(again.hasMuted(bob, ALICE));
        assertTrue(again.set(ALICE, bob, false));
        assertFalse(again.set(ALICE, bob, false));
        // After the unmute, the set of players Alice has muted is empty.
        assertTrue(again.mutedBy(ALICE).isEmpty());
    }
}
