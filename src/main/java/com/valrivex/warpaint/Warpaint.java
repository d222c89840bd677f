/*
 * Mod entry point that NeoForge constructs with the mod event bus and container: it registers the
 * common, server and client config specs, adds WarpaintNet's registration as a mod-bus listener,
 * and lets WarpaintItems register on the same bus.
 */
package com.valrivex.warpaint;

import com.mojang.logging.LogUtils;
import com.valrivex.warpaint.client.ClientConfig;
import com.valrivex.warpaint.item.WarpaintItems;
import com.valrivex.warpaint.net.WarpaintNet;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;

@Mod(Warpaint.MODID)
public final class Warpaint {

    public static final String MODID = "warpaint";
    public static final Logger LOG = LogUtils.getLogger();

    public Warpaint(IEventBus modBus, ModContainer container) {
        // Each type is a separate config file, and the server one is kept per world.
        container.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
        container.registerConfig(ModConfig.Type.SERVER, ServerConfig.SPEC);
        container.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);

        modBus.addListener(WarpaintNet::register);
        WarpaintItems.register(modBus);

        LOG.info("Warpaint loaded.");
    }
}
