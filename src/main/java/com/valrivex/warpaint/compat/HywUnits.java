package com.valrivex.warpaint.compat;

import com.valrivex.warpaint.Warpaint;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.fml.ModList;

/**
 * Read-only view of Hundred Years War soldiers, grouped by owner for the troops layer.
 *
 * The type lookup is lazy and runs once, so a pack without the mod never touches its classes.
 * If the lookup fails the layer stays empty and nothing throws past a call site.
 */
public final class HywUnits {
    private static final String MOD_ID = "hundred_years_war";
    private static final String BASE_COMBAT =
            "ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity";

    /** One owner's living soldiers, summed so their centre can be taken. */
    public static final class Host {
        public double sumX, sumZ;
        public int count;

        /**
         * Only called on a Host that hosts() created while adding a soldier, so count is at least
         * one there. Example: soldiers at x 10 and 13 give 11.5, which rounds to 12.
         */
        public int x() { return (int) Math.round(sumX / count); }
        public int z() { return (int) Math.round(sumZ / count); }
    }

    private static boolean tried;
    private static Class<?> baseCombat;
    private static Method ownerUuid;

    private HywUnits() {}

    /**
     * The lookup runs at most once. Later calls only report whether it worked, and the lock keeps
     * two threads from reflecting at the same time.
     */
    private static synchronized boolean wire() {
        if (tried) return baseCombat != null;
        tried = true;
        if (!ModList.get().isLoaded(MOD_ID)) return false;
        try {
            baseCombat = Class.forName(BASE_COMBAT);
            ownerUuid = baseCombat.getMethod("getOwnerUUID");
            Warpaint.LOG.info("Warpaint: Hundred Years War found, troops will show on the map.");
            return true;
        } catch (Throwable t) {
            // Cleared so that a half-done lookup, where the class was found but the method was
            // not, reads as unavailable.
            baseCombat = null;
            Warpaint.LOG.warn("Warpaint: Hundred Years War is loaded but its soldiers could not be "
                    + "read ({}). The troops layer stays empty.", t.toString());
            return false;
        }
    }

    public static boolean available() { return wire(); }

    public static String status() {
        if (!ModList.get().isLoaded(MOD_ID)) return "not installed";
        return wire() ? "reading troops" : "installed, but its soldiers could not be read";
    }

    /** Living soldiers in this level, grouped by owner UUID. Soldiers without an owner are skipped. */
    public static Map<UUID, Host> hosts(ServerLevel level) {
        Map<UUID, Host> out = new HashMap<>();
        if (!wire()) return out;
        for (Entity e : level.getAllEntities()) {
            if (!baseCombat.isInstance(e) || !e.isAlive()) continue;
            UUID owner;
            try {
                Object o = ownerUuid.invoke(e);
                // A null or non-UUID result counts as no owner, so that soldier is skipped.
                owner = o instanceof UUID u ? u : null;
            } catch (Throwable t) {
                owner = null;
            }
            if (owner == null) continue;
            Host h = out.computeIfAbsent(owner, k -> new Host());
            h.sumX += e.getX();
            h.sumZ += e.getZ();
            h.count++;
        }
        return out;
    }
}
