package com.valrivex.warpaint.client;

import com.valrivex.warpaint.mark.Category;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * The toolbar and mark icons, drawn from warpaint's own texture.
 *
 * The sheet is three bands: tool icons at 16x16, the destination base shapes at 12x12,
 * and the small 8x8 per-kind POI symbols below them.
 */
public final class IconAtlas {
    private IconAtlas() {}

    public static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("warpaint", "textures/gui/icons.png");

    /** Sheet dimensions. */
    private static final int W = 256, H = 64;

    /** Tool icons, left to right in the sheet. */
    public static final int HAND    = 0;
    public static final int PIN     = 1;
    public static final int SIGN    = 2;
    public static final int STICK   = 3;
    public static final int ARROW   = 4;
    public static final int FRAME   = 5;
    public static final int RING    = 6;
    public static final int BRUSH   = 7;
    public static final int ERASER  = 8;

    /** Destination base shapes, tinted to the mark colour. */
    public static final int BADGE   = 0;
    public static final int DIAMOND = 1;
    public static final int BANNER  = 2;
    public static final int KEEP    = 3;
    public static final int HOUSE   = 4;

    /** Small embedded symbols for POI kinds (one 8x8 glyph per kind index). */
    public static final int S_TAVERN = 0, S_SHOP = 1, S_OUTPOST = 2, S_LANDMARK = 3,
            S_ROAD = 4, S_DANGER = 5, S_QUEST = 6, S_LORE = 7;

    /** Draws a 16x16 tool icon at (x,y). */
    public static void tool(GuiGraphics g, int index, int x, int y) {
        // Tool band: row v=0, one 16px cell per index, so ERASER (8) is read from u=128.
        g.blit(TEXTURE, x, y, index * 16, 0, 16, 16, W, H);
    }

    /** Draws a 12x12 destination base shape tinted to {@code rgb} at (x,y). The colour
     *  multiplies the shape so one shape serves every destination. */
    public static void base(GuiGraphics g, int index, int x, int y, int rgb, float alpha) {
        // Unpacks 0xRRGGBB into 0..1 channels, e.g. 0xE04F3D gives red 224/255.
        g.setColor(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f, alpha);
        // Base shapes sit in the band at v=16. Cells step 16px apart although only 12px are drawn,
        // so HOUSE (4) starts at u=64.
        g.blit(TEXTURE, x, y, index * 16, 16, 12, 12, W, H);
        // The tint is reset so it does not carry into later draws.
        g.setColor(1f, 1f, 1f, 1f);
    }

    /** Draws the small embedded symbol for a POI kind at (x,y) (8x8). */
    public static void symbol(GuiGraphics g, int index, int x, int y) {
        // Symbol band at v=32 with 8px cells, so S_QUEST (6) starts at u=48.
        g.blit(TEXTURE, x, y, index * 8, 32, 8, 8, W, H);
    }

    /** The symbol, tinted to {@code rgb}. */
    public static void symbol(GuiGraphics g, int index, int x, int y, int rgb) {
        g.setColor(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f, 1f);
        g.blit(TEXTURE, x, y, index * 8, 32, 8, 8, W, H);
        g.setColor(1f, 1f, 1f, 1f);
    }

    /** The symbol index for a kind, or -1 to fall back to the plain pin. */
    public static int symbolFor(Category c) {
        // A switch expression with no default. A new Category constant will not compile until it
        // is given a case here.
        return switch (c) {
            case TAVERN -> S_TAVERN;
            case SHOP -> S_SHOP;
            case OUTPOST -> S_OUTPOST;
            case LANDMARK -> S_LANDMARK;
            case ROAD -> S_ROAD;
            case DANGER -> S_DANGER;
            case QUEST -> S_QUEST;
            case NONE -> -1;
        };
    }
}
