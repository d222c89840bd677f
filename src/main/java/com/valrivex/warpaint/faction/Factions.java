package com.valrivex.warpaint.faction;

import com.valrivex.warpaint.Config;

/**
 * Entry point for faction lookups. Resolves the active provider from {@link Config#USE_EASY_FACTIONS}.
 */
public final class Factions {
    private Factions() {}

    /**
     * The provider to use: the faction mod provider when it is both allowed by config and
     * available, else the null provider. Re-checked on every call.
     */
    public static FactionProvider provider() {
        // Re-evaluated on every call. When the config is off or the mod is not wired, every lookup
        // goes to NoFactions.
        if (Config.USE_EASY_FACTIONS.get() && EasyFactionsProvider.INSTANCE.available())
            return EasyFactionsProvider.INSTANCE;
        return NoFactions.INSTANCE;
    }
}
