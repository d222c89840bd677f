package com.valrivex.warpaint.client;

import com.mojang.math.Axis;
import com.valrivex.warpaint.claim.Claim;
import com.valrivex.warpaint.claim.ClaimHolder;
import com.valrivex.warpaint.mark.MapTool;
import com.valrivex.warpaint.mark.Mark;
import com.valrivex.warpaint.mark.Scope;
import com.valrivex.warpaint.net.PlayerDot;
import com.valrivex.warpaint.net.UnitDot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.border.WorldBorder;

/**
 * Draws the map: terrain textures, grid, claims, marks, pings and players, all placed through one
 * Projection.
 */
public final class MapRenderer {
    public static final ResourceLocation ARROW =
            ResourceLocation.fromNamespaceAndPath("warpaint", "textures/gui/player_arrow.png");

    // Palette.
    public static final int INK    = 0xFF12141A;
    public static final int PANEL  = 0xFF171A22;
    public static final int LINE   = 0xFF2B3140;
    public static final int GOLD   = 0xFFE0B64A;
    public static final int TEXT   = 0xFFE6E3DA;
    public static final int TEXT_DIM = 0xFF9AA3B5;
    public static final int UNMAPPED = 0xFF0C1016;
    /** Blips closer than this many pixels on both axes fold into one cluster. */
    public static final double CLUSTER_PX = 12.0;

    /** Which layers a map surface draws. */
    public record LayerSet(boolean terrain, boolean grid, boolean marks, boolean pings,
                           boolean players, boolean labels, boolean vignette,
                           boolean edgeBlips, boolean factions, boolean colonies,
                           boolean fill, boolean others, boolean otherNames,
                           boolean units, boolean realmNames, boolean circle,
                           boolean drawings, boolean worldBorder) {

        /** The full map, with its optional layers taken from the client config. */
        public static LayerSet full() {
            // Arguments are positional in record order. The full map never draws edge blips and is
            // never circular, but always draws drawings.
            return new LayerSet(true, ClientConfig.MAP_GRID.get(), true, true, true,
                    ClientConfig.MAP_LABELS.get(), true,
                    false, ClientConfig.MAP_FACTIONS.get(), ClientConfig.MAP_COLONIES.get(),
                    ClientConfig.MAP_BORDER_FILL.get(), ClientConfig.MAP_PLAYERS.get(),
                    ClientConfig.MAP_PLAYER_NAMES.get(), ClientConfig.MAP_UNITS.get(),
                    ClientConfig.MAP_REALM_NAMES.get(), false, true,
                    ClientConfig.WORLD_BORDER.get());
        }

        /** The minimap, with its optional layers and shape taken from the client config. */
        public static LayerSet minimap() {
            return new LayerSet(true, ClientConfig.MINIMAP_GRID.get(), true, true, true,
                    ClientConfig.MINIMAP_LABELS.get(), true,
                    ClientConfig.MINIMAP_EDGE_BLIPS.get(), ClientConfig.MINIMAP_FACTIONS.get(),
                    ClientConfig.MINIMAP_COLONIES.get(), ClientConfig.MAP_BORDER_FILL.get(),
                    ClientConfig.MINIMAP_PLAYERS.get(), ClientConfig.MINIMAP_PLAYER_NAMES.get(),
                    ClientConfig.MINIMAP_UNITS.get(), ClientConfig.MINIMAP_REALM_NAMES.get(),
                    ClientConfig.MINIMAP_SHAPE.get() == ClientConfig.Shape.CIRCLE,
                    ClientConfig.MINIMAP_DRAWINGS.get(), ClientConfig.WORLD_BORDER.get());
        }

        /** The same layers drawn as a rectangle instead of a circle. */
        public LayerSet square() {
            return new LayerSet(terrain, grid, marks, pings, players, labels, vignette, edgeBlips,
                    factions, colonies, fill, others, otherNames, units, realmNames, false, drawings, worldBorder);
        }

        /** The same layers without the live ones: no pings, players, units or world border. */
        public LayerSet elsewhere() {
            // The shape is kept, so a circular minimap stays circular.
            return new LayerSet(terrain, grid, marks, false, false, labels, vignette, edgeBlips,
                    factions, colonies, fill, false, false, false, realmNames, circle, drawings, false);
        }
    }

    private MapRenderer() {}

    /** Paint the map: terrain, grid, borders, seats, units, blips, pings. */
    public static void render(GuiGraphics g, Projection p, LayerSet l) { render(g, p, l, 1f); }

    public static void render(GuiGraphics g, Projection p, LayerSet l, float alpha) {
        // Everything below is clipped to the map rectangle, including the padded world-border
        // fills and over-long grid lines. The matching disableScissor must run on every path out
        // of this method.
        g.enableScissor(p.x, p.y, p.x + p.w, p.y + p.h);
        g.fill(p.x, p.y, p.x + p.w, p.y + p.h, UNMAPPED);

        if (l.terrain()) {
            g.pose().pushPose();
            g.pose().translate(p.midX(), p.midY(), 0);
            // Only the layers inside this push/pop are rotated by the pose, and they place
            // themselves with rawScreenX/Y. Everything drawn after popPose takes its position from
            // p.screen and stays upright.
            g.pose().mulPose(Axis.ZP.rotationDegrees((float) Math.toDegrees(p.rot)));
            g.pose().translate(-p.midX(), -p.midY(), 0);
            // Fade the opaque ground layers together by the given alpha.
            g.setColor(1f, 1f, 1f, alpha);
            drawTerrain(g, p);
            if (l.grid()) drawChunkGrid(g, p);
            // Reset the tint before the translucent fills. Otherwise their own alpha would be
            // multiplied by the terrain alpha as well.
            g.setColor(1f, 1f, 1f, 1f);      // fills below are translucent — fade by their own alpha
            if (l.worldBorder()) drawWorldBorder(g, p);
            // Colonies under factions.
            if (l.colonies()) drawBorders(g, p, Claim.Layer.COLONY, l.fill());
            if (l.factions()) drawBorders(g, p, Claim.Layer.FACTION, l.fill());
            g.pose().popPose();
        }
        if (l.vignette() && !l.circle()) drawVignette(g, p);   // the rim is a rectangle's concern

        // Seat icons over the borders that hold them.
        if (l.colonies()) drawSeats(g, p, Claim.Layer.COLONY);
        if (l.factions()) drawSeats(g, p, Claim.Layer.FACTION);

        // Realm names, factions first; one taken-list shared by both layers keeps them apart.
        if (l.realmNames()) {
            List<int[]> taken = new ArrayList<>();
            // Factions are passed first so they claim space before colonies.
            if (l.factions()) drawRealmNames(g, p, Claim.Layer.FACTION, taken);
            if (l.colonies()) drawRealmNames(g, p, Claim.Layer.COLONY, taken);
        }
        if (l.units()) drawUnits(g, p, l.otherNames());   // formations, above territory
        if (l.marks()) drawBlips(g, p, l);
        if (l.pings()) drawPings(g, p);
        if (l.others()) drawOthers(g, p, l.otherNames());
        if (l.players()) drawSelf(g, p);

        g.disableScissor();
    }

