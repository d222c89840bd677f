/*
 * Registers the single WarPaint map item through a deferred register and adds it to the tools and
 * utilities creative tab. The register method must be given the mod event bus so that the holder
 * gets bound. The tab handler runs on that same mod bus through the class annotation, and it
 * resolves the holder only when that tab is being built.
 */
package com.valrivex.warpaint.item;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Item registrations for WarPaint.
 */
@EventBusSubscriber(modid = "warpaint", bus = EventBusSubscriber.Bus.MOD)
public final class WarpaintItems {

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("warpaint");

    /**
     * The map item cannot stack; each stack holds at most one.
     */
    public static final DeferredHolder<Item, Item> MAP = ITEMS.register("warpaint_map",
            () -> new WarpaintMapItem(new Item.Properties().stacksTo(1)));

    private WarpaintItems() {}

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
    }

    /** Put the map in the tools and utilities tab. */
    @SubscribeEvent
    public static void addToTab(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES) {
            event.accept(MAP.get());
        }
    }
}
