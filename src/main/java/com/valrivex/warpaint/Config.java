/*
 * Builds the mod's one common config spec in a static initializer: a single builder opens a named
 * section with push, defines that section's values with defaults and, for integers, inclusive
 * ranges, then pops before the next section starts. The public handles are assigned in the same
 * pass, and SPEC is built only after the last pop, so every handle belongs to it. The comment
 * strings passed to the builder are the text players see in the config file.
 */
package com.valrivex.warpaint;

import com.valrivex.warpaint.mark.PlayerVisibility;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Common config. */
public final class Config {

    /**
     * Assigned last, once every value below has been defined; Warpaint registers it as the COMMON
     * config.
     */
    public static final ModConfigSpec SPEC;

    // --- Website bridge ---
    public static final ModConfigSpec.ConfigValue<String> WEBSITE_URL;
    public static final ModConfigSpec.ConfigValue<String> WEBSITE_SECRET;
    public static final ModConfigSpec.ConfigValue<String> WEBSITE_SOCKET_URL;

    // --- Pings ---
    public static final ModConfigSpec.IntValue PING_COOLDOWN_TICKS;
    /**
     * The range 20 to 1200 ticks is 1 to 60 seconds at the game's 20 ticks per second; the default
     * of 120 is 6 seconds.
     */
    public static final ModConfigSpec.IntValue PING_TTL_TICKS;

    // --- Resource caps (so one player cannot fill the world save) ---
    public static final ModConfigSpec.IntValue MAX_MARKS_PER_PLAYER;
    /**
     * The lower bound of 2 means a mark can never be limited to fewer than two points.
     */
    public static final ModConfigSpec.IntValue MAX_POINTS_PER_MARK;

    // --- Who may draw ---
    public static final ModConfigSpec.BooleanValue PLAYERS_MAY_DRAW;
    /**
     * Separate from PLAYERS_MAY_DRAW, so submitting can stay on while drawing is off, or the
     * reverse.
     */
    public static final ModConfigSpec.BooleanValue PLAYERS_MAY_SUBMIT;

    // --- Who may see whom ---
    public static final ModConfigSpec.EnumValue<PlayerVisibility> SEE_PLAYERS;

    // --- Browser map (no-website servers) ---
    public static final ModConfigSpec.BooleanValue WEBMAP_ENABLED;
    /**
     * Port 1024 is the lowest allowed, so the map never needs a privileged port below it.
     */
    public static final ModConfigSpec.IntValue WEBMAP_PORT;
    public static final ModConfigSpec.ConfigValue<String> WEBMAP_ADDRESS;
    /**
     * 5 minutes at the shortest, 1440 minutes (one day) at the longest.
     */
    public static final ModConfigSpec.IntValue WEBMAP_LINK_MINUTES;

    // --- Fog of war ---
    public static final ModConfigSpec.BooleanValue FOG_ENABLED;
    /**
     * Zero has its own meaning here rather than "no radius", which is why the range starts at 0.
     */
    public static final ModConfigSpec.IntValue FOG_REVEAL_RADIUS;

    // --- Integrations ---
    public static final ModConfigSpec.BooleanValue USE_EASY_FACTIONS;
    public static final ModConfigSpec.BooleanValue USE_WARNNOBILITY;

    // --- Memory ---
    public static final ModConfigSpec.IntValue RESIDENT_REGIONS;
    /**
     * At the default of 256 pictures and 16 KB each, this holds about 4 MB per dimension; the
     * maximum of 16384 is about 256 MB.
     */
    public static final ModConfigSpec.IntValue HELD_OVERVIEWS;