    // ---- terrain -----------------------------------------------------------

    /** How many region tiles the view touches. */
    private static int regionsInView(Projection p) {
        int rx0 = RegionTextures.regionOf(p.minChunkX()), rx1 = RegionTextures.regionOf(p.maxChunkX());
        int rz0 = RegionTextures.regionOf(p.minChunkZ()), rz1 = RegionTextures.regionOf(p.maxChunkZ());
        return (rx1 - rx0 + 1) * (rz1 - rz0 + 1);
    }

    /** Past 128 regions in view, the coarser overview textures are drawn instead. */
    public static boolean overviewMode(Projection p) {
        // The view is counted in region tiles, inclusive on both ends, so a 12x11 region view
        // (132) already switches to overview.
        return regionsInView(p) > 128;
    }

    private static void drawTerrain(GuiGraphics g, Projection p) {
        ClientOverview.beginFrame();
        // ClientOverview gets its frame call in both modes, because region mode also falls back to
        // overview quadrants. RegionTextures only gets its call when regions are drawn.
        if (overviewMode(p)) { drawOverview(g, p); return; }
        RegionTextures.beginFrame(regionsInView(p));
        int rx0 = RegionTextures.regionOf(p.minChunkX()), rx1 = RegionTextures.regionOf(p.maxChunkX());
        int rz0 = RegionTextures.regionOf(p.minChunkZ()), rz1 = RegionTextures.regionOf(p.maxChunkZ());
        double span = 256.0 * p.ppb;

        for (int rz = rz0; rz <= rz1; rz++) {
            for (int rx = rx0; rx <= rx1; rx++) {
                // Edge-anchored blits: each region's extent is derived once from its block bounds,
                // so neighbours meet exactly and no zoom level opens a seam between regions.
                double sx = p.rawScreenX(rx * 256.0);
                double sy = p.rawScreenY(rz * 256.0);
                int x0 = (int) Math.floor(sx);
                int y0 = (int) Math.floor(sy);
                // Worked example at ppb 0.1 (span 25.6): sx 10.4 gives x0 10 and w = ceil(36.0) -
                // 10 = 26. The next region starts at 36.0, so its x0 is 36 and the two tiles
                // touch. The max(1) keeps a sub-pixel tile visible.
                int w = Math.max(1, (int) Math.ceil(sx + span) - x0);
                int h = Math.max(1, (int) Math.ceil(sy + span) - y0);
                ResourceLocation rl = RegionTextures.get(rx, rz);
                if (rl != null) {
                    // Passing w,h as the texture size as well as the draw size stretches the whole
                    // region texture over the tile, whatever its real resolution.
                    g.blit(rl, x0, y0, 0.0F, 0.0F, w, h, w, h);
                } else {
                    // Region unmapped: fall back to its quadrant of the overview texture rather
                    // than a flat hole — each overview texture covers 2x2 regions.
                    ResourceLocation ov = ClientOverview.texture(rx >> 1, rz >> 1);
                    if (ov != null) {
                        // This blit overload scales the 32x32 quadrant at (0 or 32, 0 or 32) of
                        // the 64x64 overview texture onto the w x h tile.
                        g.blit(ov, x0, y0, w, h, (rx & 1) * 32f, (rz & 1) * 32f, 32, 32, 64, 64);
                    }
                }
            }
        }
    }

    /**
     * Paints the overview layer. Each overview texture covers a 512-block square, drawn
     * edge-anchored exactly like terrain — the same floor+ceil rule keeps textures from opening
     * seams against each other at any zoom.
     */
    private static void drawOverview(GuiGraphics g, Projection p) {
        // 32 chunks × 16 = 512 blocks per overview tile. The shift floors negative chunk indices.
        int rx0 = p.minChunkX() >> 5, rx1 = p.maxChunkX() >> 5;   // 32 chunks per overview tile
        int rz0 = p.minChunkZ() >> 5, rz1 = p.maxChunkZ() >> 5;
        double span = 512.0 * p.ppb;
        for (int rz = rz0; rz <= rz1; rz++) {
            for (int rx = rx0; rx <= rx1; rx++) {
                ResourceLocation rl = ClientOverview.texture(rx, rz);
                if (rl == null) continue;
                double sx = p.rawScreenX(rx * 512.0), sy = p.rawScreenY(rz * 512.0);
                int x0 = (int) Math.floor(sx), y0 = (int) Math.floor(sy);
                int w = Math.max(1, (int) Math.ceil(sx + span) - x0);
                int h = Math.max(1, (int) Math.ceil(sy + span) - y0);
                // The whole 64px texture stretched over the tile.
                g.blit(rl, x0, y0, w, h, 0.0F, 0.0F, 64, 64, 64, 64);
            }
        }
    }

