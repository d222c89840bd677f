package com.valrivex.warpaint.faction;

import com.valrivex.warpaint.Warpaint;
import com.valrivex.warpaint.bridge.WebsiteBridge;
import com.valrivex.warpaint.fog.Exploration;
import com.valrivex.warpaint.link.MapLinks;
import com.valrivex.warpaint.mark.Mark;
import com.valrivex.warpaint.mark.MarkStore;
import com.valrivex.warpaint.net.WarpaintNet;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Tracks the faction roster so a faction that disappears is retired rather than left for a new
 * faction with the same name to inherit.
 *
 * Two signals. A periodic reconcile compares the live roster against the last known one kept in
 * level data and retires every name that vanished. The faction mod's disband event, when it
 * exists, retires a faction the moment it is disbanded.
 *
 * A vanished name whose owner appears under exactly one new name is treated as a rename: its
 * exploration, shares and marks move to the new name. More than one candidate is retired
 * instead of guessed.
 */
@EventBusSubscriber(modid = "warpaint")
public final class FactionLifecycle extends SavedData {
    private static final String FILE = "warpaint_faction_roster";
    private static final int EVERY = 100; // ticks between roster checks

    /** Last known roster. A null owner means unknown and disables rename matching. */
    private final Map<String, UUID> known = new HashMap<>();
    /**
     * False until the first reconcile adopts a roster. It is saved, so the first-run sweep happens
     * once per world.
     */
    private boolean initialised;

    private static int tick;
    private static boolean listening;