    static {
        // Every push below is matched by a pop before the next section; a missing pop would nest
        // the following keys under the previous section's path.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // A comment placed before push describes the section; a comment placed before define
        // describes only that one value.
        b.comment("Where this server sends marks, and where website-drawn marks arrive from.",
            "Leave websiteUrl empty and the mod works fine, just without the site.").push("website");
        WEBSITE_URL = b.define("websiteUrl", "");
        WEBSITE_SECRET = b.comment("Shared secret. Treat it like a password: it is not synced to clients.")
            .define("websiteSecret", "");
        WEBSITE_SOCKET_URL = b.comment("Usually leave this empty. The bridge then goes to websiteUrl with",
                "/api/warpaint/socket on the end, which is right when the site sits behind",
                "a normal reverse proxy.",
                "Set it only when the socket is somewhere else, which it is when running",
                "the site directly without a proxy: the pages and the socket then listen",
                "on two ports. For example ws://127.0.0.1:8100/api/warpaint/socket")
            .define("websiteSocketUrl", "");
        // Closes "website" so that "webmap" becomes a sibling section instead of a child.
        b.pop();

        b.comment("A map in the browser, for servers that have no website of their own.",
                "Maps and Quills is built for servers with a website (see [website] above). Without one,",
                "turn this on and /maq map hands a player a private link that shows the",
                "map in a browser: the same ground, borders and marks, filtered exactly as in",
                "game. Links expire. Needs one TCP port open to players; off by default.")
            .push("webmap");
        WEBMAP_ENABLED = b.define("enabled", false);
        // Default 8123, which matches the example address in the publicAddress comment.
        WEBMAP_PORT = b.defineInRange("port", 8123, 1024, 65535);
        WEBMAP_ADDRESS = b.comment("How players reach it, for example http://play.example.com:8123",
                "Empty uses this server's address and the port above, which is right on a",
                "machine players connect to directly and wrong behind a proxy or NAT.")
            .define("publicAddress", "");
        WEBMAP_LINK_MINUTES = b.comment("How long a link keeps working, in minutes.")
            .defineInRange("linkMinutes", 60, 5, 1440);
        b.pop();

        b.comment("Pings: ephemeral, faction only, never stored.").push("pings");
        // Zero is allowed, and the default of 20 ticks is one second.
        PING_COOLDOWN_TICKS = b.defineInRange("cooldownTicks", 20, 0, 6000);
        PING_TTL_TICKS = b.defineInRange("lifetimeTicks", 120, 20, 1200);
        b.pop();

        b.comment("Limits that keep one player from filling the world save.").push("limits");
        // Default 500, and never less than 1, so every player can always place at least one mark.
        MAX_MARKS_PER_PLAYER = b.defineInRange("maxMarksPerPlayer", 500, 1, 100000);
        MAX_POINTS_PER_MARK = b.defineInRange("maxPointsPerMark", 512, 2, 20000);
        b.pop();

        b.comment("What an ordinary player is allowed to put on the map.",
                "Turning drawing off leaves the map readable by everyone and writable by",
                "operators only, which is what a heavily curated server wants.")
            .push("authoring");
        PLAYERS_MAY_DRAW = b.define("playersMayDraw", true);
        PLAYERS_MAY_SUBMIT = b.comment("Submit a place for an admin to approve on the website.")
            .define("playersMaySubmit", true);
        b.pop();

        b.comment("Who shows up as a dot on somebody else's map.",
                "FACTION is the default and the safe one on a server with war on it: a map",
                "that shows every player deletes scouting, ambushes and raids in one go.",
                "ALLIES also shows factions you are friendly with. ALL is a co-op setting.")
            .push("players");
        // Stored in the file as the constant's name, with FACTION as the default.
        SEE_PLAYERS = b.defineEnum("visibleTo", PlayerVisibility.FACTION);
        b.pop();

        b.comment("Fog of war: each faction's map shows only the ground its members have been near,",
                "plus the ground of factions that shared their map with it (/maq share).",
                "Other factions' borders appear once you have explored where they are; your own",
                "faction's borders always show. A player with no faction explores alone, and",
                "brings that with them when they join one.",
                "Turn it off and every player sees every surveyed chunk and every border again.",
                "A linked website still shows everything. The /maq map browser link is fogged",
                "the same way the game is.")
            .push("fog");
        FOG_ENABLED = b.define("enabled", true);
        // Radius in chunks, 0 to 32, defaulting to 0.
        FOG_REVEAL_RADIUS = b.comment("How many chunks around a player count as explored.",
                "0 uses the server's view distance, which is what the player could actually see.")
            .defineInRange("revealRadiusChunks", 0, 0, 32);
        b.pop();

        b.comment("Optional mods. Each is reached by fail-soft reflection and skipped when absent.")
            .push("integrations");
        USE_EASY_FACTIONS = b.define("easyFactions", true);
        USE_WARNNOBILITY = b.define("warNNobility", true);
        b.pop();

        b.comment("Memory the map may hold on the server. Everything past these is on disk and read",
                "back, off the game thread, when somebody needs it.")
            .push("performance");
        // The default of 48 regions at up to about 1.8 MB each is roughly 86 MB per dimension; the
        // maximum of 1024 is roughly 1.8 GB.
        RESIDENT_REGIONS = b.comment("Terrain regions (512x512 blocks) kept in memory per dimension.",
                "Up to about 1.8 MB each. Raise it when players are spread over a big world",
                "and the disk is slow; lower it on a server that is short of memory.")
            .defineInRange("residentRegions", 48, 8, 1024);
        HELD_OVERVIEWS = b.comment("Zoomed-out region pictures kept in memory per dimension, 16 KB each.")
            .defineInRange("heldOverviews", 256, 16, 16384);
        b.pop();

        // Building after the final pop fixes the spec's contents; the handles above read their
        // values through it once the file is loaded.
        SPEC = b.build();
    }

    /**
     * Holds only static fields, so it is never instantiated.
     */
    private Config() {}
}