    /** The world border: the ground outside it washed dark, and a line along each edge that lies
     *  within reach. The fills use bounds padded well past the view so they still cover it when
     *  rotated; the edges are clamped to those bounds. */
    private static void drawWorldBorder(GuiGraphics g, Projection p) {
        net.minecraft.client.multiplayer.ClientLevel lvl = Minecraft.getInstance().level;
        if (lvl == null) return;
        WorldBorder b = lvl.getWorldBorder();
        // Padding by the view's diagonal plus 4 px means these fills still cover every corner of
        // the view after the pose rotates them about its centre.
        double pad = Math.hypot(p.w, p.h) + 4;
        double lx = p.midX() - pad, hx = p.midX() + pad, ly = p.midY() - pad, hy = p.midY() + pad;
        // Border edges are clamped into the padded bounds. An edge that lies past the pad
        // collapses that side's band to nothing instead of drawing off into the distance.
        int x0 = (int) Math.round(Math.max(lx, Math.min(hx, p.rawScreenX(b.getMinX()))));
        int x1 = (int) Math.round(Math.max(lx, Math.min(hx, p.rawScreenX(b.getMaxX()))));
        int y0 = (int) Math.round(Math.max(ly, Math.min(hy, p.rawScreenY(b.getMinZ()))));
        int y1 = (int) Math.round(Math.max(ly, Math.min(hy, p.rawScreenY(b.getMaxZ()))));
        int X0 = (int) lx, X1 = (int) hx, Y0 = (int) ly, Y1 = (int) hy;
        int band = 0x90200608;                              // the wash outside the border
        // Top and bottom bands span the full padded width. The left and right bands fill only the
        // rows between them, so no two bands overlap and darken twice.
        g.fill(X0, Y0, X1, y0, band);
        g.fill(X0, y1, X1, Y1, band);
        g.fill(X0, y0, x0, y1, band);
        g.fill(x1, y0, X1, y1, band);
        int line = 0xE0E04F3D;
        // World-border lines are 2 px from 2 px per block up, 1 px below that.
        int t = p.ppb >= 2 ? 2 : 1;
        // An edge line is drawn only when the real edge lies inside the padded bounds. Otherwise
        // the clamped coordinate would put a false line at the pad limit.
        if (p.rawScreenY(b.getMinZ()) > ly) g.fill(x0, y0, x1, y0 + t, line);
        if (p.rawScreenY(b.getMaxZ()) < hy) g.fill(x0, y1 - t, x1, y1, line);
        if (p.rawScreenX(b.getMinX()) > lx) g.fill(x0, y0, x0 + t, y1, line);
        if (p.rawScreenX(b.getMaxX()) < hx) g.fill(x1 - t, y0, x1, y1, line);
    }

    /** Territory: claimed chunks optionally filled faintly in the owner's colour, and edged where
     *  the owner changes — one path for colonies and factions. */
    private static void drawBorders(GuiGraphics g, Projection p, Claim.Layer layer, boolean fill) {
        double step = 16 * p.ppb;
        // Below 1.2 px per chunk, borders are skipped entirely rather than drawn as noise.
        if (step < 1.2) return;                       // chunks too small to draw
        // Once a chunk spans more than 9 px, edges thicken to 2 px.
        int t = step > 9 ? 2 : 1;
        // Faction territory draws stronger than colony territory.
        int fillA = layer == Claim.Layer.FACTION ? 0x30 : 0x22;
        int lineA = layer == Claim.Layer.FACTION ? 0xE0 : 0xA8;

        for (int cz = p.minChunkZ(); cz <= p.maxChunkZ(); cz++) {
            for (int cx = p.minChunkX(); cx <= p.maxChunkX(); cx++) {
                ClaimHolder here = ClientClaims.ownerOf(layer, ChunkPos.asLong(cx, cz));
                if (here == null) continue;
                // Float edges (floor/ceil) so adjacent chunks meet without gaps at any zoom.
                double sx = p.rawScreenX(cx * 16.0), sy = p.rawScreenY(cz * 16.0);
                int x0 = (int) Math.floor(sx), y0 = (int) Math.floor(sy);
                int x1 = (int) Math.ceil(sx + step), y1 = (int) Math.ceil(sy + step);
                // The holder's own alpha is discarded; the layer's fillA and lineA supply it.
                int rgb = here.colour() & 0x00FFFFFF;
                if (fill) g.fill(x0, y0, x1, y1, (fillA << 24) | rgb);

                int line = (lineA << 24) | rgb;
                ClaimHolder w = ClientClaims.ownerOf(layer, ChunkPos.asLong(cx - 1, cz));
                ClaimHolder n = ClientClaims.ownerOf(layer, ChunkPos.asLong(cx, cz - 1));
                ClaimHolder e = ClientClaims.ownerOf(layer, ChunkPos.asLong(cx + 1, cz));
                ClaimHolder s = ClientClaims.ownerOf(layer, ChunkPos.asLong(cx, cz + 1));
                // Edges are drawn where the neighbour is unclaimed or held by a different id, so a
                // holder's interior never shows lines.
                if (w == null || !w.id().equals(here.id())) g.fill(x0, y0, x0 + t, y1, line);
                if (n == null || !n.id().equals(here.id())) g.fill(x0, y0, x1, y0 + t, line);
                if (e == null || !e.id().equals(here.id())) g.fill(x1 - t, y0, x1, y1, line);
                if (s == null || !s.id().equals(here.id())) g.fill(x0, y1 - t, x1, y1, line);
            }
        }
    }

    // ---- chunk grid --------------------------------------------------------

    /** Chunk grid lines: they start fading in at a chunk spacing of 7px and reach full strength
     *  a few pixels later, so the grid fades in as you zoom; every 8th chunk line is drawn
     *  stronger. */
    private static void drawChunkGrid(GuiGraphics g, Projection p) {
        double spacing = 16 * p.ppb;
        if (spacing < 7) return;
        int a = (int) Math.min(0x2C, (spacing - 7) * 5);     // 7→0, 9→10, 11→20, 13→30, 15→40, capped
        int soft = a << 24, hard = Math.min(0x5A, a * 2) << 24;

        // Lines run `over` chunks past the view each way, and across three view-heights or
        // view-widths. This keeps the rotated grid reaching the view's corners.
        int over = (int) Math.ceil(Math.hypot(p.w, p.h) / spacing) + 2;
        for (int cx = p.minChunkX() - over; cx <= p.maxChunkX() + over; cx++) {
            int sx = (int) Math.round(p.rawScreenX(cx * 16.0));
            // Java's % gives 0 for negative multiples of 8 too, e.g. -8 % 8, so the strong lines
            // stay evenly spaced across the origin.
            g.fill(sx, p.y - p.h, sx + 1, p.y + p.h * 2, cx % 8 == 0 ? hard : soft);
        }
        for (int cz = p.minChunkZ() - over; cz <= p.maxChunkZ() + over; cz++) {
            int sy = (int) Math.round(p.rawScreenY(cz * 16.0));
            g.fill(p.x - p.w, sy, p.x + p.w * 2, sy + 1, cz % 8 == 0 ? hard : soft);
        }
    }

    // ---- overlays ----------------------------------------------------------

