// Stand-in for the host (Minecraft 1.21): a one-line text field. Typed characters go on the end
// while it has focus, Backspace takes the last off; the hint shows while it is empty.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Unlike the game's field, this one has no cursor or selection: typing always goes on the end,
 * Backspace drops the last character, other editing keys do nothing, and no filter or change
 * listener runs.
 */
public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Component hint;

    public EditBox(Font font, int x, int y, int w, int h, Component message) {
        super(x, y, w, h, message);
    }

    public String getValue() { return value; }

    public void setValue(String value) { this.value = value.length() > maxLength ? value.substring(0, maxLength) : value; }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        setValue(value);
    }

    public void setHint(Component hint) { this.hint = hint; }

    @Override
    public boolean charTyped(char c, int mods) {
        if (!isFocused() || c < ' ' || c == 127) return false;
        setValue(value + c);
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (!isFocused() || key != GLFW.GLFW_KEY_BACKSPACE) return false;
        if (!value.isEmpty()) value = value.substring(0, value.length() - 1);
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY) {
        String text = value.isEmpty() && hint != null ? hint.getString() : value + (isFocused() ? "_" : "");
        g.drawString(font(), text, x + 4, y + (height - 8) / 2, 0xFFE0E0E0, true);
    }
}
