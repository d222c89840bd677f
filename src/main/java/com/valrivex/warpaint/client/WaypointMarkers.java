package com.valrivex.warpaint.client;

import com.valrivex.warpaint.mark.MapTool;
import com.valrivex.warpaint.mark.Mark;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * World-anchored markers: pins appear at their actual place in the world while
 * the map is held, like quest compass waypoints.
 *
 * Only pins render.
 */
@EventBusSubscriber(modid = "warpaint", value = Dist.CLIENT)
public final class WaypointMarkers {

    private WaypointMarkers() {}

    /**
     * Distance is kept with the mark so sorting, fading and the label use one value.
     */
    private record Shown(Mark mark, double dist) {}

    /** Draws nearby pins on the HUD layer. */
    @SubscribeEvent
    public static void draw(RenderGuiEvent.Post event) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (!PingMarkers.captured || mc.player == null || mc.level == null
                || mc.options.hideGui || mc.screen != null
                || !ClientConfig.WAYPOINTS_IN_WORLD.get()) {
            return;
        }
        if (!WarpaintClient.carryingMap(mc.player)) {
            return;
        }
        // The wheel is up: nothing else on screen may compete with it.
        if (PingWheel.isOpen()) {
            return;
        }

        double range = ClientConfig.WAYPOINT_RANGE.get();
        MapView view = MapView.current();

        // Gather and sort before projecting, so when the cap bites it keeps the
        // nearest pins rather than whichever came first.
        List<Shown> near = new ArrayList<>();
        for (Mark m : ClientMarks.all()) {
            // pts holds x then z, so fewer than two values cannot be placed.
            if (m.tool != MapTool.PIN || !m.isLive() || m.pts == null
                    || m.pts.length < 2 || !view.shows(m)) {
                continue;
            }
            // Pins hidden by the map filters stay hidden here too.
            if (!MapFilters.shows(m)) {
                continue;
            }
            double d = Math.hypot(m.pts[0] - mc.player.getX(), m.pts[1] - mc.player.getZ());
            // Pins within 4 blocks or beyond range are left out.
            if (d > range || d <= 4) {
                continue;
            }
            near.add(new Shown(m, d));
        }
        if (near.isEmpty()) {
            return;
        }
        near.sort(Comparator.comparingDouble(Shown::dist));

        GuiGraphics g = event.getGuiGraphics();
        int w = g.guiWidth();
        int h = g.guiHeight();
        g.pose().pushPose();
        // Draw on top of the rest of the HUD.
        g.pose().translate(0, 0, 300);

        // The list is nearest first, so WAYPOINT_MAX drops the farthest.
        int limit = Math.min(near.size(), ClientConfig.WAYPOINT_MAX.get());
        // Farthest first, so near pins paint over far ones where they overlap.
        for (int i = limit - 1; i >= 0; i--) {
            Shown s = near.get(i);
            Mark m = s.mark();

            // Project the pin a little above the ground, or at eye height
            // where its chunk is not loaded.
            int bx = (int) Math.floor(m.pts[0]);
            int bz = (int) Math.floor(m.pts[1]);
            // The heightmap is read only in a loaded chunk; otherwise eye height is used.
            double y = mc.level.hasChunkAt(new net.minecraft.core.BlockPos(bx, 0, bz))
                    ? mc.level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, bx, bz) + 1.5
                    : mc.player.getEyeY();
            float[] at = PingMarkers.project(m.pts[0], y, m.pts[1], w, h);
            // No point from the projection means nothing to draw.
            if (at == null) {
                continue;
            }
            // Skip pins well off screen.
            if (at[0] < -20 || at[0] > w + 20 || at[1] < -20 || at[1] > h + 20) {
                continue;
            }
            int x = Math.round(at[0]);
            int top = Math.round(at[1]);

            // Keep the label clear of the bottom of the screen and of the minimap.
            if (top + 28 > h - 50) {
                continue;
            }
            int[] mm = MinimapOverlay.lastBounds;
            // Bounds are read as left, top, right, bottom. The label spans 40 px either side and
            // runs from top - 8 to top + 28. With any other length the test is skipped.
            if (mm.length == 4 && x + 40 > mm[0] && x - 40 < mm[2]
                    && top - 8 < mm[3] && top + 28 > mm[1]) {
                continue;
            }
            // Fades from 1 at the player to 0.45 at range; with range 500, a pin 250 away draws at
            // 0.725.
            float alpha = (float) Math.max(0.45, 1 - s.dist() / range * 0.55);

            // Coloured token with the category's symbol on it.
            IconAtlas.base(g, IconAtlas.BADGE, x - 6, top - 6, m.colour & 0xFFFFFF, alpha);
            int sym = IconAtlas.symbolFor(m.category);
            if (sym >= 0) {
                g.setColor(1, 1, 1, alpha);
                IconAtlas.symbol(g, sym, x - 4, top - 4);
                // Reset the tint so later HUD drawing is not faded.
                g.setColor(1, 1, 1, 1);
            }
            // Alpha goes in the top byte of the ARGB text colour; 0.725 gives 184.
            int a = (int) (alpha * 255) << 24;

            // Label and distance stack under the token.
            String name = m.label.isEmpty() ? "Place" : m.label;
            String dist = Math.round(s.dist()) + "m";
            int nw = mc.font.width(name);
            g.drawString(mc.font, name, x - nw / 2, top + 9, a | 0x00FFFFFF, true);
            int dw = mc.font.width(dist);
            g.drawString(mc.font, dist, x - dw / 2, top + 19, a | 0x00E0B64A, true);
        }
        // Matches the push above; without it every later HUD draw would keep the 300 offset.
        g.pose().popPose();
    }

}
