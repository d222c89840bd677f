// Stand-in for the faction mod (Holdfast Factions): posted on NeoForge's game bus when a faction is
// disbanded.
package dev.xmat5.holdfast.server.api.events;

import dev.xmat5.holdfast.server.faction.Faction;

import net.neoforged.bus.api.Event;

public class FactionDisbandEvent extends Event {
    private final Faction faction;

    public FactionDisbandEvent(Faction faction) {
        this.faction = faction;
    }

    public Faction getFaction() { return faction; }
}
