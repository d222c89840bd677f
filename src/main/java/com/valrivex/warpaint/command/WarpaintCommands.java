/*
 * Defines the mod's chat commands and the server and player event handlers that keep clients and
 * outside services current. Every subcommand hangs off one root node named warpaint, and maq is
 * registered as a redirect to that same node. Commands read and change state held in per-level
 * stores (marks, terrain, monthly history) and per-server stores (map shares, ping mutes, map
 * links). When a command changes marks or shares, it saves to the store first, then reports the
 * change to the website bridge, then calls WarpaintNet.resyncLevel so connected players receive
 * the new view. Login, respawn and dimension changes push a full sync plus the live month's start
 * day.
 */
package com.valrivex.warpaint.command;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.valrivex.warpaint.Config;
import com.valrivex.warpaint.claim.Claim;
import com.valrivex.warpaint.faction.EasyFactionsProvider;
import com.valrivex.warpaint.faction.FactionProvider;
import com.valrivex.warpaint.faction.Factions;
import com.valrivex.warpaint.faction.MapShares;
import com.valrivex.warpaint.history.MonthlyHistory;
import com.valrivex.warpaint.history.OverworldReckoning;
import com.valrivex.warpaint.history.WarbornCalendar;
import com.valrivex.warpaint.link.MapLinks;
import com.valrivex.warpaint.mark.MapTool;
import com.valrivex.warpaint.mark.Mark;
import com.valrivex.warpaint.mark.MarkStore;
import com.valrivex.warpaint.mark.Marks;
import com.valrivex.warpaint.mark.PingMutes;
import com.valrivex.warpaint.mark.Scope;
import com.valrivex.warpaint.mark.Visibility;
import com.valrivex.warpaint.net.WarpaintNet;
import com.valrivex.warpaint.terrain.TerrainMetrics;
import com.valrivex.warpaint.terrain.TerrainOverview;
import com.valrivex.warpaint.terrain.TerrainStore;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Registers the {@code /warpaint} command tree (also reachable as {@code /maq}) and handles the
 * server and player events that start the bridges and keep clients in sync.
 */
@EventBusSubscriber(modid = "warpaint")
public final class WarpaintCommands {

    /**
     * Every member is static and the class is only used by the event bus, so it is never
     * instantiated.
     */
    private WarpaintCommands() {}

    @SubscribeEvent
    public static void onRegister(RegisterCommandsEvent event) {
        // Commands are registered every time the game fires this event, onto the dispatcher that
        // the event supplies.
        register(event.getDispatcher());
    }

