// Stand-in for the faction mod (Holdfast Factions): one claimed chunk: its kind, its owner (a
// faction's name, or for a core claim the claiming player's id) and its colour.
package dev.xmat5.holdfast.server.claims.model;

public class ClaimData {
    public ClaimType type;
    public String owner;
    public int color;

    public ClaimData(ClaimType type, String owner, int color) {
        this.type = type;
        this.owner = owner;
        this.color = color;
    }
}
