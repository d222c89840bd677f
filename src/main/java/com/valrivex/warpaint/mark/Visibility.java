package com.valrivex.warpaint.mark;

import com.valrivex.warpaint.faction.FactionProvider;
import com.valrivex.warpaint.faction.Factions;
import com.valrivex.warpaint.faction.MapShares;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Decides which marks a player may see and edit.
 */
public final class Visibility {

    private Visibility() {
    }

    /**
     * Whether {@code viewer} may see and edit everything, including pending and rejected
     * submissions.
     */
    public static boolean isModerator(ServerPlayer viewer) {
        // vanilla permission level 2 or higher
        return viewer.hasPermissions(2);
    }

    /**
     * May {@code viewer} see {@code mark} at all?
     *
     * <p>A tombstone is invisible to everyone, moderators included.
     */
    public static boolean canSee(ServerPlayer viewer, Mark mark) {
        return canSee(viewer, mark, Factions.provider());
    }

    public static boolean canSee(ServerPlayer viewer, Mark mark, FactionProvider factions) {
        return canSee(viewer.getServer(), viewer.getUUID(), isModerator(viewer), mark, factions);
    }

    /**
     * The real rule, keyed by uuid rather than a live {@link ServerPlayer}.
     */
    public static boolean canSee(MinecraftServer server, UUID viewer, boolean moderator,
                                 Mark mark, FactionProvider factions) {
        // Null and tombstoned marks are refused before the author check, so authors lose sight of
        // their own removed marks too.
        if (mark == null || !mark.isLive()) return false;
        // Authors see their own marks in every scope, pending and rejected included.
        if (mark.author.equals(viewer)) return true;

        // There is no default branch, so a new Scope fails to compile here until it is given a
        // rule.
        return switch (mark.scope) {
            // only the author, handled above
            case PERSONAL -> false;

            // the mark's own faction, or a faction it shares its map with
            case FACTION -> {
                // A faction mark with no faction is visible only to its author.
                if (mark.factionId.isEmpty()) yield false;
                String mine = factions.factionOf(server, viewer);
                // The argument order is the mark's faction first, then the viewer's.
                yield mine != null && (mine.equals(mark.factionId)
                        || MapShares.get(server).shares(mark.factionId, mine));
            }

            // approved marks are visible to everyone
            case PUBLIC_APPROVED -> true;

            // pending or rejected submissions are for moderators only
            case PUBLIC_PENDING, PUBLIC_REJECTED -> moderator;
        };
    }

    /** Filter a batch of marks down to those {@code viewer} may see. */
    public static List<Mark> visibleTo(ServerPlayer viewer, Collection<Mark> all) {
        // The provider is looked up once for the whole batch rather than once per mark.
        FactionProvider factions = Factions.provider();
        List<Mark> out = new ArrayList<>();
        for (Mark m : all) if (canSee(viewer, m, factions)) out.add(m);
        return out;
    }

    /**
     * May {@code viewer} alter {@code mark}?
     *
     * <p>The author, a moderator, or an officer of the faction a faction mark belongs to.
     */
    public static boolean canEdit(ServerPlayer viewer, Mark mark) {
        // The author and any moderator may edit a mark in any scope.
        if (mark.author.equals(viewer.getUUID()) || isModerator(viewer)) return true;
        if (mark.scope == Scope.FACTION && !mark.factionId.isEmpty()) {
            FactionProvider f = Factions.provider();
            MinecraftServer server = viewer.getServer();
            String mine = f.factionOf(server, viewer.getUUID());
            // Only an officer of the mark's own faction qualifies; a shared map grants sight, not
            // editing.
            return mine != null && mine.equals(mark.factionId) && f.isOfficer(server, viewer.getUUID());
        }
        return false;
    }
}