    /** Start the website bridge and the built-in web map once the server is up. */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Both services take the running server; they are stopped in the same order in
        // onServerStopping.
        com.valrivex.warpaint.bridge.WebsiteBridge.start(event.getServer());
        com.valrivex.warpaint.web.WebMapServer.start(event.getServer());
    }

    /** Stop the website bridge and the built-in web map. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Counterpart to onServerStarted, run while the server is shutting down.
        com.valrivex.warpaint.bridge.WebsiteBridge.stop();
        com.valrivex.warpaint.web.WebMapServer.stop();
    }

    /**
     * A new player gets the welcome packet, then a full sync, then the start day of the live month
     * for the level they logged into.
     */
    @SubscribeEvent
    public static void onJoin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players have a connection to send packets over, so other entities are
        // ignored.
        if (event.getEntity() instanceof ServerPlayer sp) {
            WarpaintNet.sendWelcome(sp);
            WarpaintNet.syncTo(sp);
            // Send the start day of the live month.
            if (sp.level() instanceof ServerLevel level) {
                // The start day comes from the MonthlyHistory of the player's own level, so each
                // dimension reports its own month.
                sp.connection.send(new WarpaintNet.Reckoning(
                        MonthlyHistory.get(level).monthStartDay()));
            }
        }
    }

    @SubscribeEvent
    public static void onLeave(PlayerEvent.PlayerLoggedOutEvent event) {
        // No ServerPlayer check here, because only the UUID is needed to drop the per-player
        // network state.
        WarpaintNet.forget(event.getEntity().getUUID());
    }

    /** A dimension change drops what the player was viewing and resends everything for the new level. */
    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Changing dimension means the player now needs the marks and month of a different level.
        if (event.getEntity() instanceof ServerPlayer sp) {
            resendEverything(sp);
        }
    }

    /** Respawning is handled the same way as changing dimension. */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // A respawn can also put the player in another level, so it goes through the same full
        // resend.
        if (event.getEntity() instanceof ServerPlayer sp) {
            resendEverything(sp);
        }
    }

    /**
     * Clears the viewing state left over from the old level before syncing, so nothing from the
     * previous level lingers on the client, then sends the month start day for the level the
     * player is now in.
     */
    private static void resendEverything(ServerPlayer sp) {
        // This must come before syncTo; otherwise the sync could be built against the view of the
        // previous level.
        WarpaintNet.stopViewing(sp.getUUID());
        WarpaintNet.syncTo(sp);
        if (sp.level() instanceof ServerLevel level) {
            sp.connection.send(new WarpaintNet.Reckoning(
                    MonthlyHistory.get(level).monthStartDay()));
        }
    }

    /**
     * Builds the whole tree on one root. The root needs permission level 0, so every source can
     * reach it, and admin subcommands add their own level 2 requirement.
     */
    private static void register(CommandDispatcher<CommandSourceStack> d) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("warpaint")
                .requires(s -> s.hasPermission(0));

        // Diagnostics: which faction source is in charge, the state of each bridge and claim
        // source, and how many marks there are here.
        root.then(Commands.literal("debug").executes(ctx -> {
            // Reports come from the faction provider, each bridge's status string, the claim
            // layers, and the mark store of the level the command was run in.
            CommandSourceStack s = ctx.getSource();
            FactionProvider f = Factions.provider();
            line(s, "Maps and Quills diagnostics");
            line(s, "  faction source: " + f.id());
            line(s, "  easy factions:  " + EasyFactionsProvider.status());
            line(s, "  warnnobility:   " + com.valrivex.warpaint.compat.WnNBridge.status());
            line(s, "  WnN colony overlay:  "
                    + com.valrivex.warpaint.compat.WnNBridge.colonyBorders().size() + " edges");
            line(s, "  WnN faction overlay: "
                    + com.valrivex.warpaint.compat.WnNBridge.factionBorders().size() + " edges");
            line(s, "  claim sources:  " + com.valrivex.warpaint.claim.Claims.status());
            ServerLevel here = s.getLevel();
            line(s, "  faction claims: "
                    + com.valrivex.warpaint.claim.Claims.layer(here, Claim.Layer.FACTION).size()
                    + " chunk(s)");
            line(s, "  colony claims:  "
                    + com.valrivex.warpaint.claim.Claims.layer(here, Claim.Layer.COLONY).size()
                    + " chunk(s)");
            line(s, "  website bridge: " + com.valrivex.warpaint.bridge.WebsiteBridge.status());
            line(s, "  built-in web map: " + com.valrivex.warpaint.web.WebMapServer.status());
            line(s, "  troops (HYW):   " + com.valrivex.warpaint.compat.HywUnits.status());

            ServerLevel level = s.getLevel();
            MarkStore store = MarkStore.get(level);
            // live() counts only marks that are not retired, and size() counts every stored mark,
            // so live can be lower than the total once marks have been cleared.
            line(s, "  marks here:     " + store.live().size()
                    + " live of " + store.size() + " in " + level.dimension().location());

            // getPlayer returns null for the console, which has no faction and no visibility set
            // of its own.
            ServerPlayer sp = s.getPlayer();
            if (sp != null) {
                String faction = f.factionOf(s.getServer(), sp.getUUID());
                // A null faction prints as "none", and " (officer)" is appended only when the
                // provider says the player holds that rank.
                line(s, "  your faction:   " + (faction == null ? "none" : faction)
                        + (f.isOfficer(s.getServer(), sp.getUUID()) ? " (officer)" : ""));
                line(s, "  visible to you: "
                        + Visibility.visibleTo(sp, store.all()).size());
            } else {
                line(s, "  (console: visibility is per player, so run this in game to see it)");
            }
            // Brigadier treats the returned number as the command's result; 1 means it ran.
            return 1;
        }));
        // The website bridge: its status, and a way to redial it.
        root.then(Commands.literal("bridge")
                .executes(ctx -> {
                    // With no subcommand, bridge only prints the status and a config hint, so any
                    // player can run it.
                    line(ctx.getSource(), "Website bridge: " + com.valrivex.warpaint.bridge.WebsiteBridge.status());
                    line(ctx.getSource(), "  protocol v1. Set websiteUrl and websiteSecret in config/warpaint-common.toml.");
                    return 1;
                })
                .then(Commands.literal("reconnect")
                        .requires(s -> s.hasPermission(2))
                        .executes(ctx -> {
                            // Only level 2 sources can force a reconnect; the call returns at once
                            // and the message does not wait for the result.
                            com.valrivex.warpaint.bridge.WebsiteBridge.reconnectNow();
                            line(ctx.getSource(), "Redialling the website.");
                            return 1;
                        })));

        // Performance: what terrain surveying is costing on this server.
        root.then(Commands.literal("perf")
                .requires(s -> s.hasPermission(2))
                .executes(ctx -> {
                    // The %,d format inserts grouping separators, so 1234567 surveyed chunks print
                    // as "1,234,567".
                    CommandSourceStack s = ctx.getSource();
                    line(s, "Maps and Quills terrain cost on this server:");
                    line(s, String.format("  surveyed %,d chunks in %,d ticks",
                            TerrainMetrics.chunks(), TerrainMetrics.busyTicks()));
                    line(s, String.format("  %.0f microseconds per chunk", TerrainMetrics.microsPerChunk()));
                    line(s, String.format("  %.2f ms per surveying tick, worst single tick %.2f ms",
                            TerrainMetrics.msPerBusyTick(), TerrainMetrics.worstTickMs()));
                    // The 2.00 ms budget here and the 48-region cap in the next message are
                    // literals in the text, not values read from TerrainMetrics or TerrainStore.
                    line(s, "  budget is 2.00 ms of a 50 ms tick; ticks that do no surveying cost nothing at all.");

                    ServerLevel level = s.getLevel();
                    TerrainStore store = TerrainStore.get(level);
                    line(s, String.format("  %,d chunks stored in %s", store.size(),
                            level.dimension().location()));
                    // resident() is the count of this level's terrain regions currently in memory,
                    // and TerrainOverview.held counts overview pictures for this dimension only.
                    line(s, String.format("  %d of its regions in memory (at most 48),"
                                    + " %d overview pictures",
                            store.resident(),
                            TerrainOverview.held(level.dimension())));
                    return 1;
                })
                .then(Commands.literal("reset").executes(ctx -> {
                    // Resets only the TerrainMetrics counters; stored terrain is left alone.
                    TerrainMetrics.reset();
                    line(ctx.getSource(), "Counters cleared.");
                    return 1;
                })));

        // The monthly history. "seal" closes the live month on demand.
        root.then(Commands.literal("history").requires(s -> s.hasPermission(2))
                .executes(ctx -> {
                    // Shows the live month's label, the overworld sub-month reckoning where it
                    // applies, the number of chunks changed this month, and how many sealed months
                    // the website has not yet taken.
                    CommandSourceStack s = ctx.getSource();
                    ServerLevel lvl = s.getLevel();
                    MonthlyHistory h = MonthlyHistory.get(lvl);
                    line(s, "Live month: " + WarbornCalendar.label(h.liveMonth()));
                    // The sub-month reckoning is only shown in the overworld.
                    if (lvl.dimension() == Level.OVERWORLD) {
                        // getDayTime is the level's day clock in ticks; OverworldReckoning turns
                        // it into a day number and a sub-month count measured from the stored
                        // start day.
                        long t = lvl.getDayTime();
                        long start = h.monthStartDay();
                        line(s, "  " + OverworldReckoning.full(t, start));
                        line(s, String.format("  Overworld day %,d, sub-month %d began on day %,d",
                                OverworldReckoning.dayOf(t),
                                OverworldReckoning.subMonthNumber(t, start), start));
                    }
                    line(s, String.format("  %,d chunks changed so far this month", h.changedThisMonth()));
                    // A value of 0 selects the "every sealed month" wording; any other count is
                    // printed as-is.
                    int waiting = h.monthsAwaitingTheSite();
                    line(s, waiting == 0 ? "  every sealed month is safely with the website"
                            : "  " + waiting + " sealed month(s) still waiting for the website");
                    return 1;
                })
                .then(Commands.literal("seal").executes(ctx -> {
                    CommandSourceStack s = ctx.getSource();
                    MonthlyHistory h = MonthlyHistory.get(s.getLevel());
                    // Month and change count are read before sealNow, because sealing starts a new
                    // live month and these calls would then describe that new month.
                    int was = h.liveMonth();
                    int n = h.changedThisMonth();
                    h.sealNow(s.getLevel());
                    line(s, "Sealed " + WarbornCalendar.label(was)
                            + " with " + n + " changed chunk(s). A new live month has begun.");
                    return 1;
                })));

        // Diagnostic: what does the survey actually see at a position? Prints the colour id, the
        // rgb it maps to, and the block really there.
        root.then(Commands.literal("probe").requires(s -> s.hasPermission(2))
            .then(Commands.argument("x", IntegerArgumentType.integer())
            .then(Commands.argument("z", IntegerArgumentType.integer())
            .executes(ctx -> {
                // Any integer block coordinates are accepted; probe reports when nothing has been
                // surveyed there.
                CommandSourceStack s = ctx.getSource();
                int bx = IntegerArgumentType.getInteger(ctx, "x");
                int bz = IntegerArgumentType.getInteger(ctx, "z");
                return probe(s, bx, bz);
            }))));

        // Map links. Every player can ask.
        root.then(Commands.literal("map")
                .executes(ctx -> mapLink(ctx.getSource(), false))
                .then(Commands.literal("revoke")
                        .executes(ctx -> revoke(ctx.getSource(), false))));

        // Same as map, but with the faction flag set, so the faction's link is used or revoked.
        root.then(Commands.literal("factionmap")
                .executes(ctx -> mapLink(ctx.getSource(), true))
                .then(Commands.literal("revoke")
                        .executes(ctx -> revoke(ctx.getSource(), true))));

        // The list, for checking what is out there without clicking through the map.
        root.then(Commands.literal("list").executes(ctx -> {
            // Returns the number of marks shown, or 0 when there are none.
            CommandSourceStack s = ctx.getSource();
            MarkStore store = MarkStore.get(s.getLevel());
            ServerPlayer sp = s.getPlayer();
            // From the console it shows every live mark; from a player it shows exactly what
            // they see.
            List<Mark> shown = sp != null
                    ? Visibility.visibleTo(sp, store.all())
                    : store.live();
            // Returning 0 makes an empty list count as a zero result for command blocks and
            // execute chains.
            if (shown.isEmpty()) {
                line(s, "Nothing on this map yet.");
                return 0;
            }
            line(s, shown.size() + " mark(s)" + (sp == null ? " (console, unfiltered):" : " you can see:"));
            for (Mark m : shown) line(s, "  " + m);
            return shown.size();
        }));

        // Resync. Recovers from a missed sync packet without a relog.
        root.then(Commands.literal("sync").executes(ctx -> {
            // getPlayerOrException throws a command error for the console, so sync only works for
            // players.
            ServerPlayer sp = ctx.getSource().getPlayerOrException();
            WarpaintNet.syncTo(sp);
            line(ctx.getSource(), "Resent what you are allowed to see.");
            return 1;
        }));

        // Place a pin. It enters as PUBLIC_PENDING and waits in the approval queue.
        root.then(Commands.literal("pin").requires(s -> s.hasPermission(2))
            .then(Commands.argument("label", StringArgumentType.greedyString())
                .executes(ctx -> pin(ctx.getSource(), StringArgumentType.getString(ctx, "label")))));

        // The approval queue.
        root.then(Commands.literal("pending").requires(s -> s.hasPermission(2))
                .executes(ctx -> pending(ctx.getSource())));

        // Approve takes only the id prefix, and the reason passed to judge is empty.
        root.then(Commands.literal("approve").requires(s -> s.hasPermission(2))
            .then(Commands.argument("id", StringArgumentType.word())
                .executes(ctx -> judge(ctx.getSource(),
                        StringArgumentType.getString(ctx, "id"), true, ""))));

        // Reject works with or without a reason; without one an empty string is passed, which
        // judge treats as blank.
        root.then(Commands.literal("reject").requires(s -> s.hasPermission(2))
            .then(Commands.argument("id", StringArgumentType.word())
                .executes(ctx -> judge(ctx.getSource(),
                        StringArgumentType.getString(ctx, "id"), false, ""))
                .then(Commands.argument("reason", StringArgumentType.greedyString())
                    .executes(ctx -> judge(ctx.getSource(),
                            StringArgumentType.getString(ctx, "id"), false,
                            StringArgumentType.getString(ctx, "reason"))))));

        // Muting pings. Personal to each player.
        root.then(Commands.literal("mute")
                .executes(ctx -> listMutes(ctx.getSource()))
                .then(Commands.argument("player", GameProfileArgument.gameProfile())
                        .executes(ctx -> mute(ctx.getSource(),
                                GameProfileArgument.getGameProfiles(ctx, "player"), true))));

        // Unmute has no bare form; the list of mutes is shown by mute with no argument.
        root.then(Commands.literal("unmute")
            .then(Commands.argument("player", GameProfileArgument.gameProfile())
                .executes(ctx -> mute(ctx.getSource(),
                        GameProfileArgument.getGameProfiles(ctx, "player"), false))));

        // Sharing one faction's map with another. Names are suggested from the known shares and
        // the factions of online players.
        root.then(Commands.literal("share")
                .executes(ctx -> listShares(ctx.getSource()))
                .then(Commands.argument("faction", StringArgumentType.greedyString())
                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                factionNames(ctx.getSource()), b))
                        .executes(ctx -> share(ctx.getSource(),
                                StringArgumentType.getString(ctx, "faction"), true))));

        // Uses the same suggestions as share, so stale shares that still appear in
        // MapShares.known() can be picked for removal.
        root.then(Commands.literal("unshare")
                .then(Commands.argument("faction", StringArgumentType.greedyString())
                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                factionNames(ctx.getSource()), b))
                        .executes(ctx -> share(ctx.getSource(),
                                StringArgumentType.getString(ctx, "faction"), false))));

        // Retire every live mark in this level and tell the website about each one.
        root.then(Commands.literal("clear").requires(s -> s.hasPermission(2))
                .executes(ctx -> {
                    // Retires marks only in the level the command was run in; marks in other
                    // dimensions stay.
                    ServerLevel level = ctx.getSource().getLevel();
                    MarkStore store = MarkStore.get(level);
                    // One timestamp is shared by every removal in this run, so the store and the
                    // website record the same retirement time for all of them.
                    long now = System.currentTimeMillis();
                    int n = 0;
                    for (Mark m : store.live()) {
                        // Only marks that remove() reports as retired are forwarded to the website
                        // and counted.
                        if (store.remove(m.id, now)) {
                            com.valrivex.warpaint.bridge.WebsiteBridge.markRemoved(m.id, now);
                            n++;
                        }
                    }
                    // One resync after the loop, not one per mark, so clients get the result in a
                    // single update.
                    WarpaintNet.resyncLevel(level);
                    final int removed = n;
                    // Passing true also broadcasts the message to operators, because this changes
                    // the map for everyone in the level.
                    ctx.getSource().sendSuccess(() -> Component.literal(
                            "Retired " + removed + " mark(s). They are stamped, not deleted, so the timeline can still scrub back to them."), true);
                    return removed;
                }));

        // register returns the built node, which the maq alias needs as its redirect target.
        LiteralCommandNode<CommandSourceStack> node = d.register(root);
        // Two names, one tree: /maq redirects to /warpaint.
        d.register(Commands.literal("maq")
                .requires(s -> s.hasPermission(0))
                .redirect(node));
    }

    // ---- Place ----------------------------------------------------------------------------

    private static int pin(CommandSourceStack src, String label) {
        // Places a public pin at the source's x and z and puts it in the approval queue.
        // Validation and the per-player limit are checked before anything is stored.
        ServerLevel level = src.getLevel();
        // The source's position is used, so a pin run through execute lands at the execute
        // position, not necessarily where the player stands.
        Vec3 at = src.getPosition();
        ServerPlayer sp = src.getPlayer();
        // From the console the pin is attributed to a zero id named "console".
        java.util.UUID who = sp != null ? sp.getUUID() : new java.util.UUID(0L, 0L);
        String whoName = sp != null ? sp.getGameProfile().getName() : "console";
        // The console gets no faction, and a factionless player gets null, which is stored as an
        // empty string.
        String faction = sp != null ? Factions.provider().factionOf(src.getServer(), who) : null;
        // A fresh random id, the PUBLIC_PENDING scope, the PIN tool, the fixed colour literal, one
        // point holding x and z, the level's dimension, author id and name, faction, and the
        // creation time; the last argument, 1L, becomes the revision that judge later increments.
        Mark mark = new Mark(java.util.UUID.randomUUID(), Scope.PUBLIC_PENDING, MapTool.PIN,
                0xC9A227, 3, label,
                new double[] { at.x, at.z },
                level.dimension().location(), who, whoName,
                faction == null ? "" : faction,
                System.currentTimeMillis(), 0L, Mark.Origin.GAME, 1L);
        MarkStore store = MarkStore.get(level);
        // rejectReason returns null when the mark is acceptable; any other value is shown to the
        // sender, and nothing is stored.
        String bad = Marks.rejectReason(mark);
        if (bad != null) {
            line(src, "Not pinned: " + bad);
            return 0;
        }
        // The per-player mark limit applies to command pins too.
        if (Marks.atPlayerLimit(store, who)) {
            line(src, Marks.limitMessage());
            return 0;
        }
        // Stored first, then sent to the website, then resynced, matching the order that judge
        // uses.
        store.put(mark);
        com.valrivex.warpaint.bridge.WebsiteBridge.markUpserted(mark);
        // Resync the level so the placer and moderators see the new pending pin.
        WarpaintNet.resyncLevel(level);
        // Math.round goes to the nearer whole number with halves rounded up, so 12.5 prints as 13
        // and -12.5 as -12.
        line(src, "Pinned \"" + label + "\" at " + Math.round(at.x) + ", " + Math.round(at.z)
                + " as PUBLIC_PENDING. /maq pending lists the queue.");
        return 1;
    }

    // ---- Sharing --------------------------------------------------------------------------

    private record Found(ServerLevel level, Mark mark) {}

    /** Faction names for tab completion: those known to the shares plus online players' factions. */
    private static Set<String> factionNames(CommandSourceStack src) {
        // A TreeSet keeps the suggestions sorted and removes duplicates when an online player's
        // faction is already among the known shares.
        Set<String> out = new java.util.TreeSet<>(MapShares.get(src.getServer()).known());
        for (ServerPlayer p : src.getServer().getPlayerList().getPlayers()) {
            String f = Factions.provider().factionOf(src.getServer(), p.getUUID());
            if (f != null) out.add(f);
        }
        return out;
    }

    /**
     * Lets a faction officer, or a level 2 source, grant or withdraw another faction's view of
     * their faction map, then resyncs and tells the other faction's online members.
     */
    private static int share(CommandSourceStack src, String target, boolean on)
            throws CommandSyntaxException {
        // Sharing needs a faction of one's own, so the console is refused through the thrown
        // exception.
        ServerPlayer me = src.getPlayerOrException();
        FactionProvider f = Factions.provider();
        String mine = f.factionOf(src.getServer(), me.getUUID());
        if (mine == null || mine.isEmpty()) {
            line(src, "You are not in a faction, so there is no faction map to share.");
            return 0;
        }
        // Ops at level 2 pass even when the faction provider does not rank them as officers.
        if (!f.isOfficer(src.getServer(), me.getUUID()) && !src.hasPermission(2)) {
            line(src, "Only your faction's leader or officers can share its map.");
            return 0;
        }
        // The greedy string can carry trailing spaces from tab completion, so the name is trimmed
        // before it is compared.
        target = target.trim();
        // The comparison is exact and case-sensitive, so only the exact spelling of one's own
        // faction is caught here.
        if (target.equals(mine)) {
            line(src, "That is your own faction; it already sees its map.");
            return 0;
        }
        // Unknown factions are only refused when sharing, so a stale share can still be removed.
        if (on && !f.exists(src.getServer(), target)) {
            line(src, "There is no faction called " + target + ".");
            return 0;
        }

        MapShares shares = MapShares.get(src.getServer());
        // set returns false when nothing changed, for example sharing again with a faction that
        // already has access; nothing is resynced then.
        if (!shares.set(mine, target, on)) {
            line(src, on ? target + " can already see " + mine + "'s map."
                    : target + " was not seeing " + mine + "'s map.");
            return 0;
        }

        // Resync every level so the change shows at once.
        for (ServerLevel l : src.getServer().getAllLevels()) WarpaintNet.resyncLevel(l);

        line(src, on ? "Shared " + mine + "'s map with " + target
                + ". They now see your faction's drawings, plans and waypoints."
                : target + " no longer sees " + mine + "'s map.");

        // Only online members of the target faction are told; getPlayer returns null for those who
        // are offline.
        for (java.util.UUID u : f.membersOf(src.getServer(), target)) {
            ServerPlayer p = src.getServer().getPlayerList().getPlayer(u);
            if (p != null) {
                p.sendSystemMessage(Component.literal(on
                        ? mine + " shared their map with " + target
                                + ". Their faction marks and waypoints are on your map now."
                        : mine + " stopped sharing their map with " + target + ".")
                        .withStyle(on ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
            }
        }
        return 1;
    }

    /**
     * Shows both directions: the factions this one shares with, and the factions sharing with it.
     * Returns the size of the outgoing set.
     */
    private static int listShares(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer me = src.getPlayerOrException();
        String mine = Factions.provider().factionOf(src.getServer(), me.getUUID());
        if (mine == null || mine.isEmpty()) {
            line(src, "You are not in a faction.");
            return 0;
        }
        MapShares shares = MapShares.get(src.getServer());
        Set<String> out = shares.sharedBy(mine);
        Set<String> in = shares.sharedWith(mine);
        line(src, mine + "'s map is shared with: "
                + (out.isEmpty() ? "nobody" : String.join(", ", out)));
        line(src, "Maps shared with " + mine + ": "
                + (in.isEmpty() ? "none" : String.join(", ", in)));
        line(src, "/maq share <faction> to share yours, /maq unshare <faction> to stop.");
        return out.size();
    }

    // ---- Muting ---------------------------------------------------------------------------

    private static int mute(CommandSourceStack src,
                            java.util.Collection<GameProfile> who, boolean on)
            throws CommandSyntaxException {
        // Mutes are kept per listener: the first UUID is the player running the command, the
        // second the player being muted.
        ServerPlayer me = src.getPlayerOrException();
        PingMutes mutes = PingMutes.get(src.getServer());
        int n = 0;
        for (GameProfile p : who) {
            // A player cannot mute themselves; that profile is skipped and not counted.
            if (p.getId().equals(me.getUUID())) {
                line(src, "Your own pings are yours to keep.");
                continue;
            }
            mutes.set(me.getUUID(), p.getId(), on);
            line(src, on ? "You will no longer see pings from " + p.getName() + "."
                         : "You will see pings from " + p.getName() + " again.");
            n++;
        }
        // The result counts the profiles handled other than the sender, whether or not their mute
        // state actually changed.
        return n;
    }

    /**
     * Lists whose pings this player has muted, using cached profile names where they exist.
     */
    private static int listMutes(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer me = src.getPlayerOrException();
        Set<java.util.UUID> muted =
                PingMutes.get(src.getServer()).mutedBy(me.getUUID());
        if (muted.isEmpty()) {
            line(src, "You have not muted anyone's pings. /maq mute <player> to do so.");
            return 0;
        }
        StringBuilder names = new StringBuilder();
        for (java.util.UUID u : muted) {
            // Falls back to the raw UUID string when the server has no profile cache or the cache
            // has no entry for that UUID.
            String name = src.getServer().getProfileCache() == null ? u.toString()
                    : src.getServer().getProfileCache().get(u)
                            .map(GameProfile::getName).orElse(u.toString());
            // A separator is added only before the second and later names, giving "a, b, c".
            names.append(names.length() == 0 ? "" : ", ").append(name);
        }
        line(src, "Pings muted from: " + names + ". /maq unmute <player> to hear them again.");
        return muted.size();
    }

    // ---- Approve --------------------------------------------------------------------------

    /**
     * Lists the live marks waiting for approval on every level. Each row carries clickable
     * approve and reject buttons.
     */
    private static int pending(CommandSourceStack src) {
        // Walks every level, so submissions from all dimensions show in one list. The count
        // returned is the number of rows sent.
        int n = 0;
        for (ServerLevel level : src.getServer().getAllLevels()) {
            for (Mark m : MarkStore.get(level).all()) {
                // Retired marks and marks in any scope other than PUBLIC_PENDING are skipped.
                if (!m.isLive() || m.scope != Scope.PUBLIC_PENDING) continue;
                // The post-increment tests the old value, so the header is printed once, just
                // before the first row.
                if (n++ == 0) line(src, "Waiting for approval:");
                // The first 8 characters of the UUID string, for example "3f2a9c1e", are the short
                // id typed into approve and reject; find resolves it back.
                String id = m.id.toString().substring(0, 8);
                // pts[0] and pts[1] are the x and z that pin stored; the dimension is added only
                // outside the overworld.
                String where = Math.round(m.pts[0]) + ", " + Math.round(m.pts[1])
                        + (level.dimension() == Level.OVERWORLD ? ""
                        : " in " + level.dimension().location());
                Component row = Component.literal("  " + (m.label.isEmpty() ? "(unnamed)" : m.label))
                        .withStyle(ChatFormatting.GOLD)
                        .append(Component.literal("  by " + m.authorName + " at " + where + "  #" + id + "  ")
                                .withStyle(ChatFormatting.GRAY))
                        .append(button("[approve]", ChatFormatting.GREEN,
                                new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/maq approve " + id)))
                        .append(Component.literal(" "))
                        .append(button("[reject]", ChatFormatting.RED,
                                new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/maq reject " + id + " ")));
                // row is effectively final, so the supplier lambda can capture it.
                src.sendSuccess(() -> row, false);
            }
        }
        if (n == 0) line(src, "Nothing is waiting for approval.");
        return n;
    }

    /**
     * Builds a coloured chat button that runs or suggests the given command on click.
     */
    private static Component button(String text, ChatFormatting colour, ClickEvent click) {
        return Component.literal(text).withStyle(st -> st.withColor(colour).withClickEvent(click));
    }

    /** Find a live mark by a leading piece of its id, on any level, reporting a tie. */
    private static Found find(CommandSourceStack src, String prefix) {
        // UUID.toString gives lowercase hex, so the prefix is lowercased first; "3F2A" then
        // matches an id that begins "3f2a".
        String want = prefix.toLowerCase(Locale.ROOT);
        Found hit = null;
        for (ServerLevel level : src.getServer().getAllLevels()) {
            for (Mark m : MarkStore.get(level).all()) {
                // Only live marks can match, so a retired mark cannot be approved or rejected,
                // even by its full id.
                if (!m.isLive() || !m.id.toString().startsWith(want)) continue;
                // A second match in any level ends the search at once with a message and null, so
                // an ambiguous prefix never picks a mark.
                if (hit != null) {
                    line(src, "More than one mark starts with " + prefix + ". Use more of the id.");
                    return null;
                }
                hit = new Found(level, m);
            }
        }
        // On a miss, this method itself reports the problem, so callers only need to return on
        // null.
        if (hit == null) line(src, "No live mark starts with " + prefix + ".");
        return hit;
    }

    /**
     * Finds the mark by id prefix, checks that the move is allowed, changes the scope in place,
     * then saves, reports to the website, resyncs and tells the author.
     */
    private static int judge(CommandSourceStack src, String prefix,
                             boolean approve, String reason) {
        Found f = find(src, prefix);
        if (f == null) return 0;
        Mark m = f.mark();

        // Approve accepts a pending or rejected mark, and reject accepts a pending or approved
        // one, so a decision can be reversed later; every other scope is refused.
        boolean allowed = approve
                ? (m.scope == Scope.PUBLIC_PENDING || m.scope == Scope.PUBLIC_REJECTED)
                : (m.scope == Scope.PUBLIC_PENDING || m.scope == Scope.PUBLIC_APPROVED);
        if (!allowed) {
            line(src, "That mark is " + m.scope + ", not a submission, so there is nothing to "
                    + (approve ? "approve" : "reject") + ".");
            return 0;
        }

        m.scope = approve ? Scope.PUBLIC_APPROVED : Scope.PUBLIC_REJECTED;
        // The revision goes up by one per decision, so a pin created at revision 1 is at 2 after
        // its first approval.
        m.rev++;
        // The mark was changed in place, and put stores it again so the store records the change.
        MarkStore.get(f.level()).put(m);
        com.valrivex.warpaint.bridge.WebsiteBridge.markUpserted(m);
        // Resync the level so everyone sees the new scope.
        WarpaintNet.resyncLevel(f.level());

        String name = m.label.isEmpty() ? "your submission" : "\"" + m.label + "\"";
        // The result is also broadcast to operators, so other moderators see the decision.
        src.sendSuccess(() -> Component.literal(
                (approve ? "Approved " : "Rejected ") + name + " by " + m.authorName + "."), true);

        // Tell the author if they are online.
        ServerPlayer author = src.getServer().getPlayerList().getPlayer(m.author);
        if (author != null) {
            author.sendSystemMessage(approve
                    ? Component.literal("Your place " + name + " was approved. It is on everyone's map now.")
                            .withStyle(ChatFormatting.GREEN)
                    : Component.literal("Your place " + name + " was not approved"
                            + (reason.isBlank() ? "." : ": " + reason)
                            + " It stays on your own map.")
                            .withStyle(ChatFormatting.YELLOW));
        }
        return 1;
    }

    // ---- Map links ------------------------------------------------------------------------

    /** Hands out the player's own map link, or their faction's when the flag is set. */
    private static int mapLink(CommandSourceStack src, boolean faction)
            throws CommandSyntaxException {
        // Chooses between the website's permanent links and a temporary link on the built-in web
        // map, and sends the result as a clickable address.
        ServerPlayer sp = src.getPlayerOrException();
        String url;
        String blurb;
        // Without a website, fall back to a temporary link on the built-in web map if it runs.
        if (MapLinks.baseUrl() == null) {
            if (com.valrivex.warpaint.web.WebMapServer.running()) {
                // The temporary link is per player; the faction flag only changes the text shown.
                return temporaryLink(src, sp, faction);
            }
            line(src, "This server has no website and the built-in web map is off, so there is no map to open in a browser.");
            line(src, "An admin can set websiteUrl, or turn on [webmap] in config/warpaint-common.toml.");
            return 0;
        }
        MapLinks links = MapLinks.get(src.getServer());
        if (faction) {
            String id = Factions.provider().factionOf(src.getServer(), sp.getUUID());
            // A null or empty faction means there is no faction map to hand out.
            if (id == null || id.isEmpty()) {
                line(src, "You are not in a faction, so there is no faction map. /maq map opens your own.");
                return 0;
            }
            url = links.factionUrl(id);
            // The website is told the token before the address is shown, so the link can work once
            // the player clicks it.
            com.valrivex.warpaint.bridge.WebsiteBridge.linkIssued(
                    "faction", id, links.tokenForFaction(id));
            blurb = "Your faction's map. Everyone in " + id + " opens this same address.";
        } else {
            url = links.personalUrl(sp.getUUID());
            com.valrivex.warpaint.bridge.WebsiteBridge.linkIssued(
                    "player", sp.getUUID().toString(), links.tokenFor(sp.getUUID()));
            blurb = "Your map. It shows what you would see in game.";
        }

        // Send the URL as a clickable component.
        line(src, blurb);
        // OPEN_URL makes the client ask before opening the address in a browser, and the hover
        // text explains the click.
        src.sendSuccess(() -> Component.literal(url).withStyle(st -> st
                .withColor(ChatFormatting.AQUA)
                .withUnderlined(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        Component.literal("Click to open in your browser")))), false);
        line(src, "This link does not change, so bookmark it. Anyone you send it to can open it; "
                + "/maq " + (faction ? "factionmap" : "map") + " revoke makes a new one.");
        return 1;
    }

    /** The no-website path for {@code /maq map}: a short-lived link to the built-in web map. */
    private static int temporaryLink(CommandSourceStack src, ServerPlayer sp, boolean faction) {
        // A new token is issued on every request, tied to the player's UUID and name.
        String token = com.valrivex.warpaint.web.WebMapLinks.issue(
                sp.getUUID(), sp.getGameProfile().getName());
        String url = com.valrivex.warpaint.web.WebMapServer.publicBase() + "/map?t=" + token;
        // Read here only to tell the player how long the link lasts.
        int minutes = Config.WEBMAP_LINK_MINUTES.get();

        line(src, faction
                ? "Your map in the browser. It shows your faction's marks along with everything else you can see."
                : "Your map in the browser, showing what you would see in game.");
        src.sendSuccess(() -> Component.literal(url).withStyle(st -> st
                .withColor(ChatFormatting.AQUA)
                .withUnderlined(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        Component.literal("Click to open in your browser")))), false);
        line(src, "It works for " + minutes + " minutes, then ask again. Anyone you send it to "
                + "sees what you see; /maq map revoke ends it early.");
        return 1;
    }

    /**
     * Replaces the player's or faction's permanent link. Without a website, it instead kills all
     * of the player's temporary tokens.
     */
    private static int revoke(CommandSourceStack src, boolean faction)
            throws CommandSyntaxException {
        ServerPlayer sp = src.getPlayerOrException();
        // Without a website the only links are temporary web-map tokens, so revoke all of the
        // player's.
        if (MapLinks.baseUrl() == null) {
            // The faction flag is not used on this path; every temporary token the player holds is
            // revoked, and the count is returned.
            int n = com.valrivex.warpaint.web.WebMapLinks.revoke(sp.getUUID());
            // With n of 1 the text reads "link is", and with any other non-zero count "links are".
            line(src, n == 0 ? "You have no live map links."
                    : "Your map link" + (n == 1 ? " is" : "s are") + " dead now.");
            return n;
        }
        MapLinks links = MapLinks.get(src.getServer());
        if (faction) {
            String id = Factions.provider().factionOf(src.getServer(), sp.getUUID());
            if (id == null || id.isEmpty()) {
                line(src, "You are not in a faction.");
                return 0;
            }
            // Rolling the faction link cuts off every member, so it needs an officer or a level 2
            // source.
            if (!Factions.provider().isOfficer(src.getServer(), sp.getUUID()) && !src.hasPermission(2)) {
                line(src, "Only an officer can roll the faction's link. "
                        + "It cuts off every member until they ask again.");
                return 0;
            }
            // The local link is revoked before the website is told, matching the order used when a
            // link is issued.
            links.revokeFaction(id);
            com.valrivex.warpaint.bridge.WebsiteBridge.linkRevoked("faction", id);
            line(src, "Old faction link is dead. /maq factionmap gives everyone the new one.");
        } else {
            links.revokePlayer(sp.getUUID());
            com.valrivex.warpaint.bridge.WebsiteBridge.linkRevoked("player", sp.getUUID().toString());
            line(src, "Old link is dead. /maq map gives you a new one.");
        }
        return 1;
    }

    /**
     * Plain text sent only to the source; false keeps it from being broadcast to operators.
     */
    private static void line(CommandSourceStack s, String text) {
        s.sendSuccess(() -> Component.literal(text), false);
    }

    /**
     * Reads the stored survey for one block column and prints its colour id, base colour, height,
     * water depth, tint and shaded colour, then the block actually present at the surveyed height.
     */
    private static int probe(CommandSourceStack src, int blockX, int blockZ) {
        ServerLevel level = src.getLevel();
        // An arithmetic shift right by 4 divides by 16 and rounds toward negative infinity, so
        // block -17 falls in chunk -2 and block 15 in chunk 0.
        net.minecraft.world.level.ChunkPos pos = new net.minecraft.world.level.ChunkPos(blockX >> 4, blockZ >> 4);
        com.valrivex.warpaint.terrain.ChunkTile tile =
                TerrainStore.get(level).get(pos.toLong());
        if (tile == null) {
            line(src, "Nothing surveyed at chunk " + pos.x + ", " + pos.z + ".");
            return 0;
        }
        int i = com.valrivex.warpaint.terrain.ChunkTile.index(blockX, blockZ);
        // Masking with 0xFF reads the stored byte as unsigned, so a byte of -1 gives id 255.
        int id = tile.colour[i] & 0xFF;
        net.minecraft.world.level.material.MapColor mc = net.minecraft.world.level.material.MapColor.byId(id);
        // shade returns a colour for every column in the tile, and only this column's entry is
        // used.
        int shaded = com.valrivex.warpaint.terrain.TerrainShading.shade(tile)[i];
        line(src, String.format("Survey at %d, %d (chunk %d, %d):", blockX, blockZ, pos.x, pos.z));
        // When byId gives no colour, 0 is printed; the mask drops the alpha byte so six hex digits
        // remain.
        line(src, String.format("  map colour id %d, base #%06X", id,
                mc == null ? 0 : (mc.col & 0xFFFFFF)));
        line(src, String.format("  height %d, water depth %d, biome tint #%06X",
                tile.height[i], tile.depth[i] & 0xFF, tile.tint[i]));
        line(src, String.format("  shades to #%06X", shaded & 0xFFFFFF));
        // What the world actually has there, so the survey can be checked against reality.
        net.minecraft.core.BlockPos where = new net.minecraft.core.BlockPos(blockX, tile.height[i], blockZ);
        line(src, "  block actually there: "
                + net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(
                        level.getBlockState(where).getBlock()));
        return 1;
    }
}
