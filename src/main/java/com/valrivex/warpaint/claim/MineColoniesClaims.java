/*
 * Reads MineColonies colonies and chunk claim data through reflection and maps every claimed chunk
 * of one dimension to a COLONY Claim. It follows the same one-time wire() pattern, with the API
 * class names written inline. claims() first walks the level's colonies to build lookup tables by
 * colony id: name, RGB colour and the chunk key of the colony centre. It then walks the
 * dimension's claim map, skips owners at or below zero, and resolves each owner through those
 * tables, falling back where a table has no entry. A failure while reading disables the layer
 * permanently.
 */
package com.valrivex.warpaint.claim;

import com.valrivex.warpaint.Warpaint;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Claims read from MineColonies, by reflection so the mod stays optional. Every claimed chunk is
 * keyed to the colony that owns it, using the mod's own claim data.
 */
public final class MineColoniesClaims {

    public static final MineColoniesClaims INSTANCE = new MineColoniesClaims();

    /** Colour used when a colony has no usable team colour. */
    private static final int FALLBACK_COLOUR = 0xB0B7C4;

    /**
     * These play the same roles as in the faction reader: a single wiring attempt, its outcome,
     * and the reason text for status().
     */
    private boolean checked;
    private boolean ok;
    private String why = "not looked at yet";

    private Method managerInstance;
    private Method getClaimData;
    private Method getOwningColony;
    private Method getColonies;
    private Method colonyId;
    private Method colonyName;
    private Method colonyCentre;
    private Method colonyColour;

    private MineColoniesClaims() {}

    private void wire() {
        if (checked) {
            return;
        }
        checked = true;
        try {
            ClassLoader cl = MineColoniesClaims.class.getClassLoader();
            Class<?> manager = Class.forName("com.minecolonies.api.colony.IColonyManager", false, cl);
            Class<?> claimData = Class.forName("com.minecolonies.api.colony.claim.IChunkClaimData", false, cl);
            Class<?> colony = Class.forName("com.minecolonies.api.colony.IColony", false, cl);

            managerInstance = manager.getMethod("getInstance");
            // Takes the dimension's ResourceKey, which claims() passes from level.dimension().
            getClaimData = manager.getMethod("getClaimData", ResourceKey.class);
            getOwningColony = claimData.getMethod("getOwningColony");
            getColonies = manager.getMethod("getColonies", Level.class);
            colonyId = colony.getMethod("getID");
            colonyName = colony.getMethod("getName");
            colonyCentre = colony.getMethod("getCenter");
            colonyColour = colony.getMethod("getTeamColonyColor");
            ok = true;
            why = "wired";
        } catch (Throwable t) {
            ok = false;
            why = t.getClass().getSimpleName() + ": " + t.getMessage();
            Warpaint.LOG.info("Warpaint: MineColonies not present or its API moved ({}). Colony borders will not be drawn.", why);
        }
    }

    public boolean available() {
        wire();
        return ok;
    }

    public String status() {
        wire();
        return ok ? "reading colonies" : why;
    }

    /** @return chunk key -> claim, for one dimension. Empty if nothing is wired. */
    public Map<Long, Claim> claims(ServerLevel level) {
        wire();
        Map<Long, Claim> out = new HashMap<>();
        if (!ok) {
            return out;
        }
        try {
            // Invoked with a null receiver, so only a static getInstance works here.
            Object manager = managerInstance.invoke(null);
            if (manager == null) {
                return out;
            }

            // The tables are filled before the claim map is read, so each claim entry is resolved
            // with map lookups rather than further reflective calls on its colony.
            Map<Integer, String> names = new HashMap<>();
            Map<Integer, Integer> colours = new HashMap<>();
            Map<Integer, Long> seats = new HashMap<>();
            for (Object colony : (List<?>) getColonies.invoke(manager, level)) {
                // The cast unboxes an Integer. Any other return type throws, and that throw is
                // caught below and disables the layer.
                int id = (int) colonyId.invoke(colony);
                names.put(id, String.valueOf(colonyName.invoke(colony)));
                colours.put(id, chatColourToRgb(colonyColour.invoke(colony)));
                Object centre = colonyCentre.invoke(colony);
                // A centre that is not a BlockPos leaves no seat entry, so none of that colony's
                // chunks is marked core.
                if (centre instanceof BlockPos pos) {
                    // ChunkPos shifts the block coordinates right by 4. For example, block x=100,
                    // z=-20 lands in chunk (6, -2).
                    seats.put(id, new ChunkPos(pos).toLong());
                }
            }

            Map<?, Object> claimed = (Map<?, Object>) getClaimData.invoke(manager, level.dimension());
            if (claimed == null) {
                return out;
            }
            for (Map.Entry<?, Object> e : claimed.entrySet()) {
                int owner = (int) getOwningColony.invoke(e.getValue());
                // Owner ids of zero or below are treated as no owner and skipped.
                if (owner <= 0) {
                    continue;
                }
                // The claim map's keys are cast to ChunkPos and stored as the same packed long
                // that seats uses.
                long key = ((ChunkPos) e.getKey()).toLong();
                // An owner that getColonies did not list still gets a name such as "Colony 7" and
                // the fallback colour.
                String name = names.getOrDefault(owner, "Colony " + owner);
                int colour = colours.getOrDefault(owner, FALLBACK_COLOUR);
                // Checking containsKey first avoids unboxing a null. The Long then unboxes against
                // the long key, so this is a value comparison.
                boolean seat = seats.containsKey(owner) && seats.get(owner) == key;
                out.put(key, new Claim(Claim.Layer.COLONY, String.valueOf(owner), name, colour, seat));
            }
        } catch (Throwable t) {
            // disable the layer after the first failure and log it once
            ok = false;
            // As with the faction reader, checked stays true and ok becomes false. Entries
            // gathered before the failure are still returned.
            why = "failed while reading: " + t;
            Warpaint.LOG.warn("Warpaint: MineColonies claim read failed, dropping the layer.", t);
        }
        return out;
    }

    /**
     * The colony's team colour comes as a ChatFormatting value; turn it into RGB, or the fallback
     * colour when it has none.
     */
    private static int chatColourToRgb(Object chatFormatting) {
        // The instanceof test is false for null. getColor() returns null for a formatting value
        // that has no colour, and both cases end in the fallback.
        if (chatFormatting instanceof ChatFormatting f) {
            Integer c = f.getColor();
            if (c != null) {
                // The mask limits the value to 24-bit RGB, matching the faction colours.
                return c & 0x00FFFFFF;
            }
        }
        return FALLBACK_COLOUR;
    }
}
