// Stand-in for the host (NeoForge 21.1): the generic config screen: each loaded config of the mod
// with its values, and Done back to the screen it came from.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;

public class ConfigurationScreen extends Screen {
    private final ModContainer mod;
    private final Screen parent;

    public ConfigurationScreen(ModContainer mod, Screen parent) {
        super(Component.literal(mod.getModId() + " configuration"));
        this.mod = mod;
        this.parent = parent;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose()).bounds(width / 2 - 50, height - 26, 100, 20).build());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.render(g, mouseX, mouseY, partial);
        g.drawString(font, title.getString(), 8, 6, -1, true);
        int y = 20;
        // Values appear as plain text only, whereas NeoForge's screen opens an editable list for
        // each config.
        for (ModContainer.Registered r : mod.getConfigs()) {
            if (!r.spec().isLoaded()) continue;
            g.drawString(font, r.type().name().charAt(0) + r.type().name().substring(1).toLowerCase() + " settings (" + r.fileName() + ")", 8, y, 0xFFFFFF55, true);
            y += 10;
            for (String line : r.spec().describe()) {
                g.drawString(font, line, 16, y, 0xFFE0E0E0, false);
                y += 10;
            }
        }
    }

    @Override
    public void onClose() { minecraft.setScreen(parent); }
}