    /** A soft darkening toward the map's edge. */
    private static void drawVignette(GuiGraphics g, Projection p) {
        // At most 20 bands and never more than a quarter of the smaller side, so opposite bands
        // cannot cross on a small map.
        int steps = Math.min(20, Math.min(p.w, p.h) / 4);
        for (int i = 0; i < steps; i++) {
            double t = 1.0 - (double) i / steps;
            // Alpha falls off quadratically from 0x50 at the edge toward 0 at the innermost band.
            int a = (int) (0x50 * t * t);
            int c = a << 24;
            g.fill(p.x + i, p.y + i, p.x + p.w - i, p.y + i + 1, c);
            g.fill(p.x + i, p.y + p.h - i - 1, p.x + p.w - i, p.y + p.h - i, c);
            g.fill(p.x + i, p.y + i, p.x + i + 1, p.y + p.h - i, c);
            g.fill(p.x + p.w - i - 1, p.y + i, p.x + p.w - i, p.y + p.h - i, c);
        }
    }

    // ---- labels & placed marks ---------------------------------------------

    /** A resolved mark on screen, ready to draw. */
    private record Blip(double sx, double sy, Mark mark) {}

    /** Draw placed marks, clustering any that fall within the same few pixels. */
    private static void drawBlips(GuiGraphics g, Projection p, LayerSet l) {
        Font font = Minecraft.getInstance().font;
        List<Blip> inside = new ArrayList<>();
        List<Blip> outside = new ArrayList<>();
        MapView view = MapView.current();                  // only marks of the layer on view
        for (Mark m : ClientMarks.all()) {
            // Every mark needs at least one x,z pair; shorter or missing arrays are skipped.
            if (!m.isLive() || m.pts == null || m.pts.length < 2) continue;
            if (!view.shows(m)) continue;
            if (!MapFilters.shows(m)) continue;
            // Everything but pins is a drawing, shown only when this surface draws them.
            if (m.tool != MapTool.PIN && !l.drawings()) continue;
            if (m.tool == MapTool.TEXT) {
                // Words on the map: a dark shadow under the coloured text.
                double[] s = p.screen(m.pts[0], m.pts[1]);
                int w = font.width(m.label);
                int x = (int) Math.round(s[0]) - w / 2, y = (int) Math.round(s[1]) - 4;
                // Text whose box lies wholly outside the map is skipped before drawing.
                if (x + w < p.x || x > p.x + p.w || y + 9 < p.y || y > p.y + p.h) continue;
                g.drawString(font, m.label, x + 1, y + 1, 0xC0000000, false);
                g.drawString(font, m.label, x, y, 0xFF000000 | (m.colour & 0x00FFFFFF), false);
                continue;
            }
            // A non-pin mark with only one coordinate pair falls through and is drawn as a
            // pin-style badge.
            if (m.tool != MapTool.PIN && m.pts.length >= 4) {
                // A drawing: a dark halo under the coloured stroke.
                int colour = 0xFF000000 | (m.colour & 0x00FFFFFF);
                drawShape(g, p, m.tool, m.pts, Math.max(1, m.size) + 2, 0x70000000);
                drawShape(g, p, m.tool, m.pts, Math.max(1, m.size), colour);
                if (l.labels() && !m.label.isEmpty()) {
                    // The label sits where the stroke ends.
                    double[] end = p.screen(m.pts[m.pts.length - 2], m.pts[m.pts.length - 1]);
                    plate(g, font, (int) end[0] + 6, (int) end[1] - 4, m.label);
                }
                continue;
            }
            double[] s = p.screen(m.pts[0], m.pts[1]);
            Blip b = new Blip(s[0], s[1], m);
            // A circular map tests against its circle, a rectangular one against its rectangle.
            boolean in = l.circle()
                    ? Math.hypot(s[0] - p.midX(), s[1] - p.midY()) <= p.w / 2.0 - 6
                    : s[0] >= p.x + 6 && s[0] <= p.x + p.w - 6 && s[1] >= p.y + 6 && s[1] <= p.y + p.h - 6;
            (in ? inside : outside).add(b);
        }

        // Fold each in-view blip within CLUSTER_PX of an earlier kept one into it, counting them;
        // the first kept is the anchor the rest fold into.
        List<Blip> kept = new ArrayList<>();
        List<Integer> counts = new ArrayList<>();
        nextBlip:
        for (Blip b : inside) {
            for (int i = 0; i < kept.size(); i++) {
                // Clustering is greedy and depends on order. A blip joins the first kept anchor
                // within CLUSTER_PX on both axes, a square test rather than a radius. Distance is
                // measured to the anchor only, so a cluster never drifts or grows its reach.
                if (Math.abs(kept.get(i).sx() - b.sx()) < CLUSTER_PX
                        && Math.abs(kept.get(i).sy() - b.sy()) < CLUSTER_PX) {
                    counts.set(i, counts.get(i) + 1);
                    continue nextBlip;
                }
            }
            kept.add(b);           // a fresh marker
            counts.add(1);
        }
        for (int i = 0; i < kept.size(); i++) {
            Blip b = kept.get(i);
            int x = (int) Math.round(b.sx()), y = (int) Math.round(b.sy());
            boolean pending = b.mark().scope == Scope.PUBLIC_PENDING;
            int n = counts.get(i);

            badge(g, font, x, y, b.mark(), n, pending);

            // Labels only on a single pin, never on a cluster.
            if (l.labels() && n == 1 && !b.mark().label.isEmpty()) plate(g, font, x + 9, y - 4, b.mark().label);
        }

        if (l.edgeBlips()) {
            for (Blip b : outside) drawEdgeBlip(g, p, b, l.circle());
        }
    }

    /** An off-area mark, pinned to the map's edge in its direction — the circle's rim for a
     *  circular map, the rectangle's border for a rectangular one. A coloured dot on a dark
     *  plate with a small pointer toward the actual place. */
    private static void drawEdgeBlip(GuiGraphics g, Projection p, Blip b, boolean circle) {
        double cx = p.midX(), cy = p.midY();
        double dx = b.sx() - cx, dy = b.sy() - cy;
        // A blip at the exact centre has no direction to pin along, and it would divide by zero
        // below.
        if (dx == 0 && dy == 0) return;
        double halfW = p.w / 2.0 - 9, halfH = p.h / 2.0 - 9;
        double scale = circle
                ? (p.w / 2.0 - 7) / Math.hypot(dx, dy)
                : Math.min(halfW / Math.abs(dx), halfH / Math.abs(dy));
        int x = (int) Math.round(cx + dx * scale), y = (int) Math.round(cy + dy * scale);
        int colour = 0xFF000000 | (b.mark().colour & 0x00FFFFFF);
        disc(g, x, y, 4, UNMAPPED);          // dark under-plate — contrast on any ground
        disc(g, x, y, 3, colour);
        double len = Math.hypot(dx, dy);     // a tiny pointer toward the actual place
        // The pointer pixel sits 4 px from the dot toward the mark's true position.
        int px = (int) Math.round(x + dx / len * 4), py = (int) Math.round(y + dy / len * 4);
        g.fill(px, py, px + 1, py + 1, colour);
    }

