// Stand-in for the host (Minecraft 1.21): one frame's GUI drawing. Nothing is painted; the text
// drawn is kept with where it lands (through the pose, inside the scissor), so the console can
// print what a player would read.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

public class GuiGraphics {
    /** A piece of text as drawn, at its GUI position. */
    public record Text(int x, int y, String text) {
        @Override public String toString() { return x + "," + y + " " + text; }
    }

    private final int width, height;
    private final PoseStack pose = new PoseStack();
    private final List<Text> texts = new ArrayList<>();
    private int[] scissor;

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() { return width; }

    public int guiHeight() { return height; }

    public PoseStack pose() { return pose; }

    public List<Text> texts() { return texts; }

    public int drawString(Font font, String text, int x, int y, int colour, boolean shadow) {
        Vector3f at = pose.apply(x, y);
        int sx = Math.round(at.x), sy = Math.round(at.y);
        boolean clipped = scissor != null && (sx < scissor[0] || sy < scissor[1] || sx >= scissor[2] || sy >= scissor[3]);
        if (!clipped && !text.isEmpty()) texts.add(new Text(sx, sy, text));
        return x + font.width(text);
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {
        for (int i = 0; i < lines.size(); i++) drawString(font, lines.get(i).getString(), x + 12, y - 12 + i * 10, -1, true);
    }

    public void fill(int x0, int y0, int x1, int y1, int colour) {}

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int w, int h, int texW, int texH) {}

    public void blit(ResourceLocation texture, int x, int y, int w, int h, float u, float v, int uw, int vh, int texW, int texH) {}

    public void setColor(float r, float g, float b, float a) {}

    public void enableScissor(int x0, int y0, int x1, int y1) { scissor = new int[] {x0, y0, x1, y1}; }

    public void disableScissor() { scissor = null; }

    public void flush() {}
}
