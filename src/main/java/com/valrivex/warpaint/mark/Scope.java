package com.valrivex.warpaint.mark;

/**
 * Who may see a mark, and for public marks, where it stands in moderation.
 *
 * <p>The numeric {@link #id} is a storage contract: it is written into the mark's NBT.
 * Entries may only ever be <b>appended</b> with a new id. Renumbering one would silently
 * reassign the scope of every mark already saved. {@link #byId(int)} is tolerant of ids
 * it does not know and falls back to {@code PERSONAL} instead of throwing.
 */
public enum Scope {
    /** Only its author. */
    PERSONAL(0),
    /** Shared with the mark's faction. */
    FACTION(1),
    /** Submitted for public display, awaiting a moderator. */
    PUBLIC_PENDING(2),
    /** Visible to everybody. */
    PUBLIC_APPROVED(3),
    /** Rejected by a moderator. */
    PUBLIC_REJECTED(4);

    /**
     * Sized to the value count, so ids must stay dense from 0 or class initialisation throws.
     */
    private static final Scope[] BY_ID = new Scope[Scope.values().length];

    static {
        for (Scope s : values()) BY_ID[s.id] = s;
    }

    public final int id;

    Scope(int id) {
        this.id = id;
    }

    /** Tolerant lookup, an unrecognised id is {@code PERSONAL}, never an exception. */
    public static Scope byId(int id) {
        return id < 0 || id >= BY_ID.length || BY_ID[id] == null ? PERSONAL : BY_ID[id];
    }

    /**
     * Is this a public submission that has not been approved (pending or rejected)?
     */
    public boolean isSubmission() {
        // PUBLIC_APPROVED is not a submission; only the two states hidden from non-moderators are.
        return this == PUBLIC_PENDING || this == PUBLIC_REJECTED;
    }
}
