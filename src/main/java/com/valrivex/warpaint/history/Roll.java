package com.valrivex.warpaint.history;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.valrivex.warpaint.Warpaint;
import com.valrivex.warpaint.claim.Claim;
import com.valrivex.warpaint.claim.Claims;
import com.valrivex.warpaint.faction.FactionMod;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Who held the land when the month ended.
 *
 * <p>Colours on their own say nothing about who the red and the blue were.</p>
 *
 * <p>The faction mod is a soft dependency, read by reflection and by name. Without it the
 * snapshot is the colonies alone.</p>
 */
public final class Roll {

    private Roll() {}

    /**
     * Set once and never reset. Once factionsOk turns false, it stays false for the rest of the
     * run.
     */
    private static boolean checked;
    private static boolean factionsOk;
    private static Method managerGet;
    private static Method allFactionNames;
    private static Method factionByName;
    private static Method getName;
    private static Method getAbbreviation;
    private static Method getOwner;
    private static Method getOfficers;
    private static Method getMembers;
    private static Method getColor;
    private static Method getOutgoing;

    private static void wire() {
        if (checked) return;
        // Set before the attempt, so a failed lookup is not repeated on every seal.
        checked = true;
        try {
            ClassLoader cl = Roll.class.getClassLoader();
            // Passing false loads the classes without running their static initialisers.
            Class<?> manager = Class.forName(FactionMod.STATE_MANAGER, false, cl);
            Class<?> faction = Class.forName(FactionMod.FACTION, false, cl);
            managerGet = manager.getMethod("get", MinecraftServer.class);
            allFactionNames = manager.getMethod("getAllFactionNames");
            factionByName = manager.getMethod("getFactionByName", String.class);
            getName = faction.getMethod("getName");
            getAbbreviation = faction.getMethod("getAbbreviation");
            getOwner = faction.getMethod("getOwner");
            getOfficers = faction.getMethod("getOfficers");
            getMembers = faction.getMethod("getMembers");
            getColor = faction.getMethod("getColor");
            getOutgoing = faction.getMethod("getOutgoingRelations");
            factionsOk = true;
        } catch (Throwable t) {
            factionsOk = false;
            Warpaint.LOG.info("Warpaint: no faction roll available ({}). Sealed months will carry territory but not who held it.", t.toString());
        }
    }

    /**
     * Who held what, at this moment.
     *
     * <p>Read once at the month boundary and kept, because by the time the month is sent the
     * allegiances may have moved on.</p>
     */
    public static JsonObject snapshot(ServerLevel level) {
        JsonObject out = new JsonObject();
        out.add("factions", factions(level));
        out.add("colonies", colonies(level));
        return out;
    }

    private static JsonArray factions(ServerLevel level) {
        wire();
        JsonArray arr = new JsonArray();
        // Without the faction mod this is an empty array, and the snapshot still carries a
        // "factions" key.
        if (!factionsOk) return arr;

        MinecraftServer server = level.getServer();

        // Size of each faction's holdings, so the gallery can show how much each one actually
        // has rather than only which colour is where.
        Map<String, Integer> held = new HashMap<>();
        // Chunk counts are keyed by claim owner and looked up below by faction name. A faction
        // with no claims gets 0.
        for (Claim c : Claims.layer(level, Claim.Layer.FACTION).values()) {
            held.merge(c.owner(), 1, Integer::sum);
        }

        try {
            Object manager = managerGet.invoke(null, server);
            if (manager == null) return arr;

            // The casts are unchecked. A type that does not match throws, and the catch below
            // handles it.
            for (String id : (Set<String>) allFactionNames.invoke(manager)) {
                Object f = factionByName.invoke(manager, id);
                if (f == null) continue;

                JsonObject o = new JsonObject();
                o.addProperty("id", id);
                o.addProperty("name", String.valueOf(getName.invoke(f)));
                o.addProperty("abbreviation", String.valueOf(getAbbreviation.invoke(f)));
                // Keeps the low 24 bits, so 0xFF336699 becomes 0x336699.
                o.addProperty("colour", ((int) getColor.invoke(f)) & 0xFFFFFF);

                Object owner = getOwner.invoke(f);
                // Anything that is not a UUID, including null, is recorded as "unknown".
                o.addProperty("leader", owner instanceof UUID u ? nameOf(server, u) : "unknown");

                JsonArray officers = new JsonArray();
                for (UUID u : (Set<UUID>) getOfficers.invoke(f)) officers.add(nameOf(server, u));
                o.add("officers", officers);
                o.addProperty("members", ((Set<?>) getMembers.invoke(f)).size());
                o.addProperty("chunks", held.getOrDefault(id, 0));

                // Only the relations that were set. NEUTRAL is what is assumed and is not the
                // news.
                JsonObject relations = new JsonObject();
                Map<String, Object> out = (Map<String, Object>) getOutgoing.invoke(f);
                if (out != null) {
                    for (var e : out.entrySet()) {
                        String status = String.valueOf(e.getValue());
                        if (!"NEUTRAL".equals(status)) relations.addProperty(e.getKey(), status);
                    }
                }
                o.add("relations", relations);

                arr.add(o);
            }
        } catch (Throwable t) {
            // Any failure turns factions off for the rest of the run. Entries built before the
            // failure are still returned.
            factionsOk = false;
            Warpaint.LOG.warn("Warpaint: faction roll failed; sealing without it.", t);
        }
        return arr;
    }

    private static JsonArray colonies(ServerLevel level) {
        JsonArray arr = new JsonArray();
        Map<String, JsonObject> seen = new HashMap<>();
        Map<String, Integer> held = new HashMap<>();

        for (Claim c : Claims.layer(level, Claim.Layer.COLONY).values()) {
            held.merge(c.owner(), 1, Integer::sum);
            // The name and colour come from the first claim seen for each colony.
            seen.computeIfAbsent(c.owner(), id -> {
                JsonObject o = new JsonObject();
                o.addProperty("id", id);
                o.addProperty("name", c.name());
                o.addProperty("colour", c.colour());
                return o;
            });
        }
        // HashMap, so the colonies come out in no set order.
        for (var e : seen.entrySet()) {
            e.getValue().addProperty("chunks", held.getOrDefault(e.getKey(), 0));
            arr.add(e.getValue());
        }
        return arr;
    }

    private static String nameOf(MinecraftServer server, UUID id) {
        try {
            // The profile cache knows the names of players who are not online.
            return server.getProfileCache() == null
                    ? id.toString()
                    : server.getProfileCache().get(id).map(GameProfile::getName).orElse(id.toString());
        } catch (Throwable t) {
            // Any failure in the lookup falls back to the UUID string.
            return id.toString();
        }
    }

    /** A one-line summary, for the log. */
    public static String describe(JsonObject roll) {
        // A missing key counts as 0.
        int f = roll.has("factions") ? roll.getAsJsonArray("factions").size() : 0;
        int c = roll.has("colonies") ? roll.getAsJsonArray("colonies").size() : 0;
        return f + " faction(s), " + c + " colony(ies)";
    }
}
