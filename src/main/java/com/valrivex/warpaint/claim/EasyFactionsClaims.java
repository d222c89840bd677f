/*
 * Reads Easy Factions' claim map through reflection and turns each entry of one dimension into a
 * FACTION Claim. wire() makes a single attempt to resolve the classes named in FactionMod and the
 * members it needs, and records the outcome in ok and why. claims() gets the manager for the
 * server, picks out this dimension's map, and reads each entry's owner, colour and type. For a
 * core claim whose owner text is a player UUID, the owner and colour become that player's faction.
 * Any failure while reading turns the layer off for good.
 */
package com.valrivex.warpaint.claim;

import com.valrivex.warpaint.Warpaint;
import com.valrivex.warpaint.faction.EasyFactionsProvider;
import com.valrivex.warpaint.faction.FactionMod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Claims read from Easy Factions' claim map, by reflection so the mod stays optional.
 */
public final class EasyFactionsClaims {

    public static final EasyFactionsClaims INSTANCE = new EasyFactionsClaims();

    /**
     * checked limits wire() to one attempt. ok says whether everything resolved, and why holds the
     * text that status() reports when ok is false.
     */
    private boolean checked;
    private boolean ok;
    private String why = "not looked at yet";

    private Method claimManagerGet;
    private Method getClaimMap;
    private Field dataType;
    private Field dataOwner;
    private Field dataColour;
    /**
     * The CORE constant of the claim type enum. Enum constants are singletons, so claims()
     * compares against it by identity.
     */
    private Object coreType;

    private EasyFactionsClaims() {}

    private void wire() {
        if (checked) {
            return;
        }
        checked = true;
        try {
            ClassLoader cl = EasyFactionsClaims.class.getClassLoader();
            // Passing false loads the class without running its static initializers.
            Class<?> manager = Class.forName(FactionMod.CLAIM_MANAGER, false, cl);
            Class<?> data = Class.forName(FactionMod.CLAIM_DATA, false, cl);
            Class<?> type = Class.forName(FactionMod.CLAIM_TYPE, false, cl);

            // This method is later invoked with a null receiver, so it only works as a static
            // method.
            claimManagerGet = manager.getMethod("get", MinecraftServer.class);
            getClaimMap = manager.getMethod("getClaimMap");
            dataType = data.getField("type");
            dataOwner = data.getField("owner");
            dataColour = data.getField("color");
            // claims of this type are flagged as core chunks
            coreType = Enum.valueOf(type.asSubclass(Enum.class), "CORE");
            ok = true;
            why = "wired";
        } catch (Throwable t) {
            ok = false;
            // The reason is kept as simple class name plus message, for status() to show.
            why = t.getClass().getSimpleName() + ": " + t.getMessage();
            Warpaint.LOG.info("Warpaint: Easy Factions claims unavailable ({}). Faction borders will not be drawn.", why);
        }
    }

    public boolean available() {
        wire();
        return ok;
    }

    public String status() {
        wire();
        return ok ? "reading claims" : why;
    }

    /** @return chunk key -> claim, for one dimension. Empty if nothing is wired. */
    public Map<Long, Claim> claims(ServerLevel level) {
        wire();
        Map<Long, Claim> out = new HashMap<>();
        if (!ok) {
            return out;
        }
        try {
            // A null manager gives an empty map but leaves the layer enabled.
            Object manager = claimManagerGet.invoke(null, level.getServer());
            if (manager == null) {
                return out;
            }
            Map<?, Map<Long, Object>> byDimension = (Map<?, Map<Long, Object>>) getClaimMap.invoke(manager);
            // The claim map is keyed by the level's ResourceKey, and its values map chunk keys to
            // claim data.
            Map<Long, Object> here = byDimension.get(level.dimension());
            if (here == null) {
                return out;
            }
            for (Map.Entry<Long, Object> e : here.entrySet()) {
                Object data = e.getValue();
                if (data == null) {
                    continue;
                }
                String owner = String.valueOf(dataOwner.get(data));
                // The mask keeps the low 24 RGB bits and drops alpha. For example, 0xFF3366CC
                // becomes 0x3366CC.
                int colour = dataColour.getInt(data) & 0x00FFFFFF;
                boolean core = dataType.get(data) == coreType;
                if (core) {
                    // a core claim's owner may be a player uuid; resolve it to that player's faction
                    String faction = factionOfPlayer(level.getServer(), owner);
                    // When no faction comes back, which includes an owner that is not a UUID, the
                    // owner and colour stay as read from the claim.
                    if (faction != null) {
                        owner = faction;
                        colour = EasyFactionsProvider.INSTANCE.colour(level.getServer(), faction) & 0x00FFFFFF;
                    }
                }
                // Without the provider, the raw owner string doubles as the display name.
                String name = EasyFactionsProvider.INSTANCE.available()
                        ? EasyFactionsProvider.INSTANCE.displayName(level.getServer(), owner)
                        : owner;
                out.put(e.getKey(), new Claim(Claim.Layer.FACTION, owner, name, colour, core));
            }
        } catch (Throwable t) {
            // disable the layer after the first failure and log it once
            ok = false;
            // checked stays true, so wire() never retries. From now on available() is false and
            // Claims gives this layer an empty map. The entries gathered before the failure are
            // still returned this time.
            why = "failed while reading: " + t;
            Warpaint.LOG.warn("Warpaint: Easy Factions claim read failed, dropping the layer.", t);
        }
        return out;
    }

    /**
     * UUID.fromString throws IllegalArgumentException on malformed text, and that is turned into
     * null here.
     */
    private static String factionOfPlayer(MinecraftServer server, String owner) {
        try {
            return EasyFactionsProvider.INSTANCE.factionOf(server, UUID.fromString(owner));
        } catch (IllegalArgumentException notAUuid) {
            return null;
        }
    }

}
