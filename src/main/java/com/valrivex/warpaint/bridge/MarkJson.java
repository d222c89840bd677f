/*
 * Converts marks to and from the JSON objects exchanged with the website. toJson writes each field
 * under a fixed key, with enums as constant names and UUIDs and the dimension as strings. fromJson
 * reads the same keys back, substitutes a default for each absent or JSON-null field, and returns
 * null when any present value cannot be read.
 */
package com.valrivex.warpaint.bridge;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valrivex.warpaint.mark.Category;
import com.valrivex.warpaint.mark.MapTool;
import com.valrivex.warpaint.mark.Mark;
import com.valrivex.warpaint.mark.Scope;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/**
 * The JSON form of a {@link Mark}, as exchanged with the website.
 * Missing or malformed fields fall back to defaults; anything unreadable yields null.
 */
public final class MarkJson {

    private MarkJson() {}

    /**
     * Points go out as one flat array of doubles under "points", in the order held in m.pts.
     */
    public static JsonObject toJson(Mark m) {
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id.toString());
        o.addProperty("scope", m.scope.name());
        o.addProperty("tool", m.tool.name());
        o.addProperty("colour", m.colour);
        o.addProperty("size", m.size);
        o.addProperty("label", m.label);
        o.addProperty("lore", m.lore);
        o.addProperty("dimension", m.dimension.toString());
        o.addProperty("author", m.author.toString());
        o.addProperty("authorName", m.authorName);
        o.addProperty("faction", m.factionId);
        o.addProperty("createdAt", m.createdAt);
        o.addProperty("removedAt", m.removedAt);
        o.addProperty("origin", m.origin.name());
        o.addProperty("rev", m.rev);
        o.addProperty("category", m.category.name());
        JsonArray pts = new JsonArray();
        for (double d : m.pts) pts.add(d);
        o.add("points", pts);
        return o;
    }

    /**
     * Catching Throwable turns any bad value into null instead of an exception: an "id" of "abc"
     * makes UUID.fromString throw, and a string under "colour" makes getAsInt throw.
     */
    public static Mark fromJson(JsonObject o) {
        try {
            JsonArray arr = o.getAsJsonArray("points");
            // A missing "points" key gives an empty array; a "points" value that is not an array
            // throws and ends in null.
            double[] pts = new double[arr == null ? 0 : arr.size()];
            for (int i = 0; i < pts.length; i++) pts[i] = arr.get(i).getAsDouble();

            // tryParse returns null for text that is not a valid resource location, for example
            // one containing a space, and that case falls back to minecraft:overworld.
            ResourceLocation dim =
                ResourceLocation.tryParse(str(o, "dimension", "minecraft:overworld"));
            if (dim == null) dim = ResourceLocation.withDefaultNamespace("overworld");

            // An absent id gets a fresh random UUID, so each read of the same id-less object
            // produces a different mark; any origin text other than exactly "WEB" becomes GAME,
            // while an absent origin counts as WEB.
            Mark m = new Mark(
                UUID.fromString(str(o, "id", UUID.randomUUID().toString())),
                parseScope(str(o, "scope", "PERSONAL")),
                parseTool(str(o, "tool", "FREEHAND")),
                o.has("colour") ? o.get("colour").getAsInt() : 0xFFFFFF,
                o.has("size") ? o.get("size").getAsInt() : 2,
                str(o, "label", ""),
                pts,
                dim,
                UUID.fromString(str(o, "author", new UUID(0, 0).toString())),
                str(o, "authorName", ""),
                str(o, "faction", ""),
                o.has("createdAt") ? o.get("createdAt").getAsLong() : System.currentTimeMillis(),
                o.has("removedAt") ? o.get("removedAt").getAsLong() : 0L,
                "WEB".equals(str(o, "origin", "WEB")) ? Mark.Origin.WEB : Mark.Origin.GAME,
                o.has("rev") ? o.get("rev").getAsLong() : 1L);
            m.category = Category.byName(str(o, "category", "NONE"));
            String lore = str(o, "lore", "");
            // Longer lore is cut to its first MAX_LORE characters, so a website entry cannot
            // exceed the mark's limit.
            m.lore = lore.length() > Mark.MAX_LORE ? lore.substring(0, Mark.MAX_LORE) : lore;
            return m;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Treats JSON null the same as a missing key; a number comes back as its text, and an object
     * or array throws into fromJson's catch.
     */
    private static String str(JsonObject o, String key, String fallback) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : fallback;
    }

    /**
     * valueOf is case-sensitive, so "personal" is unknown and falls back to PERSONAL instead of
     * failing the whole mark.
     */
    private static Scope parseScope(String s) {
        try { return Scope.valueOf(s); } catch (IllegalArgumentException e) { return Scope.PERSONAL; }
    }

    /**
     * Same fallback rule as parseScope, here to FREEHAND.
     */
    private static MapTool parseTool(String s) {
        try { return MapTool.valueOf(s); } catch (IllegalArgumentException e) { return MapTool.FREEHAND; }
    }
}
