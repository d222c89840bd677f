/*
 * Builds the client's NeoForge config spec in one static initializer, in four sections: minimap,
 * full map, waypoints and pings. Each public field is a typed handle returned by the builder, and
 * callers read the live value through it, as opacity() does. The stored keys are the strings
 * passed to define, not the field names, so the same key such as showPlayers can appear under two
 * sections. SPEC is built last, once every handle has been assigned.
 */
package com.valrivex.warpaint.client;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Map, minimap, waypoint and ping display settings, client side only. */
public final class ClientConfig {

    /**
     * Covers every value defined in the static block; it is complete only after that block has
     * run.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Minimap settings, all stored under the "minimap" section with the keys given in the static
     * block.
     */
    public static final ModConfigSpec.BooleanValue MINIMAP_ENABLED;
    public static final ModConfigSpec.BooleanValue MINIMAP_NEEDS_ITEM;
    public static final ModConfigSpec.BooleanValue MINIMAP_ROTATE;
    public static final ModConfigSpec.IntValue MINIMAP_SIZE;
    public static final ModConfigSpec.DoubleValue MINIMAP_ZOOM;
    public static final ModConfigSpec.IntValue MINIMAP_OPACITY;
    public static final ModConfigSpec.BooleanValue MINIMAP_LABELS;
    public static final ModConfigSpec.BooleanValue MINIMAP_DRAWINGS;
    public static final ModConfigSpec.BooleanValue MINIMAP_EDGE_BLIPS;
    public static final ModConfigSpec.BooleanValue MINIMAP_COORDS;
    public static final ModConfigSpec.BooleanValue MINIMAP_COMPASS;
    public static final ModConfigSpec.BooleanValue MINIMAP_GRID;
    public static final ModConfigSpec.BooleanValue MINIMAP_DATE;

    /**
     * Minimap visibility toggles; they only filter what the client already holds.
     */
    public static final ModConfigSpec.BooleanValue MINIMAP_PLAYERS;
    public static final ModConfigSpec.BooleanValue MINIMAP_PLAYER_NAMES;
    public static final ModConfigSpec.BooleanValue MINIMAP_FACTIONS;
    public static final ModConfigSpec.BooleanValue MINIMAP_COLONIES;

    /**
     * Full-map counterparts, stored under the "map" section. WORLD_BORDER is defined there too,
     * though its setting covers the minimap as well.
     */
    public static final ModConfigSpec.BooleanValue MAP_PLAYERS;
    public static final ModConfigSpec.BooleanValue MAP_PLAYER_NAMES;
    public static final ModConfigSpec.BooleanValue MAP_FACTIONS;
    public static final ModConfigSpec.BooleanValue MAP_COLONIES;
    public static final ModConfigSpec.BooleanValue MAP_BORDER_FILL;
    public static final ModConfigSpec.BooleanValue MAP_GRID;
    public static final ModConfigSpec.BooleanValue MAP_LABELS;
    public static final ModConfigSpec.BooleanValue WORLD_BORDER;

    /** The minimap's outline. */
    public static final ModConfigSpec.EnumValue<Shape> MINIMAP_SHAPE;

    /** Whether troops in the field are drawn on the minimap. */
    public static final ModConfigSpec.BooleanValue MINIMAP_UNITS;

    /**
     * Key "showTroops" in the map section, the counterpart of MINIMAP_UNITS.
     */
    public static final ModConfigSpec.BooleanValue MAP_UNITS;

    /**
     * Waypoint settings: a distance cut-off in blocks and a cap on how many are shown at once.
     */
    public static final ModConfigSpec.BooleanValue WAYPOINTS_IN_WORLD;
    public static final ModConfigSpec.IntValue WAYPOINT_RANGE;
    public static final ModConfigSpec.IntValue WAYPOINT_MAX;

    /**
     * Same key in two sections with different defaults: false on the minimap, true on the full
     * map.
     */
    public static final ModConfigSpec.BooleanValue MINIMAP_REALM_NAMES;
    public static final ModConfigSpec.BooleanValue MAP_REALM_NAMES;

    public static final ModConfigSpec.BooleanValue PING_IN_WORLD;

    /**
     * Stored by constant name through defineEnum, so renaming a constant changes what the config
     * file accepts.
     */
    public enum Shape {
        SQUARE,              // the classic minimap
        CIRCLE               // a round one
    }

