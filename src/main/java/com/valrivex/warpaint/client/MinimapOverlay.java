package com.valrivex.warpaint.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import org.lwjgl.opengl.GL11;

/**
 * Client-only GUI subscriber: the panel is drawn after the rest of the HUD each frame.
 */
@EventBusSubscriber(modid = "warpaint", value = Dist.CLIENT)
public final class MinimapOverlay {

    private MinimapOverlay() {
    }

    /** Gap between the panel and the screen edge. */
    private static final int MARGIN = 6;

    /** Pixels per block. */
    private static final double PPB = 0.9;

    /** Screen rectangle of the panel drawn last frame: {minX, minY, maxX, maxY},
     * empty if nothing drew. */
    static int[] lastBounds = new int[0];

    /** The one place the panel's size is worked out: the configured size,
     * capped at a third of the screen height and floored at 48 px. */
    static int size(int guiHeight) {
        // The 48 px floor wins over the cap, so on a short screen the panel can exceed a third.
        // Config 200 with GUI height 240 gives 80; with height 120 it gives 48.
        return Math.max(48, Math.min(ClientConfig.MINIMAP_SIZE.get(), guiHeight / 3));
    }


    /** The named sizes a corner click steps through, smallest to largest. */
    private static final int[] SIZES = {72, 96, 128, 176};
    private static final String[] SIZE_NAMES = {"Small", "Medium", "Large", "Huge"};

    /** Name of the smallest named size at least as large as the configured one. */
    static String sizeName() {
        int s = ClientConfig.MINIMAP_SIZE.get();
        for (int i = 0; i < SIZES.length; i++) {
            // Config 100 names "Large"; anything above 176 falls through to "Huge".
            if (s <= SIZES[i]) return SIZE_NAMES[i];
        }
        return SIZE_NAMES[SIZES.length - 1];
    }

    /** Step to the next size up, wrapping to the smallest, and save the config. */
    static void nextSize() {
        int s = ClientConfig.MINIMAP_SIZE.get();
        int next = SIZES[0];
        for (int candidate : SIZES) {
            // Strictly greater, so a value already on a named size steps past it. At 176 or above
            // nothing qualifies and it wraps to 72; an off-list 80 steps to 96.
            if (candidate > s) {
                next = candidate;
                break;
            }
        }
        ClientConfig.MINIMAP_SIZE.set(next);
        // Saved at once so the chosen size persists.
        ClientConfig.SPEC.save();
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Cleared before the early returns so a hidden panel never leaves last frame's rectangle
        // behind.
        lastBounds = new int[0];
        if (player == null || mc.options.hideGui || mc.screen != null) return;
        if (!ClientConfig.MINIMAP_ENABLED.get()) return;
        if (ClientConfig.MINIMAP_NEEDS_ITEM.get() && !WarpaintClient.carryingMap(player)) return;

        GuiGraphics g = event.getGuiGraphics();
        int size = size(g.guiHeight());
        // Top right corner.
        int x = g.guiWidth() - size - MARGIN;
        int y = MARGIN;
        // 4 px beyond the panel on each side and 30 px below its bottom edge. Size 96 at x=200,
        // y=6 gives {196, 2, 300, 132}.
        lastBounds = new int[]{x - 4, y - 4, x + size + 4, y + size + 30};

        // View rotation: follows the player's yaw when enabled, otherwise north-up.
        double rot = ClientConfig.MINIMAP_ROTATE.get() ? Math.toRadians(-(player.getYRot() + 180.0)) : 0.0;
        // The configured zoom is the pixels-per-block scale; the player's position is the centre.
        var p = new Projection(x, y, size, size, player.getX(), player.getZ(), ClientConfig.MINIMAP_ZOOM.get(), rot);
        var layers = MapRenderer.LayerSet.minimap();

        // Mask the square down to a disc when asked, using the stencil buffer.
        // Without a usable stencil buffer, fall back to the square.
        boolean round = layers.circle() && stencilReady(mc);
        if (round) {
            renderRound(g, p, layers, x, y, size);
            roundFrame(g, x, y, size);
        } else {
            // The layer set is switched to its square form so it no longer asks for the circle it
            // can't get.
            if (layers.circle()) layers = layers.square();
            MapRenderer.render(g, p, layers, ClientConfig.opacity());
            frame(g, x, y, size);
        }

        if (ClientConfig.MINIMAP_COMPASS.get()) compass(g, mc, x, y, size, rot);

        // Coordinates at the left, date at the right.
        bottomStrip(g, mc, player, x, round ? y + 13 : y, size);

        // Keep the visible area's terrain arriving.
        requestTerrain(p);
    }

