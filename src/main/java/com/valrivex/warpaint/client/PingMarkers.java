package com.valrivex.warpaint.client;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Client-only. Level-stage capture and GUI draw both run on the render thread in frame order.
 */
@EventBusSubscriber(modid = "warpaint", value = Dist.CLIENT)
public final class PingMarkers {

    // Captured during level rendering; projecting a world point to a screen
    // point needs both the view and the projection matrix.
    static final Matrix4f VIEW = new Matrix4f();
    static final Matrix4f PROJ = new Matrix4f();
    static Vec3 camera = Vec3.ZERO;
    /**
     * False until the first AFTER_WEATHER stage, so draw bails before any matrices exist.
     */
    static boolean captured;

    /** Screen position of a world point using the last captured matrices, or
     * null if the point is behind the camera. Uses the same projection as
     * {@link #draw}. */
    static float[] project(double x, double y, double z, int w, int h) {
        // Positions are offsets from the camera, matching how the captured view matrix is applied.
        var v = new Vector4f(
                (float) (x - camera.x), (float) (y - camera.y), (float) (z - camera.z), 1f);
        VIEW.transform(v);
        PROJ.transform(v);
        // A w at or near zero is behind or on the camera plane, where dividing would flip or blow
        // up.
        if (v.w <= 0.0001f) return null;
        float nx = v.x / v.w * 0.5f + 0.5f;
        // Screen y grows downward, so NDC y is inverted. NDC (0, 0) lands at (w/2, h/2).
        float ny = 1f - (v.y / v.w * 0.5f + 0.5f);
        return new float[]{nx * w, ny * h};
    }

    private PingMarkers() {
    }

    /**
     * Capture the view and projection matrices and the camera position at
     * the AFTER_WEATHER stage, for the GUI pass to project through.
     */
    @SubscribeEvent
    public static void capture(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        VIEW.set(event.getModelViewMatrix());
        PROJ.set(event.getProjectionMatrix());
        Camera cam = event.getCamera();
        // Stored with the matrices so both come from the same frame.
        camera = cam.getPosition();
        captured = true;
    }

    @SubscribeEvent
    public static void draw(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (!captured || mc.player == null || mc.options.hideGui || mc.screen != null) return;
        if (!ClientConfig.PING_IN_WORLD.get()) return;
        if (!WarpaintClient.carryingMap(mc.player)) return;

        // A snapshot, so changes to PINGS during the loop don't affect this pass.
        List<ClientMarks.Ping> pings = List.copyOf(ClientMarks.PINGS);
        if (pings.isEmpty()) return;

        GuiGraphics g = event.getGuiGraphics();
        int w = g.guiWidth();
        int h = g.guiHeight();
        g.pose().pushPose();
        // Pushed forward in z so markers draw over other GUI; popped after the loop.
        g.pose().translate(0f, 0f, 400f);
        long now = System.currentTimeMillis();

        for (ClientMarks.Ping ping : pings) {
            if (ping.expired(now)) continue;

            // Translate world -> camera, then project to clip space by hand.
            Vector4f v = new Vector4f(
                    (float) (ping.x() - camera.x),
                    (float) (ping.y() + 1.0 - camera.y),
                    (float) (ping.z() - camera.z), 1f);
            VIEW.transform(v);
            PROJ.transform(v);

            boolean behind = v.w <= 0.0001f;
            // abs(w) keeps a finite direction for points behind the camera, whose x is then
            // mirrored below.
            float nx = v.x / Math.abs(v.w);
            float ny = v.y / Math.abs(v.w);

            int sx, sy;
            int lowest = h - 58;      // keep clear of the bottom of the screen
            if (behind) {
                // Mirror the horizontal (projection flips what is behind) and
                // pin to the lowest allowed row.
                sx = (int) Math.max(12, Math.min(w - 12, (-nx * 0.5f + 0.5f) * w));
                sy = lowest;
            } else {
                sx = (int) Math.max(12, Math.min(w - 12, (nx * 0.5f + 0.5f) * w));
                sy = (int) Math.max(14, Math.min(lowest, (1f - (ny * 0.5f + 0.5f)) * h));
            }

            // Fades out as the ping nears expiry.
            long left = ping.expiresAtMs() - now;
            // Opaque with 1020 ms or more left, fading to a floor of 60 below 240 ms. 600 ms left
            // gives alpha 150.
            int a = (int) Math.max(60, Math.min(255, left / 4));
            int rgb = ping.colour() & 0xFFFFFF;

            // The ping icon in the ping's colour.
            IconAtlas.base(g, IconAtlas.DIAMOND, sx - 6, sy - 6, rgb, a / 255f);

            // Label and distance, then who placed it.
            double dist = mc.player.position().distanceTo(new Vec3(ping.x(), ping.y(), ping.z()));
            String line = PingWheel.labelFor(ping.colour()) + "  " + Math.round(dist) + "m";
            int lw = mc.font.width(line);
            // Alpha goes in the top byte over the fixed text colour.
            g.drawString(mc.font, line, sx - lw / 2, sy + 8, (a << 24) | 0x00E6E3DA, true);
            int bw = mc.font.width(ping.by());
            g.drawString(mc.font, ping.by(), sx - bw / 2, sy + 19, (a << 24) | 0x009AA3B5, true);
        }
        g.pose().popPose();
    }
}