    static {
        // push opens a named section and pop closes it. A comment call attaches to the next define
        // or push.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        b.comment("The minimap in the corner of your screen.").push("minimap");
        MINIMAP_ENABLED = b.define("enabled", true);
        MINIMAP_NEEDS_ITEM = b.comment("Only show it while the Faction Map is in your hotbar.")
                .define("requiresMapItem", true);
        MINIMAP_ROTATE = b.comment("Turn the map with you, so forward is always up.")
                .define("rotateWithPlayer", true);
        // Default 96, allowed range 64 to 320; the spec's range check applies to anything outside
        // that.
        MINIMAP_SIZE = b.comment(
                        "How wide the minimap is, in GUI pixels (so it grows with your GUI scale).",
                        "Never drawn wider than a third of the screen's height, whatever this says.",
                        "The Minimap size switch in the map's legend sets this too.",
                        "Worth raising if you want the whole date in the corner. The date shares its line",
                        "with the coordinates and gives up the celestial month when there is not enough",
                        "room, so 'Xerember-Creepuary 1' shortens to 'Creepuary 1'. Around 160 fits both.")
                .defineInRange("size", 96, 64, 320);
        // At the default of 0.5, one screen pixel covers two blocks. At the maximum of 6.0, one
        // block spans six pixels.
        MINIMAP_ZOOM = b.comment("Screen pixels per block. Higher is closer in.")
                .defineInRange("pixelsPerBlock", 0.5, 0.125, 6.0);
        // Stored as a whole percentage from 20 to 100, with no comment of its own; read it through
        // opacity().
        MINIMAP_OPACITY = b.defineInRange("opacityPercent", 100, 20, 100);
        MINIMAP_LABELS = b.define("showLabels", true);
        MINIMAP_DRAWINGS = b.comment("Show what is drawn on the map (lines, arrows, boxes, circles, freehand,",
                "text) on the minimap too. Places are shown either way.").define("showDrawings", true);
        MINIMAP_EDGE_BLIPS = b.define("showOffscreenBlips", true);
        MINIMAP_COORDS = b.define("showCoordinates", true);
        MINIMAP_COMPASS = b.define("showCompass", true);
        // Off by default here but on for the full map's grid below.
        MINIMAP_GRID = b.define("showChunkGrid", false);
        MINIMAP_DATE = b.comment("Show the date under the minimap: Netherber-Zombiember 3.",
                "Celestial month, then the Overworld sub-month. Outside the Overworld there is",
                "no moon and no sub-month, so only the celestial date is shown.").define("showDate", true);

        MINIMAP_PLAYERS = b.comment(
                "Draw other players. The server decides who you are allowed to see at all;",
                "this only hides the ones it already sent you.").define("showPlayers", true);
        MINIMAP_PLAYER_NAMES = b.comment("Put names beside those dots.").define("showPlayerNames", false);
        MINIMAP_FACTIONS = b.comment("Draw faction borders on the minimap.").define("showFactionBorders", true);
        MINIMAP_COLONIES = b.comment("Draw colony borders on the minimap.").define("showColonyBorders", true);
        // Defaults to SQUARE; only the names of Shape constants are accepted.
        MINIMAP_SHAPE = b.comment("SQUARE or CIRCLE.").defineEnum("shape", Shape.SQUARE);
        MINIMAP_UNITS = b.comment("Draw troops in the field (Hundred Years War) on the minimap.").define("showTroops", true);
        MINIMAP_REALM_NAMES = b.comment("Faction and colony names over their land. Off by default:",
                "a small map has little room, and the borders already say whose it is.").define("showRealmNames", false);
        // Closes "minimap"; every push must be matched by a pop before build is called.
        b.pop();

        b.comment("The full map screen.").push("map");
        MAP_GRID = b.define("showChunkGrid", true);
        MAP_PLAYERS = b.comment("Draw other players on the full map.").define("showPlayers", true);
        MAP_PLAYER_NAMES = b.comment("Put names beside those dots.").define("showPlayerNames", true);
        MAP_FACTIONS = b.comment("Draw faction borders on the full map.").define("showFactionBorders", true);
        MAP_COLONIES = b.comment("Draw colony borders on the full map.").define("showColonyBorders", true);
        MAP_BORDER_FILL = b.comment(
                        "Tint the ground inside a border as well as outlining it. Off gives clean outlines for screenshots; on makes who-owns-what obvious at a glance.")
                .define("fillClaimedGround", true);
        MAP_LABELS = b.define("showLabels", true);
        MAP_UNITS = b.comment("Draw troops in the field (Hundred Years War) on the full map.").define("showTroops", true);
        MAP_REALM_NAMES = b.comment("Faction and colony names over their land.").define("showRealmNames", true);
        WORLD_BORDER = b.comment(
                "Draw the world border on the map and the minimap, and shade what lies",
                "beyond it. Only for the dimension you are standing in.").define("showWorldBorder", true);
        b.pop();

        b.comment("Waypoints: every place you can see on the map, shown out in the world too.").push("waypoints");
        WAYPOINTS_IN_WORLD = b.define("showInWorld", true);
        // Default 768 blocks, range 16 to 30000.
        WAYPOINT_RANGE = b.comment("Only places closer than this many blocks are shown in the world.")
                .defineInRange("range", 768, 16, 30000);
        // Default 12, range 1 to 64.
        WAYPOINT_MAX = b.comment("At most this many at once, nearest first, so a busy town is not a wall of labels.")
                .defineInRange("maxShown", 12, 1, 64);
        b.pop();

        b.comment("Pings.").push("pings");
        PING_IN_WORLD = b.comment("Show a ping out in the world too, with its distance, not only on the map.")
                .define("showInWorld", true);
        b.pop();

        // Static finals must be assigned exactly once in this block, so every handle above is set
        // before the spec is built.
        SPEC = b.build();
    }

    private ClientConfig() {}

    /** Opacity as 0..1, since the config stores a percentage. */
    public static float opacity() {
        // Dividing by 100.0f keeps the fraction: the default 100 gives 1.0f and the minimum 20
        // gives 0.2f, where integer division would give 0.
        return MINIMAP_OPACITY.get() / 100.0f;
    }
}
