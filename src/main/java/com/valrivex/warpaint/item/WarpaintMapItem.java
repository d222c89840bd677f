package com.valrivex.warpaint.item;

import net.minecraft.world.item.Item;

/**
 * The Faction Map. Carrying it in the hotbar or off hand is what lets a player open the map and see
 * the minimap, waypoints and pings, unless the server config says no item is needed.
 */
public class WarpaintMapItem extends Item {

    public WarpaintMapItem(Properties properties) {
        super(properties);
    }
}
