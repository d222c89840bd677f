package com.valrivex.warpaint.compat;

import com.valrivex.warpaint.Config;
import com.valrivex.warpaint.Warpaint;

import java.lang.reflect.Method;
import java.util.List;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * Thin, optional bridge to War_N_Nobility's domain overlay.
 *
 * Every WnN type is resolved by exact class name at runtime and defensively reflected, so a
 * missing or changed class can never throw past this class: available() turns false and the map
 * simply omits the layer.
 */
public final class WnNBridge {
    private static final String MOD_ID = "warnnobility";
    private static final String CLIENT_DOMAINS = "com.valrivex.warnnobility.domain.client.ClientDomains";
    private static final String DOMAIN_OVERLAY = "com.valrivex.warnnobility.domain.client.DomainOverlay";

    // Lazily-resolved reflected handles, populated by wire().
    private static Method mBorderEdges;     // DomainOverlay.borderEdges()
    private static Method mFactionBorderEdges; // DomainOverlay.factionBorderEdges()
    private static Method mLabels;          // ClientDomains.labels()
    private static Method mFactionLabels;   // ClientDomains.factionLabels()
    private static Method mColonyMarkers;   // ClientDomains.colonyMarkers()

    private static boolean wired;
    private static boolean gaveUp;
    private static String failure = "not resolved yet";

    private WnNBridge() {}

    /**
     * Wire the API once. Any failure latches {@code gaveUp}, so it is never retried. Borders are
     * a client layer, so outside the client this gives up without reflecting.
     */
    private static synchronized void wire() {
        // Both flags latch, so after one attempt this never reflects again, whether it succeeded
        // or not.
        if (wired || gaveUp) return;
        if (!ModList.get().isLoaded(MOD_ID)) { gaveUp = true; failure = "absent"; return; }
        // Checked before Class.forName, so outside the client the overlay classes are never
        // loaded.
        if (!FMLEnvironment.dist.isClient()) {
            gaveUp = true;
            failure = "client-side only, borders are drawn on the client";
            return;
        }
        try {
            Class<?> overlay = Class.forName(DOMAIN_OVERLAY);
            Class<?> domains = Class.forName(CLIENT_DOMAINS);
            mBorderEdges = overlay.getMethod("borderEdges");
            mFactionBorderEdges = overlay.getMethod("factionBorderEdges");
            mLabels = domains.getMethod("labels");
            mFactionLabels = domains.getMethod("factionLabels");
            mColonyMarkers = domains.getMethod("colonyMarkers");
            // Set only after all five handles resolve, so when wired is true none of them is null.
            wired = true;
            Warpaint.LOG.info("Warpaint: War 'n Nobility border bridge wired.");
        } catch (Throwable t) {
            gaveUp = true;
            // A client-only failure is expected and logged quietly at INFO; anything else is
            // treated as an API change and reported at WARN.
            String msg = String.valueOf(t.getMessage());
            // This is a text match on the message, so any failure whose message mentions "client"
            // is logged here at INFO.
            if (msg.contains("invalid dist DEDICATED_SERVER") || msg.contains("client")) {
                failure = "client-side only, borders are drawn on the client";
                Warpaint.LOG.info("Warpaint: War 'n Nobility borders are a client layer, nothing to wire on a dedicated server.");
            } else {
                failure = t.getClass().getSimpleName() + ": " + msg;
                Warpaint.LOG.warn("Warpaint: War 'n Nobility is present but its domain API has moved, borders are off. {}",
                    failure);
            }
        }
    }

    /** Human-readable bridge state. */
    public static String status() {
        // The config switch is read on every call, so turning it off hides the layer without any
        // re-wiring.
        if (!Config.USE_WARNNOBILITY.get()) return "disabled in config";
        wire();
        return wired ? "wired" : failure;
    }

    public static boolean available() {
        if (!Config.USE_WARNNOBILITY.get()) return false;
        wire();
        return wired;
    }

    /** The edge list returned by the given overlay method. Empty if unavailable. */
    @SuppressWarnings("unchecked")
    private static List<int[]> edges(Method m) {
        // Every failure, including an exception thrown inside the overlay method, gives an empty
        // list instead of propagating.
        if (!available() || m == null) return List.of();
        try {
            Object edges = m.invoke(null);
            // Only the List type is checked. The elements are taken as int[] and are not inspected
            // here.
            return edges instanceof List<?> l ? (List<int[]>) l : List.of();
        } catch (Throwable t) {
            return List.of();
        }
    }

    /** Per-colony border edges. */
    public static List<int[]> colonyBorders() { return edges(mBorderEdges); }

    /** Border edges merged by faction. */
    public static List<int[]> factionBorders() { return edges(mFactionBorderEdges); }

    /** As edges(m) but returns the raw objects (typed by the caller to stay reflection-decoupled). */
    private static List<?> objects(Method m) {
        if (!available() || m == null) return List.of();
        try {
            Object v = m.invoke(null);
            // A result that is not a list, including null, gives an empty list.
            return v instanceof List<?> l ? l : List.of();
        } catch (Throwable t) {
            return List.of();
        }
    }

    /** Per-colony domain labels. */
    public static List<?> domainLabels() { return objects(mLabels); }

    /** Faction territory labels. */
    public static List<?> factionLabels() { return objects(mFactionLabels); }

    /** Colony markers. */
    public static List<?> colonyMarkers() { return objects(mColonyMarkers); }
}
