package com.valrivex.warpaint.claim;

/**
 * One claimed chunk on one claim layer: who owns it, the name shown for the owner, its colour,
 * and whether it is the owner's core (seat) chunk.
 */
public record Claim(Layer layer, String owner, String name, int colour, boolean core) {

    /**
     * The claim sources, each with a short string id.
     */
    public enum Layer {

        /**
         * ClaimHolder sends this constant's ordinal, not its id, so reordering these constants
         * changes what travels over the network.
         */
        FACTION("factions"),
        COLONY("colonies");

        private final String id;

        Layer(String id) { this.id = id; }

        public String id() { return id; }
    }
}
