/*
 * Unit checks, with no host, of the map's projection maths, the view cycle and scope filters, and
 * the per-kind pin filters. mark builds a bare overworld mark at 0, 0 with random ids, and only
 * its tool, scope and category differ between the checks.
 */
package com.valrivex.warpaint.client;

import static org.junit.jupiter.api.Assertions.*;

import com.valrivex.warpaint.mark.Category;
import com.valrivex.warpaint.mark.MapTool;
import com.valrivex.warpaint.mark.Mark;
import com.valrivex.warpaint.mark.Scope;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class MapViewTest {

    static Mark mark(MapTool tool, Scope scope, Category category) {
        Mark m = new Mark(UUID.randomUUID(), scope, tool, 0, 3, "", new double[]{0, 0},
                ResourceLocation.withDefaultNamespace("overworld"), UUID.randomUUID(), "A", "", 1L, 0L, Mark.Origin.GAME, 1L);
        m.category = category;
        return m;
    }

    @Test
    void projectionInvertsUnderRotationAndBoundsChunks() {
        // The eight-argument form adds a rotation of 0.7. A point sent to the screen and back
        // through worldX and worldZ must return to 130, 80 within 1e-9.
        Projection p = new Projection(0, 0, 100, 100, 100, 100, 2, 0.7);
        double[] s = p.screen(130, 80);
        assertEquals(130, p.worldX(s[0], s[1]), 1e-9);
        assertEquals(80, p.worldZ(s[0], s[1]), 1e-9);
        // The seven-argument form has no rotation, and the expected 70 fixes its z axis and scale.
        Projection north = new Projection(0, 0, 100, 100, 100, 100, 2);
        assertEquals(70, north.rawScreenY(110), 1e-9);
        Projection small = new Projection(0, 0, 96, 96, 0, 0, 1);
        // The chunk bounds of a 96 by 96 view at scale 1 are pinned to -6 for the lowest x and 5
        // for the highest z.
        assertEquals(-6, small.minChunkX());
        assertEquals(5, small.maxChunkZ());
    }

    @Test
    void viewsCycleAndFilterByScope() {
        // MapView's current view is shared, so it is set first to give cycle a known start, and
        // GLOBAL cycles to ALL.
        MapView.set(MapView.GLOBAL);
        MapView.cycle();
        assertEquals(MapView.ALL, MapView.current());
        Mark faction = mark(MapTool.LINE, Scope.FACTION, Category.NONE);
        Mark pending = mark(MapTool.LINE, Scope.PUBLIC_PENDING, Category.NONE);
        assertTrue(MapView.FACTION.shows(faction));
        assertFalse(MapView.FACTION.shows(pending));
        // GLOBAL passes a pending-public scope and refuses a faction scope.
        assertTrue(MapView.GLOBAL.shows(pending.scope));
        assertFalse(MapView.GLOBAL.shows(faction));
    }

    @Test
    void filtersHideOnlyPinsOfAHiddenKind() {
        Mark tavern = mark(MapTool.PIN, Scope.PERSONAL, Category.TAVERN);
        Mark line = mark(MapTool.LINE, Scope.PERSONAL, Category.TAVERN);
        // toggle flips the kind, so the finally flips it again to restore the shared filter state
        // even if an assertion fails. A line with the same hidden category still shows, because
        // only pins are filtered.
        MapFilters.toggle(Category.TAVERN);
        try {
            assertFalse(MapFilters.isShown(Category.TAVERN));
            assertFalse(MapFilters.shows(tavern));
            assertTrue(MapFilters.shows(line));
        } finally {
            MapFilters.toggle(Category.TAVERN);
        }
        assertTrue(MapFilters.shows(tavern));
    }
}