    /** The nearest mark under the cursor, or null — for the hover tip and right-click. */
    public static Mark markAt(Projection p, double mx, double my) {
        Font font = Minecraft.getInstance().font;
        MapView view = MapView.current();
        Mark best = null;
        // Pick radius is 7 screen px. The strict < means that on a tie the earlier mark in
        // ClientMarks.all() wins.
        double bestD = 7;
        for (Mark m : ClientMarks.all()) {
            if (!m.isLive() || m.pts == null || m.pts.length < 2) continue;
            if (!view.shows(m)) continue;
            if (!MapFilters.shows(m)) continue;
            double d;
            if (m.tool == MapTool.TEXT) {
                // Inside the text's box.
                double[] s = p.screen(m.pts[0], m.pts[1]);
                double half = font.width(m.label) / 2.0;
                // Inside the text box counts as distance 0, so text beats any nearer-but-not-zero
                // pin or stroke. The box is half the text width either side and 6 px up or down.
                d = Math.abs(mx - s[0]) <= half && Math.abs(my - s[1]) <= 6 ? 0 : Double.MAX_VALUE;
            } else if (m.tool != MapTool.PIN && m.pts.length >= 4) {
                // Distance to the drawing's actual strokes, in screen px — clicking empty space
                // inside a ring must not select it.
                double[] path = outline(m.tool, m.pts);
                d = Double.MAX_VALUE;
                for (int i = 0; i + 3 < path.length; i += 2) {
                    double[] a = p.screen(path[i], path[i + 1]);
                    double[] b = p.screen(path[i + 2], path[i + 3]);
                    d = Math.min(d, segmentDistance(mx, my, a[0], a[1], b[0], b[1]));
                }
            } else {
                double[] s = p.screen(m.pts[0], m.pts[1]);
                d = Math.hypot(mx - s[0], my - s[1]);
            }
            if (d < bestD) { bestD = d; best = m; }
        }
        return best;
    }

    /** A drawing's stroke path in world space — shared by the strokes and their hit-test, so a
     *  click can only land where a line is. */
    public static double[] outline(MapTool tool, double[] p) {
        // With fewer than two coordinate pairs there is nothing to shape, so the input is returned
        // unchanged.
        if (p.length < 4) return p;
        return switch (tool) {
            case BOX -> {
                double x0 = p[0], z0 = p[1], x1 = p[2], z1 = p[3];
                // A box is stored as two opposite corners. The outline repeats its first corner so
                // the last segment closes it.
                yield new double[]{x0, z0, x1, z0, x1, z1, x0, z1, x0, z0};
            }
            case CIRCLE -> {
                double cx = p[0], cz = p[1];
                double r = Math.hypot(p[2] - cx, p[3] - cz);
                // 49 points for 48 segments; the last point equals the first, which closes the
                // ring.
                int n = 48;                        // segments
                double[] out = new double[(n + 1) * 2];
                for (int i = 0; i <= n; i++) {
                    double a = i * 2 * Math.PI / n;
                    out[i * 2] = cx + Math.cos(a) * r;
                    out[i * 2 + 1] = cz + Math.sin(a) * r;
                }
                yield out;
            }
            // Any other tool's points are already the polyline to stroke.
            default -> p;                      // other tools are their own path
        };
    }

    /** A drawing's strokes along its outline, plus a two-winged head at the end of an arrow. */
    public static void drawShape(GuiGraphics g, Projection p, MapTool tool, double[] pts,
                                 int width, int colour) {
        double[] path = outline(tool, pts);
        for (int i = 0; i + 3 < path.length; i += 2) {
            double[] a = p.screen(path[i], path[i + 1]);
            double[] b = p.screen(path[i + 2], path[i + 3]);
            line(g, a[0], a[1], b[0], b[1], width, colour);
        }
        // The head is built from the first two points only: it sits at (pts[2], pts[3]) and points
        // away from (pts[0], pts[1]). With width 1 each wing is 8.5 px long, 28° either side of
        // the reversed stroke.
        if (tool == MapTool.ARROW && pts.length >= 4) {
            double[] a = p.screen(pts[0], pts[1]);
            double[] b = p.screen(pts[2], pts[3]);
            double ang = Math.atan2(b[1] - a[1], b[0] - a[0]);
            double len = 7 + width * 1.5;
            for (double side : new double[]{-1, 1}) {
                double t = ang + Math.PI + side * Math.toRadians(28);
                line(g, b[0], b[1], b[0] + Math.cos(t) * len, b[1] + Math.sin(t) * len, width, colour);
            }
        }
    }