    /**
     * The strip along the bottom of the map: whole-block coordinates on the
     * left and the date on the right, in the longest form that fits in the
     * width the coordinates leave.
     */
    private static void bottomStrip(GuiGraphics g, Minecraft mc, LocalPlayer player, int x, int y, int size) {
        boolean wantCoords = ClientConfig.MINIMAP_COORDS.get();
        boolean wantDate = ClientConfig.MINIMAP_DATE.get();
        if (!wantCoords && !wantDate) return;
        // Bar plus a one-pixel rim along its top edge, drawn only when the strip has text to show.
        g.fill(x, y + size - 11, x + size, y + size, 0xC00C1016);
        g.fill(x, y + size - 12, x + size, y + size - 11, 0x55E0B64A);

        int textY = y + size - 9;
        int usedLeft = 0;
        if (wantCoords) {
            // The block the player stands in: floor, so -3.7 prints as -4, not -3.
            String coords = (int) Math.floor(player.getX()) + ", " + (int) Math.floor(player.getZ());
            g.drawString(mc.font, coords, x + 4, textY, 0xFFCBB894, false);
            usedLeft = 4 + mc.font.width(coords);
        }
        if (wantDate) {
            // usedLeft already counts the 4 px left pad; minus 8 leaves 4 px on the right and a 4
            // px gap. Size 96 with coordinates 40 px wide gives 44 px of room. With coordinates
            // off the room is size - 8.
            int room = size - usedLeft - 8;
            String text = longestThatFits(mc, room);
            // When no form fits, the date is left out rather than clipped.
            if (text != null) {
                g.drawString(mc.font, text, x + size - 4 - mc.font.width(text), textY, MapRenderer.GOLD, false);
            }
        }
    }

    /** First date form that fits, most complete first, or null if none does. */
    private static String longestThatFits(Minecraft mc, int room) {
        for (String candidate : new String[]{
                ClientReckoning.compact(),
                ClientReckoning.tiny(),
                ClientReckoning.justSubMonth()}) {
            if (mc.font.width(candidate) <= room) return candidate;
        }
        return null;
    }

    /**
     * Enable the main render target's stencil buffer if it has none, and
     * report whether it is available.
     */
    private static boolean stencilReady(Minecraft mc) {
        RenderTarget target = mc.getMainRenderTarget();
        try {
            if (!target.isStencilEnabled()) target.enableStencil();
            return target.isStencilEnabled();
        } catch (Throwable t) {
            // Any failure, including an error from the render target, means no disc; the caller
            // falls back to the square.
            return false;
        }
    }

    /**
     * Draw the world inside a disc using the stencil buffer: clear the
     * stencil, write a 1 where the circle is (colour writes off, so nothing
     * paints on screen), then draw the square with the test set to "only
     * where the stencil is 1".
     */
    private static void renderRound(GuiGraphics g, Projection p, MapRenderer.LayerSet layers, int x, int y, int size) {
        int r = size / 2;
        int cx = x + r;
        int cy = y + r;

        // Flush first so draws already batched render under the old stencil state, not this one.
        g.flush();
        GL11.glEnable(GL11.GL_STENCIL_TEST);
        RenderSystem.stencilMask(0xFF);
        RenderSystem.clearStencil(0);
        // Cleared every frame so last frame's disc cannot leak into this mask.
        RenderSystem.clear(GL11.GL_STENCIL_BUFFER_BIT, Minecraft.ON_OSX);

        // Write: ref 1 always passes, and every fragment of the disc writes 1.
        RenderSystem.stencilFunc(GL11.GL_ALWAYS, 1, 0xFF);
        RenderSystem.stencilOp(GL11.GL_REPLACE, GL11.GL_REPLACE, GL11.GL_REPLACE);
        RenderSystem.colorMask(false, false, false, false);
        MapRenderer.disc(g, cx, cy, r, 0xFFFFFFFF);
        // Flushed while colour writes are still off, so the disc reaches only the stencil.
        g.flush();

        // Read: draw the square, keeping only what lies under the mask.
        // Stencil writes stay off.
        RenderSystem.colorMask(true, true, true, true);
        // Mask 0 keeps the map draw from altering the disc it is tested against.
        RenderSystem.stencilMask(0x00);
        RenderSystem.stencilFunc(GL11.GL_EQUAL, 1, 0xFF);
        RenderSystem.stencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_KEEP);
        MapRenderer.render(g, p, layers, ClientConfig.opacity());
        // Flushed before the state is reset, or the batched map would draw unmasked.
        g.flush();

