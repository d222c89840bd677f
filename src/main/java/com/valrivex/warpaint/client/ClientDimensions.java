package com.valrivex.warpaint.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

/**
 * What the server said about the world: the dimensions it has, in the order the picker shows them,
 * and the base URL of its site.
 */
public final class ClientDimensions {

    private ClientDimensions() {}

    /** Dimension ids from the last {@code Dimensions} payload, in the order they came. */
    private static volatile List<String> ids = List.of();

    /** The site's base URL from {@code SiteInfo}; empty when the server has none. */
    private static volatile String site = "";

    public static void accept(List<String> incoming) {
        ids = List.copyOf(incoming);
    }

    public static List<String> all() {
        return ids;
    }

    public static void site(String baseUrl) {
        site = baseUrl == null ? "" : baseUrl;
    }

    public static String site() {
        return site;
    }

    public static void clear() {
        ids = List.of();
        site = "";
    }

    /** A dimension's name for the map's chip and the mark dialog. */
    public static String pretty(String id) {
        switch (id) {
            case "minecraft:overworld": return "Overworld";
            case "minecraft:the_nether": return "The Nether";
            case "minecraft:the_end": return "The End";
            default: break;
        }
        ResourceLocation rl = ResourceLocation.tryParse(id);
        String path = rl == null ? id : rl.getPath();
        // Any other id reads as its path in words: "deep_dark/caves" becomes "Deep Dark Caves".
        List<String> words = new ArrayList<>();
        for (String w : path.split("[_/.\\-]+")) {
            if (!w.isEmpty()) words.add(w.substring(0, 1).toUpperCase(Locale.ROOT) + w.substring(1));
        }
        return words.isEmpty() ? id : String.join(" ", words);
    }
}
