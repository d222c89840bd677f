// Stand-in for the host (Minecraft 1.21): asks whether to open a link; Yes and No answer the
// caller.
package net.minecraft.client.gui.screens;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * The trusted flag is ignored here, so untrusted links get no warning line, and there is no Copy
 * to Clipboard button between Yes and No as in the game.
 */
public class ConfirmLinkScreen extends Screen {
    private final Consumer<Boolean> callback;
    private final String url;

    public ConfirmLinkScreen(Consumer<Boolean> callback, String url, boolean trusted) {
        super(Component.literal("Do you want to open the following website?"));
        this.callback = callback;
        this.url = url;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("Yes"), b -> callback.accept(true)).bounds(width / 2 - 105, height / 2 + 20, 100, 20).build());
        addRenderableWidget(Button.builder(Component.literal("No"), b -> callback.accept(false)).bounds(width / 2 + 5, height / 2 + 20, 100, 20).build());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.render(g, mouseX, mouseY, partial);
        g.drawString(font, title.getString(), (width - font.width(title.getString())) / 2, height / 2 - 30, -1, true);
        g.drawString(font, url, (width - font.width(url)) / 2, height / 2 - 10, 0xFFFFFF55, true);
    }

    @Override
    public void onClose() { callback.accept(false); }
}