        // Restore the default stencil state and turn the test off.
        RenderSystem.stencilMask(0xFF);
        // Left at these defaults so later GUI draws are not clipped by the disc.
        RenderSystem.stencilFunc(GL11.GL_ALWAYS, 0, 0xFF);
        GL11.glDisable(GL11.GL_STENCIL_TEST);
    }

    /** The rim of a round panel, drawn after the mask is off. */
    private static void roundFrame(GuiGraphics g, int x, int y, int size) {
        int r = size / 2;
        // Gold from r to r+1, then dark from r+1 to r+3, outside the masked disc.
        MapRenderer.annulus(g, x + r, y + r, r, r + 1, 0x77E0B64A);
        MapRenderer.annulus(g, x + r, y + r, r + 1, r + 3, MapRenderer.UNMAPPED);
    }

    /** Bevelled dark frame with a warm inner rim. */
    private static void frame(GuiGraphics g, int x, int y, int size) {
        int dark = MapRenderer.UNMAPPED;
        int gold = 0x77E0B64A;
        // Dark outer ring.
        g.fill(x - 2, y - 2, x + size + 2, y - 1, dark);
        g.fill(x - 2, y + size + 1, x + size + 2, y + size + 2, dark);
        g.fill(x - 2, y - 1, x - 1, y + size + 1, dark);
        g.fill(x + size + 1, y - 1, x + size + 2, y + size + 1, dark);
        // One pixel of gold just inside.
        g.fill(x - 1, y - 1, x + size + 1, y, gold);
        g.fill(x - 1, y + size, x + size + 1, y + size + 1, gold);
        g.fill(x - 1, y, x, y + size, gold);
        g.fill(x + size, y, x + size + 1, y + size, gold);
        // Chamfered corners: a few diagonal steps of dark into each corner.
        for (int i = 0; i < 3; i++) {
            // i = 0, 1, 2 with inv = 2, 1, 0 marks (0,2), (1,1), (2,0) from each corner: a
            // three-pixel diagonal.
            int inv = 2 - i;
            g.fill(x + i, y + inv, x + i + 1, y + inv + 1, dark);
            g.fill(x + size - i - 1, y + inv, x + size - i, y + inv + 1, dark);
            g.fill(x + i, y + size - inv - 1, x + i + 1, y + size - inv, dark);
            g.fill(x + size - i - 1, y + size - inv - 1, x + size - i, y + size - inv, dark);
        }
    }

    /** An "N" marker near the rim pointing along -Z (north), turned with the
     * view rotation. */
    private static void compass(GuiGraphics g, Minecraft mc, int x, int y, int size, double rot) {
        double cx = x + size / 2.0;
        double cy = y + size / 2.0;
        // Inset 9 px so the marker stays inside the rim.
        double r = size / 2.0 - 9;
        // -Z is north in the world; rotate the unit vector by the view.
        double dx = 0.0, dz = -1.0;
        // With rot 0 the vector stays (0, -1), so N sits at top centre. Size 96 at y=6 puts it at
        // py = 54 - 39 = 15.
        double sx = dx * Math.cos(rot) - dz * Math.sin(rot);
        double sz = dx * Math.sin(rot) + dz * Math.cos(rot);
        double px = cx + sx * r;
        double py = cy + sz * r;
        g.fill((int) px - 5, (int) py - 5, (int) px + 6, (int) py + 6, 0x900C1016);
        g.drawString(mc.font, "N", (int) px - 2, (int) py - 3, MapRenderer.GOLD, false);
    }

    /** Request terrain for the chunks the panel can show, with a chunk of
     * padding, and claims if they are stale. */
    private static void requestTerrain(Projection p) {
        // Reach already pads 16 blocks; one more chunk each side is added on top.
        TerrainRequests.forBox(p.minChunkX() - 1, p.minChunkZ() - 1,
                p.maxChunkX() + 1, p.maxChunkZ() + 1, false);
        TerrainRequests.claimsIfStale();
    }
}
