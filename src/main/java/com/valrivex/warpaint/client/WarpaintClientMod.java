/*
 * Client-only entry point that the mod loader constructs with the mod's container; it registers
 * the loader's generic configuration screen as the factory for this mod's config screen.
 */
package com.valrivex.warpaint.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * Client-only bootstrap for warpaint.
 */
@Mod(value = "warpaint", dist = Dist.CLIENT)
public final class WarpaintClientMod {

    /**
     * ConfigurationScreen::new has the shape IConfigScreenFactory expects, so no custom screen
     * class is needed.
     */
    public WarpaintClientMod(ModContainer container) {
        // Gives the mod its Mods-menu config button.
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
    }
}
