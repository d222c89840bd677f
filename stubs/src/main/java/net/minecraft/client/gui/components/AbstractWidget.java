// Stand-in for the host (Minecraft 1.21): a widget on a screen, with its bounds, message, focus and
// tooltip (shown while the mouse is over it).
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Unlike the game's widget, this one has no active or visible flag, so every widget draws and
 * takes left clicks with no click sound, and its tooltip is kept as one plain text line rather
 * than drawn as a box.
 */
public abstract class AbstractWidget {
    protected final int x, y, width, height;
    private Component message;
    private boolean focused;
    private Tooltip tooltip;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public Component getMessage() { return message; }

    public void setMessage(Component message) { this.message = message; }

    public boolean isFocused() { return focused; }

    public void setFocused(boolean focused) { this.focused = focused; }

    public void setTooltip(Tooltip tooltip) { this.tooltip = tooltip; }

    public boolean isMouseOver(double mx, double my) {
        return mx >= x && my >= y && mx < x + width && my < y + height;
    }

    protected Font font() { return Minecraft.getInstance().font; }

    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        renderWidget(g, mouseX, mouseY);
        if (tooltip != null && isMouseOver(mouseX, mouseY)) g.drawString(font(), tooltip.text(), mouseX + 12, mouseY - 12, -1, true);
    }

    protected abstract void renderWidget(GuiGraphics g, int mouseX, int mouseY);

    /** A left click inside the bounds lands on the widget. */
    public boolean mouseClicked(double mx, double my, int button) {
        if (button != 0 || !isMouseOver(mx, my)) return false;
        onClick(mx, my);
        return true;
    }

    protected void onClick(double mx, double my) {}

    public boolean keyPressed(int key, int scan, int mods) { return false; }

    public boolean charTyped(char c, int mods) { return false; }
}
