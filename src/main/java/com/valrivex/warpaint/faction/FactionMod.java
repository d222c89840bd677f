package com.valrivex.warpaint.faction;

import net.neoforged.fml.ModList;

/**
 * The one place the faction mod's ids and class names live, and the only place that decides
 * which package family is used.
 *
 * Detection is by the mod that is actually loaded: Holdfast Factions is used unless only Easy
 * Factions is loaded.
 */
public final class FactionMod {
    public static final String HOLDFAST = "holdfast_factions";
    public static final String EASY_FACTIONS = "easy_factions";

    /** The loaded faction mod's id, Holdfast Factions unless only Easy Factions is present. */
    public static final String MOD_ID = ModList.get() != null && !ModList.get().isLoaded(HOLDFAST)
            && ModList.get().isLoaded(EASY_FACTIONS) ? EASY_FACTIONS : HOLDFAST;

    /**
     * ROOT ends with a dot, so each class name below is a plain concatenation.
     */
    private static final String ROOT = MOD_ID.equals(EASY_FACTIONS)
            ? "com.jpreiss.easy_factions.server."
            : "dev.xmat5.holdfast.server.";

    public static final String STATE_MANAGER = ROOT + "faction.FactionStateManager";
    public static final String FACTION = ROOT + "faction.Faction";
    public static final String CLAIM_MANAGER = ROOT + "claims.ClaimManager";
    public static final String CLAIM_DATA = ROOT + "claims.model.ClaimData";
    public static final String CLAIM_TYPE = ROOT + "claims.model.ClaimType";

    /** The event the faction mod fires when a faction is disbanded. */
    public static final String DISBAND_EVENT = ROOT + "api.events.FactionDisbandEvent";

    private FactionMod() {}
}