    private static double segmentDistance(double px, double py, double ax, double ay,
                                          double bx, double by) {
        double dx = bx - ax, dy = by - ay;
        double len2 = dx * dx + dy * dy;
        // t is the projection of the point onto the segment, clamped to [0,1]. A zero-length
        // segment measures straight to its endpoint.
        double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((px - ax) * dx + (py - ay) * dy) / len2));
        return Math.hypot(px - (ax + t * dx), py - (ay + t * dy));
    }

    /** Each seat's icon in its holder's colour: one icon for a faction seat, another for a
     *  colony seat. */
    private static void drawSeats(GuiGraphics g, Projection p, Claim.Layer layer) {
        // seatUnder uses the same 3 px-per-chunk threshold, so names only dodge icons that are
        // actually drawn.
        if (16 * p.ppb < 3) return;                  // too zoomed out for seat icons
        for (Map.Entry<Long, ClaimHolder> e : ClientClaims.seats(layer)) {
            ChunkPos c = new ChunkPos(e.getKey());
            double[] s = p.screen(c.getMiddleBlockX(), c.getMiddleBlockZ());
            int x = (int) Math.round(s[0]), y = (int) Math.round(s[1]);
            // Seats are culled by their centre, so an icon whose centre is off-map is skipped even
            // if it would partly show.
            if (x < p.x || x > p.x + p.w || y < p.y || y > p.y + p.h) continue;
            IconAtlas.base(g, layer == Claim.Layer.FACTION ? IconAtlas.KEEP : IconAtlas.HOUSE, x - SEAT_HALF, y - SEAT_HALF,
                    e.getValue().colour() & 0x00FFFFFF, 1f);
        }
    }

    /** Half the side of a seat icon's square footprint, centred on the seat's chunk — matching
     *  {@link IconAtlas#base} drawn from (x-6,y-6). */
    private static final int SEAT_HALF = 6;

    /** The footprint of a seat icon, of either layer, that overlaps the given box, or null if
     *  none does. */
    private static int[] seatUnder(Projection p, int[] box) {
        if (16 * p.ppb < 3) return null;
        for (Claim.Layer layer : Claim.Layer.values()) {
            for (Map.Entry<Long, ClaimHolder> e : ClientClaims.seats(layer)) {
                ChunkPos c = new ChunkPos(e.getKey());
                double[] s = p.screen(c.getMiddleBlockX(), c.getMiddleBlockZ());
                int x = (int) Math.round(s[0]), y = (int) Math.round(s[1]);
                int[] icon = {x - SEAT_HALF, y - SEAT_HALF, x + SEAT_HALF, y + SEAT_HALF};
                // does this seat's icon lie under the candidate box?
                if (box[0] < icon[2] && box[2] > icon[0] && box[1] < icon[3] && box[3] > icon[1]) return icon;
            }
        }
        return null;
    }

    /** Each realm's name, once, at the centre of its extent on a dark plate underlined in its
     *  colour — shortened to fit the realm's width, or skipped when nothing fits. The taken-list,
     *  shared across both layers, keeps names off each other. */
    private static void drawRealmNames(GuiGraphics g, Projection p, Claim.Layer layer, List<int[]> taken) {
        Font font = Minecraft.getInstance().font;
        for (ClientClaims.Extent e : ClientClaims.extents(layer)) {
            // Example: a realm 3 chunks wide at ppb 0.5 gives 3*16*0.5 - 4 = 20 px of room.
            int room = (int) (e.widthChunks() * 16 * p.ppb) - 4;   // 2px margin each side
            String text = fitName(font, e.name(), room);
            if (text == null) continue;                            // no form of the name fits
            double[] s = p.screen(e.centreX(), e.centreZ());
            int w = font.width(text);
            int x = (int) Math.round(s[0]) - w / 2;
            int y = (int) Math.round(s[1]) - 4;                    // mid-box, like plate()
            if (x + w < p.x || x > p.x + p.w || y + 9 < p.y || y > p.y + p.h) continue;

            // A name that would cover a seat icon moves below it; if it then clashes with a name
            // already drawn, it is dropped.
            int[] box = new int[]{x - 3, y - 2, x + w + 3, y + 10};
            int[] seat = seatUnder(p, box);
            if (seat != null) {
                // The moved box starts 1 px below the seat icon's bottom edge (box top = seat[3] +
                // 1). Only the first overlapping seat is dodged; the moved box is not tested
                // against seats again.
                y = seat[3] + 3;
                box = new int[]{x - 3, y - 2, x + w + 3, y + 10};
            }
            boolean clash = false;
            // The list is shared and factions are drawn first, so a faction name always wins a
            // clash with a colony name.
            for (int[] t : taken) {
                if (box[0] < t[2] && box[2] > t[0] && box[1] < t[3] && box[3] > t[1]) { clash = true; break; }
            }
            if (clash) continue;
            taken.add(box);

            int rgb = e.colour() & 0x00FFFFFF;
            g.fill(box[0], box[1], box[2], box[3], 0xB00C1016);   // dark under-plate: legible over any ground
            g.fill(box[0], box[3] - 1, box[2], box[3], 0xFF000000 | rgb);   // the realm's own line
            g.drawString(font, text, x, y, layer == Claim.Layer.FACTION ? TEXT : 0xFFCBB894, false);
        }
    }

    /** A realm's name at this zoom: whole, else shortened with "...", else the initials of its
     *  words (or its first three letters), else nothing. */
    static String fitName(Font font, String name, int room) {
        // Under 8 px of room no form of a name is tried.
        if (name == null || name.isBlank() || room < 8) return null;
        if (font.width(name) <= room) return name;
        // Prefixes shrink from length-1 down to 4 characters before "..."; trailing spaces are
        // trimmed first.
        for (int len = name.length() - 1; len >= 4; len--) {
            String cut = name.substring(0, len).trim() + "...";
            if (font.width(cut) <= room) return cut;
        }
        StringBuilder ac = new StringBuilder();
        for (String word : name.trim().split("\\s+")) {
            if (!word.isEmpty() && Character.isLetterOrDigit(word.charAt(0))) {
                ac.append(Character.toUpperCase(word.charAt(0)));
            }
        }
        // Initials need at least two words starting with a letter or digit, e.g. "Iron Hills"
        // gives "IH". Otherwise the first three characters are used, e.g. "Ashford" gives "ASH".
        String acro = ac.length() >= 2 ? ac.toString() : name.trim().substring(0, Math.min(3, name.trim().length())).toUpperCase();
        return font.width(acro) <= room ? acro : null;
    }

    // ---- armies ------------------------------------------------------------

    /** Units: an icon in their colour, dimmed when not friendly, with the count beside it and,
     *  if asked, the commander's name. */
    private static void drawUnits(GuiGraphics g, Projection p, boolean names) {
        Font font = Minecraft.getInstance().font;
        for (UnitDot u : ClientUnits.visible()) {
            double[] s = p.screen(u.x(), u.z());
            // An 8 px margin keeps icons whose centre is just off the map partly drawn, since the
            // scissor clips the rest.
            int x = (int) s[0], y = (int) s[1];
            if (x < p.x - 8 || x > p.x + p.w + 8 || y < p.y - 8 || y > p.y + p.h + 8) continue;
            // The icon sits above the unit's point (y-10), with the count to its right.
            IconAtlas.base(g, IconAtlas.BANNER, x - 6, y - 10, u.colour() & 0x00FFFFFF, u.friendly() ? 1f : 0.65f);
            String count = String.valueOf(u.count());
            g.drawString(font, count, x + 7, y - 9, TEXT, true);
            if (names) g.drawString(font, u.commander(), x + 10, y + 1, TEXT_DIM, false);
        }
    }

    // ---- mark icons --------------------------------------------------------

    /** A mark's one-letter glyph: its label's initial, upper-cased. */
    private static String glyph(String label) {
        if (label == null || label.isBlank()) return "";
        // Skip a leading article: "the Lawless" → "L", not "T".
        String s = label.trim();
        // The article is matched case-insensitively and only when followed by a space and more
        // text.
        if (s.regionMatches(true, 0, "the ", 0, 4) && s.length() > 4) s = s.substring(s.indexOf(' ') + 1);
        return s.substring(0, 1).toUpperCase();
    }

    private static void badge(GuiGraphics g, Font font, int x, int y, Mark m, int count, boolean pending) {
        int bx = x - 6, by = y - 6;                         // top-left of the 12px slot

        // A small note tab, only on a single mark that carries lore.
        if (count == 1 && !m.lore.isEmpty()) {
            g.fill(bx + 7, by - 3, bx + 14, by + 5, 0xFF1C1815);
            g.fill(bx + 8, by - 2, bx + 13, by + 4, 0xFFF2E6C4);
            g.fill(bx + 9, by - 1, bx + 12, by + 0, 0xFFB9A57E);
            g.fill(bx + 9, by + 1, bx + 12, by + 2, 0xFFB9A57E);
        }
        // A cluster gets a neutral colour, a single mark its own; a pending mark is drawn fainter.
        int rgb = count > 1 ? 0x5A6275 : m.colour & 0x00FFFFFF;
        IconAtlas.base(g, IconAtlas.BADGE, bx, by, rgb, pending ? 0.7f : 1f);
        if (count > 1) {
            // Counts above 9 show as "9+" so the number fits inside the 12 px badge.
            String n = count > 9 ? "9+" : String.valueOf(count);
            g.drawString(font, n, x - font.width(n) / 2 + 1, y - 3, 0xFFFFFFFF, true);
        } else {
            // Only pins look up a category symbol. Any other tool reaching here shows the label's
            // initial.
            int sym = m.tool == MapTool.PIN ? IconAtlas.symbolFor(m.category) : -1;
            if (sym >= 0) {
                IconAtlas.symbol(g, sym, bx + 2, by + 2);
            } else {
                // no category symbol: the label's initial, white with a dark shadow
                String glyph = glyph(m.label);
                if (!glyph.isEmpty()) g.drawString(font, glyph, x - font.width(glyph) / 2 + 1, y - 3, 0xFFFFFFFF, true);
            }
        }
        // pending (PUBLIC_PENDING): gold L-shaped ticks just outside the four corners of the slot.
        if (pending) {
            // Each row holds a corner's offset from the slot's top-left, then the direction of its
            // two one-pixel arms. Corners at -1 and 12 sit just outside the 12 px slot.
            for (int[] k : new int[][]{{-1,-1,1,1},{12,-1,-1,1},{-1,12,1,-1},{12,12,-1,-1}}) {
                int cx = bx + k[0], cy = by + k[1];
                g.fill(cx, cy, cx + 1, cy + 1, GOLD);
                g.fill(cx + k[2], cy, cx + k[2] + 1, cy + 1, GOLD);
                g.fill(cx, cy + k[3], cx + 1, cy + k[3] + 1, GOLD);
            }
        }
    }

    /** A small dark plate with a light label and a gold keyline — readable over any ground. */
    private static void plate(GuiGraphics g, Font font, int x, int y, String text) {
        int w = font.width(text);
        g.fill(x - 3, y - 2, x + w + 3, y + 10, 0xCC0C1016);
        g.fill(x - 3, y - 2, x - 2, y + 10, 0xAAE0B64A);   // gold keyline
        g.drawString(font, text, x, y, TEXT, false);
    }

    /** Expanding-ring pings, purged as they age out. */
    private static void drawPings(GuiGraphics g, Projection p) {
        long now = System.currentTimeMillis();
        ClientMarks.expirePings(now);
        // Iterate a snapshot so changes to PINGS while drawing cannot disturb the loop.
        for (ClientMarks.Ping ping : List.copyOf(ClientMarks.PINGS)) {
            double[] s = p.screen(ping.x(), ping.z());
            int x = (int) Math.round(s[0]), y = (int) Math.round(s[1]);
            long left = ping.expiresAtMs() - now;
            // Alpha is milliseconds left / 4, clamped to 40..255. A ping with 1020 ms or more left
            // is opaque, 600 ms gives 150, and under 160 ms it holds at 40.
            int a = (int) Math.max(40, Math.min(255, left / 4));
            int base = ping.colour() & 0x00FFFFFF;
            // Age runs 0→1 over the last 6 s only, so the outer ring grows from 7 to 16 px in that
            // time. A ping with more than 6 s left stays at 7 px.
            double age = 1.0 - Math.min(1.0, left / 6000.0);
            ring(g, x, y, 4, (a << 24) | base);
            ring(g, x, y, (int) (7 + age * 9), ((a / 3) << 24) | base);
        }
    }

    // ---- players -----------------------------------------------------------

    /** Other players: a dot in their colour on a dark plate; those outside your faction get a
     *  dark centre, so the two read apart at a glance. */
    private static void drawOthers(GuiGraphics g, Projection p, boolean names) {
        Font font = Minecraft.getInstance().font;
        for (PlayerDot d : ClientPlayers.visible()) {
            double[] s = p.screen(d.x(), d.z());
            int x = (int) s[0], y = (int) s[1];
            if (x < p.x - 8 || x > p.x + p.w + 8 || y < p.y - 8 || y > p.y + p.h + 8) continue;
            int rgb = d.colour() & 0x00FFFFFF;
            disc(g, x, y, 4, 0xC00C1016);
            if (d.sameFaction()) {
                disc(g, x, y, 3, 0xFF000000 | rgb);                 // solid — your faction
            } else {
                disc(g, x, y, 3, 0xFF000000 | rgb);                 // dark centre — everyone else
                disc(g, x, y, 1, UNMAPPED);
            }
            if (names) {
                int w = font.width(d.name());
                g.drawString(font, d.name(), x - w / 2, y + 6, TEXT, false);
            }
        }
    }

    /** The local player: an arrow rotated to their facing. */
    private static void drawSelf(GuiGraphics g, Projection p) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        double[] s = p.screen(player.getX(), player.getZ());
        // Minecraft yaw 0 faces +Z. The 180° offset plus the map's rotation turns the arrow to the
        // player's heading on screen.
        float facing = (float) (player.getYRot() + 180f + Math.toDegrees(p.rot));
        g.pose().pushPose();
        g.pose().translate(s[0], s[1], 0);
        g.pose().mulPose(Axis.ZP.rotationDegrees(facing));
        g.pose().translate(-6f, -6f, 0f);
        // Draws the top-left 12x12 texels of the 16x16 arrow texture at 1:1, centred by the -6,-6
        // shift above.
        g.blit(ARROW, 0, 0, 0.0F, 0.0F, 12, 12, 16, 16);
        g.pose().popPose();
    }

    // ---- chrome ------------------------------------------------------------

    /** The mapped area's frame: a thin rule, plus gold corner marks. */
    public static void frame(GuiGraphics g, Projection p) {
        g.fill(p.x - 1, p.y - 1, p.x + p.w + 1, p.y, LINE);
        g.fill(p.x - 1, p.y + p.h, p.x + p.w + 1, p.y + p.h + 1, LINE);
        g.fill(p.x - 1, p.y, p.x, p.y + p.h, LINE);
        g.fill(p.x + p.w, p.y, p.x + p.w + 1, p.y + p.h, LINE);

        int t = 7;
        int gx0 = p.x, gy0 = p.y, gx1 = p.x + p.w, gy1 = p.y + p.h;
        g.fill(gx0, gy0, gx0 + t, gy0 + 1, GOLD);  g.fill(gx0, gy0, gx0 + 1, gy0 + t, GOLD);
        g.fill(gx1 - t, gy0, gx1, gy0 + 1, GOLD);  g.fill(gx1 - 1, gy0, gx1, gy0 + t, GOLD);
        g.fill(gx0, gy1 - 1, gx0 + t, gy1, GOLD);  g.fill(gx0, gy1 - t, gx0 + 1, gy1, GOLD);
        g.fill(gx1 - t, gy1 - 1, gx1, gy1, GOLD);  g.fill(gx1 - 1, gy1 - t, gx1, gy1, GOLD);
    }

    /** A scale bar with a power-of-two block length between 40 and 120 px long. */
    public static void scaleBar(GuiGraphics g, Font font, Projection p, int x, int y) {
        double blocks = 16;
        while (blocks * p.ppb < 40) blocks *= 2;
        while (blocks * p.ppb > 120) blocks /= 2;
        int px = (int) Math.round(blocks * p.ppb);
        g.fill(x, y + 4, x + px, y + 5, TEXT_DIM);
        g.fill(x, y, x + 1, y + 6, TEXT_DIM);
        g.fill(x + px - 1, y, x + px, y + 6, TEXT_DIM);
        g.drawString(font, (int) blocks + " blocks", x + px + 6, y - 1, TEXT_DIM, false);
    }

    // ---- drawing helpers ---------------------------------------------------

    public static void disc(GuiGraphics g, int cx, int cy, int r, int colour) {
        for (int dy = -r; dy <= r; dy++) {
            // Each row's half-width comes from the circle equation; r 0 gives a single pixel.
            int dx = (int) Math.round(Math.sqrt(Math.max(0, r * r - dy * dy)));
            g.fill(cx - dx, cy + dy, cx + dx + 1, cy + dy + 1, colour);
        }
    }

    /** A ring: a disc of radius rOut with a disc of radius rIn removed from its centre. */
    public static void annulus(GuiGraphics g, int cx, int cy, int rIn, int rOut, int colour) {
        for (int dy = -rOut; dy <= rOut; dy++) {
            int outer = (int) Math.round(Math.sqrt(Math.max(0, rOut * rOut - dy * dy)));
            // Rows at or beyond the inner radius get -1 and are filled whole. Rows inside it are
            // split around the hole.
            int inner = Math.abs(dy) < rIn ? (int) Math.round(Math.sqrt(Math.max(0, rIn * rIn - dy * dy))) : -1;
            if (inner < 0) g.fill(cx - outer, cy + dy, cx + outer + 1, cy + dy + 1, colour);
            else { g.fill(cx - outer, cy + dy, cx - inner, cy + dy + 1, colour);
                g.fill(cx + inner + 1, cy + dy, cx + outer + 1, cy + dy + 1, colour); }
        }
    }

    public static void ring(GuiGraphics g, int cx, int cy, int r, int colour) {
        // At least 14 dots, four per pixel of radius, drawn as single pixels rather than a solid
        // stroke.
        int n = Math.max(14, r * 4);
        for (int i = 0; i < n; i++) {
            double a = i * 2 * Math.PI / n;
            int x = cx + (int) Math.round(Math.cos(a) * r);
            int y = cy + (int) Math.round(Math.sin(a) * r);
            g.fill(x, y, x + 1, y + 1, colour);
        }
    }

    /** Bresenham line, each step stamped with a w-px square (w=1 is a 1px line). Endpoints are
     *  rounded once on entry; the walk is capped at 8192 steps. */
    static void line(GuiGraphics g, double x0d, double y0d, double x1d, double y1d, int w, int colour) {
        int x0 = (int) Math.round(x0d), y0 = (int) Math.round(y0d);
        int x1 = (int) Math.round(x1d), y1 = (int) Math.round(y1d);
        int dx = Math.abs(x1 - x0), sx = x0 < x1 ? 1 : -1;
        int dy = -Math.abs(y1 - y0), sy = y0 < y1 ? 1 : -1;
        // Pixels lo before and hi after the centre give exactly w pixels across. w 3 gives 1+1, w
        // 4 gives 1+2, and w 0 or 1 gives a single pixel.
        int lo = Math.max(0, (w - 1) / 2), hi = Math.max(0, w / 2);
        int err = dx + dy, guard = 0;
        // Past 8192 stamps the walk stops, so a line with far off-screen endpoints is cut short
        // rather than costing unbounded time.
        while (guard++ < 8192) {
            g.fill(x0 - lo, y0 - lo, x0 + hi + 1, y0 + hi + 1, colour);
            if (x0 == x1 && y0 == y1) break;
            int e2 = 2 * err;
            if (e2 >= dy) { err += dy; x0 += sx; }
            if (e2 <= dx) { err += dx; y0 += sy; }
        }
    }
}