    /**
     * Kept in the overworld's data storage, so there is one roster per server whichever level
     * asks.
     */
    public static FactionLifecycle get(MinecraftServer s) {
        return s.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(FactionLifecycle::new, FactionLifecycle::load), FILE);
    }

    /** The faction id a retired faction's marks are retagged to. */
    public static String retiredId(String name) {
        // The U+2020 daggers keep a retired id apart from any live name, and the first-run sweep
        // skips ids that start with one. Example: Foo becomes †Foo†.
        return "\u2020" + name + "\u2020";
    }

    @SubscribeEvent
    public static void onStarted(ServerStartedEvent e) {
        listenForDisband();
        reconcile(e.getServer());
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post e) {
        // A static counter, so the roster is checked on every hundredth server tick.
        if (++tick % EVERY != 0) return;
        reconcile(e.getServer());
    }

    /**
     * Hooked reflectively, so a provider without the event costs nothing and a renamed class
     * degrades to the roster check alone rather than failing to load.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void listenForDisband() {
        // listening is set before the reflection, so a missing event is tried once and a later
        // server start adds no second listener. When the provider is unavailable nothing latches,
        // and the next start tries again.
        if (listening || !Factions.provider().available()) return;
        listening = true;
        try {
            Class<? extends Event> type =
                    (Class<? extends Event>) Class.forName(FactionMod.DISBAND_EVENT);
            Method faction = type.getMethod("getFaction");
            Method name = Class.forName(FactionMod.FACTION).getMethod("getName");
            NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, type, ev -> {
                try {
                    Object f = faction.invoke(ev);
                    Object n = f == null ? null : name.invoke(f);
                    MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
                    // A disband with no running server or no readable non-empty name is ignored.
                    if (n instanceof String s && !s.isEmpty() && server != null) {
                        FactionLifecycle data = get(server);
                        retire(server, s);
                        // Dropping the name from the known roster keeps the next reconcile from
                        // retiring it a second time.
                        if (data.known.containsKey(s)) {
                            data.known.remove(s);
                            data.setDirty();
                        }
                    }
                } catch (Throwable t) {
                    Warpaint.LOG.warn("Maps and Quills: could not read a faction disband: {}", t.toString());
                }
            });
        } catch (Throwable t) {
            Warpaint.LOG.info("Maps and Quills: no faction disband event to listen for ({});"
                    + " using the roster check alone.", t.getClass().getSimpleName());
        }
    }

    /**
     * Diff the live roster against the last known one. Skipped entirely when the provider
     * cannot enumerate.
     */
    public static void reconcile(MinecraftServer server) {
        Map<String, UUID> now = Factions.provider().roster(server);
        // A null roster means the provider cannot enumerate, which is the default roster().
        // Nothing is retired against a roster that cannot be read.
        if (now == null) return;

        FactionLifecycle data = get(server);
        if (!data.initialised) {
            // First run: retire every faction held in level data that is no longer live, then
            // adopt the live roster as the baseline.
            Set<String> held = new HashSet<>(Exploration.factionsHeld(server));
            held.addAll(MapShares.get(server).known());
            for (ServerLevel level : server.getAllLevels())
                for (Mark m : MarkStore.get(level).all())
                    if (!m.factionId.isEmpty() && !m.factionId.startsWith("\u2020")) held.add(m.factionId);
            held.removeAll(now.keySet());
            for (String gone : held) retire(server, gone);

            data.adopt(now);
            return;
        }

        Set<String> appeared = new HashSet<>(now.keySet());
        appeared.removeAll(data.known.keySet());

        for (Map.Entry<String, UUID> was : new HashMap<>(data.known).entrySet()) {
            if (now.containsKey(was.getKey())) continue;

            // A faction that is gone. A single new name with the same owner is a rename.
            String successor = null;
            // An unknown owner cannot be matched to any new name.
            if (was.getValue() != null) for (String n : appeared)
                if (was.getValue().equals(now.get(n))) {
                    // Two candidates with the same owner is ambiguous: retire instead of guessing.
                    if (successor != null) {
                        successor = null;
                        break;
                    }
                    successor = n;
                }

            if (successor != null) {
                move(server, was.getKey(), successor);
                // Removing the successor stops another vanished faction with the same owner from
                // also claiming it.
                appeared.remove(successor);
            } else {
                retire(server, was.getKey());
            }
        }

        // Re-adopt when any name or owner changed.
        if (!data.known.equals(now)) data.adopt(now);
    }

    /**
     * Replaces the baseline wholesale and marks the data dirty so that it is saved.
     */
    private void adopt(Map<String, UUID> now) {
        known.clear();
        known.putAll(now);
        initialised = true;
        setDirty();
    }

    /**
     * One faction under a new name: its exploration, shares and marks carry across, and its
     * old links are revoked.
     */
    static void move(MinecraftServer server, String from, String to) {
        Exploration.rename(server, from, to);
        MapShares.get(server).rename(from, to);
        retag(server, from, to);
        // Links are revoked on a rename as well, so links issued under the old name stop working.
        revokeLink(server, from);
        Warpaint.LOG.info("Maps and Quills: faction {} is now {}; its map, shares and marks"
                + " moved with it.", from, to);
    }

    /**
     * A disbanded faction: its exploration and shares are forgotten, its marks are retagged to
     * the retired id and its links are revoked.
     */
    static void retire(MinecraftServer server, String name) {
        Exploration.forget(server, name);
        MapShares.get(server).forget(name);
        // Marks are kept under the retired id rather than deleted, so a new faction with the same
        // name cannot inherit them.
        retag(server, name, retiredId(name));
        revokeLink(server, name);
        Warpaint.LOG.info("Maps and Quills: faction {} disbanded; its map, shares and faction"
                + " marks are retired.", name);
    }

    /** Revokes every map link of the faction and tells the website. */
    private static void revokeLink(MinecraftServer server, String faction) {
        MapLinks.get(server).revokeFaction(faction);
        WebsiteBridge.linkRevoked("faction", faction);
    }

    /** Rewrite the faction id on every mark bearing it and tell the webapp they moved. */
    private static void retag(MinecraftServer server, String from, String to) {
        for (ServerLevel level : server.getAllLevels()) {
            List<Mark> changed = MarkStore.get(level).retag(from, to);
            // A level with no matching marks sends no website update and no resync.
            if (changed.isEmpty()) continue;
            for (Mark m : changed) WebsiteBridge.markUpserted(m);
            WarpaintNet.resyncLevel(level);
        }
    }

    private static FactionLifecycle load(CompoundTag tag, HolderLookup.Provider provider) {
        FactionLifecycle data = new FactionLifecycle();
        data.initialised = tag.getBoolean("initialised");
        CompoundTag factions = tag.getCompound("factions");
        for (String name : factions.getAllKeys()) {
            String text = factions.getString(name);
            UUID owner = null;
            // An empty or malformed UUID string loads as an unknown owner instead of failing the
            // whole load.
            try { owner = text.isEmpty() ? null : UUID.fromString(text); } catch (IllegalArgumentException ignored) {}
            data.known.put(name, owner);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putBoolean("initialised", initialised);
        CompoundTag factions = new CompoundTag();
        for (Map.Entry<String, UUID> e : known.entrySet())
            factions.putString(e.getKey(), e.getValue() == null ? "" : e.getValue().toString());
        tag.put("factions", factions);
        return tag;
    }
}
