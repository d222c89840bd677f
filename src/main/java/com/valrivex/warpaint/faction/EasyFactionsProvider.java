/*
 * Adapts the loaded faction mod to FactionProvider through reflection. wire() looks up the mod's
 * state manager and faction methods once and keeps them in shared static handles; each query then
 * runs manager(server), looks a faction up by player or by name, and calls a getter on it. A
 * failure at any step gives null, an empty set, false or grey instead of an exception. Every
 * handle is used only after manager() has called wire() and seen it succeed.
 */
package com.valrivex.warpaint.faction;

import com.valrivex.warpaint.Warpaint;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

public final class EasyFactionsProvider implements FactionProvider {
    public static final EasyFactionsProvider INSTANCE = new EasyFactionsProvider();

    /**
     * These class names come from FactionMod, so the reflected API follows whichever faction mod
     * it detected as loaded.
     */
    private static final String MOD_ID = FactionMod.MOD_ID;
    private static final String FSM = FactionMod.STATE_MANAGER;
    private static final String FACTION = FactionMod.FACTION;

    private static Method mGet, mFactionByPlayer, mFactionByName, mIsOwnerOrOfficer;
    private static Method mName, mMembers, mColor;
    private static Method mAllNames, mOwner;

    private static boolean wired;
    private static String failure = "not resolved yet";

    private EasyFactionsProvider() {}

    /** Resolves the reflected API. Does nothing once wired or once the mod is known to be absent. */
    private static synchronized void wire() {
        // Only "absent" stops further attempts. After an API failure, failure holds the exception
        // text and each later call tries wire() again and logs the warning again.
        if (wired || failure.equals("absent")) return;
        if (!ModList.get().isLoaded(MOD_ID)) {
            failure = "absent";
            Warpaint.LOG.error("Maps and Quills needs Holdfast Factions or Easy Factions; neither"
                    + " is installed, so every player is factionless and faction maps cannot be shared.");
            return;
        }
        try {
            Class<?> fsm = Class.forName(FSM);
            Class<?> faction = Class.forName(FACTION);

            mGet = fsm.getMethod("get", MinecraftServer.class);
            mFactionByPlayer = fsm.getMethod("getFactionByPlayer", UUID.class);
            mFactionByName = fsm.getMethod("getFactionByName", String.class);
            mIsOwnerOrOfficer = fsm.getMethod("playerIsOwnerOrOfficer", UUID.class);

            mName = faction.getMethod("getName");
            mMembers = faction.getMethod("getMembers");
            mColor = faction.getMethod("getColor");

            // Used to list every faction name with its owner.
            mAllNames = fsm.getMethod("getAllFactionNames");
            mOwner = faction.getMethod("getOwner");

            // Set only after every lookup above has succeeded, so a half-resolved set of handles
            // never counts as available.
            wired = true;
            Warpaint.LOG.info("Warpaint: faction bridge wired to {}.", MOD_ID);
        } catch (Throwable t) {
            failure = t.getClass().getSimpleName() + ": " + t.getMessage();
            Warpaint.LOG.warn("Warpaint: Easy Factions is loaded but its API has moved, falling back"
                    + " to no factions. {}", failure);
        }
    }

    /** Human-readable bridge state. */
    public static String status() {
        wire();
        return wired ? "wired" : failure;
    }

    @Override
    public String id() {
        return MOD_ID;
    }

    @Override
    public boolean available() {
        wire();
        return wired;
    }

    @Nullable
    private static Object manager(MinecraftServer server) {
        wire();
        // A null server returns null before any reflective call, so every query built on manager()
        // also degrades to its default.
        if (!wired || server == null) return null;
        try {
            return mGet.invoke(null, server);
        } catch (Throwable t) {
            return null;
        }
    }

    @Nullable
    private static Object faction(MinecraftServer server, UUID player) {
        Object mgr = manager(server);
        if (mgr == null) return null;
        try {
            return mFactionByPlayer.invoke(mgr, player);
        } catch (Throwable t) {
            return null;
        }
    }

    @Nullable
    private static Object factionNamed(MinecraftServer server, String name) {
        Object mgr = manager(server);
        // A null or empty name returns null without asking the mod.
        if (mgr == null || name == null || name.isEmpty()) return null;
        try {
            return mFactionByName.invoke(mgr, name);
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    @Nullable
    public String factionOf(MinecraftServer server, UUID player) {
        Object f = faction(server, player);
        if (f == null) return null;
        try {
            Object n = mName.invoke(f);
            // An empty name is reported as factionless, the same as having no faction.
            return (n instanceof String s && !s.isEmpty()) ? s : null;
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public Set<UUID> membersOf(MinecraftServer server, String factionId) {
        Object f = factionNamed(server, factionId);
        if (f == null) return Set.of();
        try {
            Object m = mMembers.invoke(f);
            // A result that is not a Set gives the empty set. A Set is cast to Set<UUID> without
            // checking its elements.
            return m instanceof Set<?> s ? (Set<UUID>) s : Set.of();
        } catch (Throwable t) {
            return Set.of();
        }
    }

    @Override
    @Nullable
    public Map<String, UUID> roster(MinecraftServer server) {
        Object mgr = manager(server);
        if (mgr == null) return null;
        try {
            Map<String, UUID> out = new HashMap<>();
            // A non-String or empty name is skipped. A missing faction or a non-UUID owner stores
            // a null owner, which FactionLifecycle treats as unknown and which blocks rename
            // matching. Any exception, including getAllFactionNames not returning a Set, makes the
            // whole roster null, meaning it cannot be enumerated.
            for (Object n : (Set<?>) mAllNames.invoke(mgr)) {
                if (!(n instanceof String name) || name.isEmpty()) continue;
                Object f = mFactionByName.invoke(mgr, name);
                Object o = f == null ? null : mOwner.invoke(f);
                out.put(name, o instanceof UUID u ? u : null);
            }
            return out;
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public String displayName(MinecraftServer server, String factionId) {
        return factionId; // present the internal id as the display name
    }

    @Override
    public int colour(MinecraftServer server, String factionId) {
        Object f = factionNamed(server, factionId);
        // Grey 0xAAAAAA is the fallback colour whenever the faction or its colour cannot be read.
        if (f == null) return 0xAAAAAA;
        try {
            Object c = mColor.invoke(f);
            // The mask keeps the low 24 RGB bits and drops any alpha; for example 0xFF3366CC
            // becomes 0x3366CC.
            return c instanceof Integer i ? (i & 0xFFFFFF) : 0xAAAAAA;
        } catch (Throwable t) {
            return 0xAAAAAA;
        }
    }

    @Override
    public boolean isOfficer(MinecraftServer server, UUID player) {
        Object mgr = manager(server);
        if (mgr == null) return false;
        try {
            Object r = mIsOwnerOrOfficer.invoke(mgr, player);
            // A null or non-Boolean answer counts as not an officer.
            return r instanceof Boolean b && b;
        } catch (Throwable t) {
            return false;
        }
    }
}
