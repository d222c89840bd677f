package com.valrivex.warpaint.client;

import com.valrivex.warpaint.net.WarpaintNet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The ping wheel: held open by the ping key, a swipe picks what the ping says, letting go sends it.
 *
 * A ping carries only its colour, so each kind has a colour of its own and the label is read back
 * from it where the ping is drawn.
 */
public final class PingWheel {

    /** What a ping can say, clockwise from the top of the wheel. */
    public enum Kind {
        HERE("Here", 0xE0B64A),
        DANGER("Danger", 0xE04F3D),
        ATTACK("Attack", 0xE08A3D),
        DEFEND("Defend", 0x5C8BD6);

        public final String label;
        public final int colour;

        Kind(String label, int colour) {
            this.label = label;
            this.colour = colour;
        }
    }

    /** A swipe shorter than this, in window pixels, picks nothing. */
    private static final double DEAD_ZONE = 24;
    private static final int RADIUS = 44;

    private static boolean open;
    /** The kind the swipe points at in the last frame drawn, or null. */
    private static Kind picked;

    private PingWheel() {}

    /** The label of the kind with this colour; a colour no kind has reads as a plain ping. */
    public static String labelFor(int colour) {
        for (Kind k : Kind.values()) {
            if (k.colour == (colour & 0xFFFFFF)) return k.label;
        }
        return "Ping";
    }

    public static void openWheel() {
        open = true;
        picked = null;
    }

    public static boolean isOpen() {
        return open;
    }

    /** Draws the wheel at the centre of the HUD and picks the kind the swipe (dx, dy) points at. */
    public static void render(GuiGraphics g, int width, int height, double dx, double dy) {
        if (!open) return;
        Kind[] kinds = Kind.values();
        double step = 2 * Math.PI / kinds.length;
        // Angle 0 is straight up and grows clockwise, as screen y grows downward.
        picked = Math.hypot(dx, dy) < DEAD_ZONE ? null
                : kinds[Math.floorMod((int) Math.round(Math.atan2(dx, -dy) / step), kinds.length)];

        Font font = Minecraft.getInstance().font;
        int cx = width / 2, cy = height / 2;
        g.fill(cx - RADIUS - 30, cy - RADIUS - 10, cx + RADIUS + 30, cy + RADIUS + 14, 0x90101620);
        for (int i = 0; i < kinds.length; i++) {
            Kind k = kinds[i];
            int x = cx + (int) Math.round(Math.sin(i * step) * RADIUS);
            int y = cy - (int) Math.round(Math.cos(i * step) * RADIUS);
            int w = font.width(k.label);
            if (k == picked) g.fill(x - w / 2 - 3, y - 3, x + w / 2 + 3, y + 11, 0xC0000000 | k.colour);
            g.drawString(font, k.label, x - w / 2, y, k == picked ? 0xFFFFFFFF : 0xFF000000 | k.colour, true);
        }
        String mid = picked == null ? "Swipe to pick" : picked.label;
        g.drawString(font, mid, cx - font.width(mid) / 2, cy, MapRenderer.TEXT, true);
    }

    /** Sends the picked kind, if the swipe picked one, and closes the wheel. */
    public static void release() {
        Kind k = picked;
        cancel();
        if (k != null) send(k);
    }

    /** A ping of this kind where the player stands. */
    public static void send(Kind kind) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        PacketDistributor.sendToServer(new WarpaintNet.PingIn(mc.player.getX(), mc.player.getY(), mc.player.getZ(), kind.colour));
    }

    /** Closes the wheel without sending. */
    public static void cancel() {
        open = false;
        picked = null;
    }
}
