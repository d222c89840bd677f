// Stand-in for the faction mod (Holdfast Factions): one faction: its name, colour, owner, officers,
// members, and the relation it declares toward each other faction.
package dev.xmat5.holdfast.server.faction;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Faction {
    /** What one faction declares toward another; one side's word only. */
    public enum Relation { FRIENDLY, NEUTRAL, HOSTILE }

    String name;
    private final UUID owner;
    private final int color;
    final Set<UUID> officers = new LinkedHashSet<>();
    /** Everyone in it, the owner and the officers too. */
    final Set<UUID> members = new LinkedHashSet<>();
    final Map<String, Relation> relations = new LinkedHashMap<>();

    Faction(String name, UUID owner, int color) {
        this.name = name;
        this.owner = owner;
        this.color = color;
        members.add(owner);
    }

    public String getName() { return name; }

    /** The first three letters of the name, upper case. */
    public String getAbbreviation() { return name.substring(0, Math.min(3, name.length())).toUpperCase(Locale.ROOT); }

    public UUID getOwner() { return owner; }

    public Set<UUID> getOfficers() { return officers; }

    public Set<UUID> getMembers() { return members; }

    public int getColor() { return color; }

    public Map<String, Relation> getOutgoingRelations() { return relations; }
}
