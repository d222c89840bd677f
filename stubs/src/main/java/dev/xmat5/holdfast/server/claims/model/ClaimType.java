// Stand-in for the faction mod (Holdfast Factions): the kinds of claim; a core claim is a faction's seat.
package dev.xmat5.holdfast.server.claims.model;

public enum ClaimType { NORMAL, CORE }
