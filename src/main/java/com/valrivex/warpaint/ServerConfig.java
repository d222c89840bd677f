package com.valrivex.warpaint;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Server-side rules that belong to neither the client nor the website.
 */
public final class ServerConfig {

    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.BooleanValue REQUIRE_MAP_ITEM;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.push("mapItem");
        // Lives in the SERVER config, so each world's server decides this, not each client.
        REQUIRE_MAP_ITEM = b.comment(
                "Players need the Faction Map in their hotbar or off hand to open the map,",
                "see the minimap, waypoints and pings. Turn it off and the map works with no item at",
                "all: M opens it and the minimap is always there, so nobody gives up an inventory slot.")
            .define("requireMapItem", true);
        b.pop();
        SPEC = b.build();
    }

    private ServerConfig() {}

    /** Until the config has loaded, the map item counts as required. */
    public static boolean mapItemRequired() {
        // Checking isLoaded first avoids reading the value before the file exists. Until then the
        // stricter rule applies, so the map is never opened without the item by accident.
        return !SPEC.isLoaded() || REQUIRE_MAP_ITEM.get();
    }
}
