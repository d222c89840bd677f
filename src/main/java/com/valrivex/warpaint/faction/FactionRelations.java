package com.valrivex.warpaint.faction;

import com.valrivex.warpaint.Warpaint;

import java.lang.reflect.Method;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

/**
 * Reads faction relations reflectively from {@code Faction.getOutgoingRelations()}.
 *
 * Two factions count as allied only when each declares the other FRIENDLY; a one-way
 * declaration is not an alliance.
 */
public final class FactionRelations {
    private FactionRelations() {}

    private static boolean checked;
    private static boolean ok;
    private static Method managerGet;
    private static Method factionByName;
    private static Method getOutgoing;

    /**
     * Runs once, and checked latches even on failure, so a missing class is logged only once.
     */
    private static void wire() {
        if (checked) return;
        checked = true;
        try {
            // Look the classes up through this class's loader without initialising them.
            ClassLoader cl = FactionRelations.class.getClassLoader();
            // Passing false skips the static initialisers of the faction mod's classes during the
            // lookup.
            Class<?> manager = Class.forName(FactionMod.STATE_MANAGER, false, cl);
            Class<?> faction = Class.forName(FactionMod.FACTION, false, cl);
            managerGet = manager.getMethod("get", MinecraftServer.class);
            factionByName = manager.getMethod("getFactionByName", String.class);
            getOutgoing = faction.getMethod("getOutgoingRelations");
            ok = true;
        } catch (Throwable t) {
            ok = false;
            Warpaint.LOG.info("Warpaint: faction relations unavailable ({}). The ALLIES player"
                    + " setting will behave as FACTION.", t.toString());
        }
    }

    /**
     * Whether these two factions are the same or allied. A faction's relation has to be
     * declared from both sides to count.
     */
    public static boolean friendly(MinecraftServer server, String a, String b) {
        if (a == null || b == null) return false;
        // Checked before wiring, so a faction is friendly with itself even when relations are
        // unavailable.
        if (a.equals(b)) return true;
        wire();
        if (!ok) return false;
        try {
            Object manager = managerGet.invoke(null, server);
            if (manager == null) return false;
            return declares(manager, a, b) && declares(manager, b, a);
        } catch (Throwable t) {
            // Do not throw past a call site; disable relations and treat as not allied.
            ok = false;
            Warpaint.LOG.warn("Warpaint: reading faction relations failed; treating as not allied.", t);
            return false;
        }
    }

    private static boolean declares(Object manager, String from, String toward) throws Exception {
        Object f = factionByName.invoke(manager, from);
        if (f == null) return false;
        @SuppressWarnings("unchecked")
        Map<String, Object> out = (Map<String, Object>) getOutgoing.invoke(f);
        // String.valueOf compares an enum constant or a string by its text. A missing entry
        // becomes "null" and counts as not friendly.
        return out != null && "FRIENDLY".equals(String.valueOf(out.get(toward)));
    }
}
