package com.valrivex.warpaint.client;

import com.valrivex.warpaint.mark.Category;
import com.valrivex.warpaint.mark.MapTool;
import com.valrivex.warpaint.mark.Mark;
import com.valrivex.warpaint.mark.Scope;
import com.valrivex.warpaint.net.WarpaintNet;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * The full map. It pans by dragging, zooms with the wheel or keys, and the toolbar on the left places marks, draws shapes or erases them.
 *
 * <h3>Placing a mark</h3>
 *
 * A placed mark goes at the point under the cursor. A shape needs both ends, so it is click-and-drag: press where one end goes, release
 * where the other goes. A drawing records the path in between.
 */
public final class MapScreen extends Screen {

    private static final double MIN_PPB = 1 / 8.0; // one pixel per 8 blocks
    private static final double MAX_PPB = 8.0; // 8 pixels per block

    private static final int HEADER = 26;
    private static final int FOOTER = 22;
    private static final int PAD = 14;
    private static final int SCALE_BAR_WIDTH = 150;

    private static final String BRAND = "MAPS AND QUILLS";

    private static final int TOOL_SIZE = 20;
    private static final int TOOL_GAP = 3;

    private static final MapTool[] TOOLS = { MapTool.PIN, MapTool.TEXT, MapTool.LINE, MapTool.ARROW, MapTool.BOX, MapTool.CIRCLE, MapTool.FREEHAND };

    // The eraser sits after the tools; row 0 is the plain look slot.
    private static final int ERASER_ROW = TOOLS.length + 1;
    /**
     * Nine rows: look at 0, the seven tools at 1 to 7, the eraser at 8.
     */
    private static final int ROWS = TOOLS.length + 2; // look, then the tools, then the eraser

    private static final String[] TOOL_KEYS = { "P", "T", "L", "A", "B", "O", "F" };
    private static final int ERASER_KEY = GLFW.GLFW_KEY_E;
    private static final int VIEW_KEY = GLFW.GLFW_KEY_V;

    // What the toolbar is holding: a tool, the eraser, or neither.
    private MapTool tool; // null = just look
    private boolean erasing;

    // Header chip bounds, recorded while drawing so clicks can find them.
    private int viewChipX0;
    private int viewChipX1;
    private int dimChipX0;
    private int dimChipX1;

    private String viewingDim = ""; // "" = where you are; anything else is what this map is of
    private boolean openingChild; // a dialog is opening over us, so this screen is not really closing

    private double pressX, pressY; // where the mouse went down, for telling a click (open it) from a drag (pan)

    // Open by default: a legend you have to discover before it helps you is not a legend.
    private static boolean legendOpen = true;
    private static int legendScroll;
    private static final int LEGEND_W = 112;
    private static final int LEGEND_ROW = 11;

    // The shape being made, in world blocks, flat as `x0,z0,x1,z1,...`: start and end for a shape, every sampled point for a drawing.
    // Only filled while something is being made.
    private final List<Double> stroke = new ArrayList<>();
    // True while a shape is being dragged out.
    private boolean drawing;

    // The view: which point of the world sits in the middle, and how far in you are.
    private double centreX;
    private double centreZ;
    private double ppb = 1.0;

    private boolean dragging;
    private boolean followPlayer = true;

    private static final int CHIP_W = 26;
    private static final int CHIP_H = 14;
    private static final int SWATCH = 10;

    public MapScreen() {
        super(Component.literal("Maps and Quills"));
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            centreX = mc.player.getX();
            centreZ = mc.player.getZ();
        }
    }

    /** The body of the screen: everything between the header and the footer, inset so the frame never sits on the tiles. */
    private Projection projection() {
        // The 12 is 6 px of inset above the body and 6 below. A 480-pixel-high screen gives a body
        // 480 - 26 - 22 - 12 = 420 tall.
        return new Projection(PAD, HEADER + 6, width - PAD * 2, height - HEADER - FOOTER - 12, centreX, centreZ, ppb);
    }

    @Override
    protected void init() {
        // Forced, so this screen's first frame asks for everything in view.
        requestTerrain(true);
        TerrainRequests.claimsIfStale();
    }

    @Override
    public void tick() {
        super.tick();
        requestTerrain(false); // keep requests current as the view moves
    }

    /** Asks for the overview regions covering the view and, unless zoomed out to the overview, the chunks on screen plus a one-chunk ring. */
    private void requestTerrain(boolean force) {
        Projection p = projection();
        // A shift by 5 turns chunk coordinates into 32-chunk region coordinates, and it rounds
        // negatives down: chunk 40 is region 1, chunk -1 is region -1, chunk -33 is region -2.
        ClientOverview.request(TerrainRequests.dimension(), p.minChunkX() >> 5, p.minChunkZ() >> 5, p.maxChunkX() >> 5, p.maxChunkZ() >> 5);
        if (MapRenderer.overviewMode(p)) return; // zoomed out far enough that individual chunks are not requested
        // The one-chunk ring outside the view means the edges are already loaded when a pan
        // starts.
        TerrainRequests.forBox(p.minChunkX() - 1, p.minChunkZ() - 1, p.maxChunkX() + 1, p.maxChunkZ() + 1, force);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // no-op: the map paints its own backdrop.
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        g.fill(0, 0, width, height, MapRenderer.INK); // the backdrop, behind a map that may not fill the screen

        Minecraft mc = Minecraft.getInstance();
        // The view only tracks the player in their own dimension.
        if (followPlayer && mc.player != null && viewingDim.isEmpty()) {
            centreX = mc.player.getX();
            centreZ = mc.player.getZ();
        }

        Projection p = projection();
        // Viewing another dimension draws the layer set meant for elsewhere.
        MapRenderer.LayerSet layers = MapRenderer.LayerSet.full();
        MapRenderer.render(g, p, viewingDim.isEmpty() ? layers : layers.elsewhere());
        MapRenderer.frame(g, p);

        if (drawing) previewStroke(g, p);

        header(g, p, mouseX, mouseY);
        footer(g, p, mouseX, mouseY);
        compass(g, p);
        toolbar(g, mouseX, mouseY);
        legend(g, p, mouseX, mouseY);

        // Widgets, then the tooltip, always last, so it is drawn over everything else.
        super.render(g, mouseX, mouseY, partial);
        // The tooltip is skipped while drawing or panning, and over the toolbar, legend or picker,
        // so it never covers the control under the cursor.
        if (!drawing && !dragging &&
            toolRowAt(mouseX, mouseY) < 0 &&
            legendRowAt(p, mouseX, mouseY) == -2 &&
            !(stylePicker() && overStyle(mouseX, mouseY)) &&
            overMap(p, mouseX, mouseY)) tooltip(g, p, mouseX, mouseY);
    }

    // The legend's rows are rebuilt every frame from the live config and filter state; hit-testing and drawing read the same list, so the
    // row that is clicked is the row that flips. A row whose `flip` is null is a heading.
    /** @param symbol an {@link IconAtlas} pool slot to draw in the swatch's place, or -1 */
    private record LegendRow(String label, int swatch, int symbol, BooleanSupplier on, Runnable flip) {
        static LegendRow heading(String label) {return new LegendRow(label, 0, -1, () -> false, null);}
        boolean isHeading() {return flip == null;}
    }

    private List<LegendRow> legendRows() {
        List<LegendRow> rows = new ArrayList<>();
        rows.add(LegendRow.heading("On the map"));
        rows.add(configRow("Faction borders", 0xE0B64A, ClientConfig.MAP_FACTIONS));
        rows.add(configRow("Colony borders", 0xCBB894, ClientConfig.MAP_COLONIES));
        rows.add(configRow("Realm names", 0xE6E3DA, ClientConfig.MAP_REALM_NAMES));
        rows.add(configRow("Players", 0x5C8BD6, ClientConfig.MAP_PLAYERS));
        rows.add(configRow("Troops", 0xE04F3D, ClientConfig.MAP_UNITS));
        rows.add(configRow("World border", 0xE04F3D, ClientConfig.WORLD_BORDER));

        rows.add(LegendRow.heading("Places"));
        for (Category c : Category.values()) {
            rows.add(new LegendRow(
                    c == Category.NONE ? "Other places" : c.label + "s",
                    c.colour,
                    IconAtlas.symbolFor(c),
                    () -> MapFilters.isShown(c),
                    () -> MapFilters.toggle(c)));
        }

        rows.add(LegendRow.heading("Settings"));
        rows.add(configRow("Waypoints in world", 0xC9A227, ClientConfig.WAYPOINTS_IN_WORLD));
        rows.add(configRow("Minimap", 0x9AA3B5, ClientConfig.MINIMAP_ENABLED));
        rows.add(configRow("Minimap drawings", 0xE0B64A, ClientConfig.MINIMAP_DRAWINGS));
        // This row is on while rotation is off, so it flips the stored value.
        rows.add(new LegendRow("Minimap north up", 0x9AA3B5, -1, () -> !ClientConfig.MINIMAP_ROTATE.get(),
                () -> { ClientConfig.MINIMAP_ROTATE.set(!ClientConfig.MINIMAP_ROTATE.get()); ClientConfig.SPEC.save();}));
        // The label is rebuilt every frame, so it shows the size just picked. The row always reads
        // as on.
        rows.add(new LegendRow("Minimap size: " + MinimapOverlay.sizeName(), 0x9AA3B5, -1, () -> true, MinimapOverlay::nextSize));
        return rows;
    }

    private static LegendRow configRow(String label, int swatch, ModConfigSpec.BooleanValue v) {
        // Saving after each flip keeps the choice across restarts.
        return new LegendRow(label, swatch, -1, v::get, () -> { v.set(!v.get()); ClientConfig.SPEC.save();});
    }

    /** Top-right of the map, below the compass. */
    private int legendX(Projection p) {return p.x + p.w - LEGEND_W - 6;}
    private int legendY(Projection p) {return p.y + 36;}

    /** How many rows fit above the frame's bottom; the list scrolls instead of running off the screen. */
    private int legendFits(Projection p) {
        int room = p.y + p.h - legendY(p) - 4;
        // Subtract one row for the heading, but always show at least one row. 100 px of room gives
        // 100 / 11 - 1 = 8 rows.
        return Math.max(1, room / LEGEND_ROW - 1);
    }

    private int legendShown(Projection p, int total) {return Math.min(total, legendFits(p));}

    /**
     * @return -2 off the legend, -1 its heading, otherwise the row under the cursor
     */
    private int legendRowAt(Projection p, double mx, double my) {
        int x = legendX(p), y = legendY(p);
        if (mx < x || mx >= x + LEGEND_W || my < y) return -2;
        // The first LEGEND_ROW pixels are the heading, hence the -1. With the cursor 25 px below
        // the top, 25 / 11 = 2 gives row 1.
        int row = (int) ((my - y) / LEGEND_ROW) - 1;
        if (row < 0) return -1;
        int total = legendRows().size();
        int shown = legendOpen ? legendShown(p, total) : 0;
        // The visible row is offset by the scroll, so the result indexes legendRows() directly.
        // That is what mouseClicked passes to get().
        return row < shown ? row + clampScroll(p, total) : -2;
    }

    private int clampScroll(Projection p, int total) {
        // This clamps the shared scroll as a side effect. With 25 rows and 8 shown it lies between
        // 0 and 17. When every row fits, the upper bound is 0.
        legendScroll = Math.max(0, Math.min(legendScroll, total - legendShown(p, total)));
        return legendScroll;
    }

    private void legend(GuiGraphics g, Projection p, int mouseX, int mouseY) {
        int x = legendX(p), y = legendY(p);
        List<LegendRow> rows = legendRows();
        int shown = legendShown(p, rows.size());
        int first = clampScroll(p, rows.size());
        // One row for the heading plus the shown rows while open, then 3 px of margin.
        int h = LEGEND_ROW * (1 + (legendOpen ? shown : 0)) + 3;
        g.fill(x, y, x + LEGEND_W, y + h, 0xD0101620);
        g.fill(x, y, x + LEGEND_W, y + 1, MapRenderer.GOLD);
        g.drawString(font, (legendOpen ? "- " : "+ ") + "Legend", x + 4, y + 2, MapRenderer.GOLD, false);
        if (!legendOpen) return;

        // A ^ and a v where rows are missing above and below: a scroll nobody knows about is a cut-off list nobody can read.
        if (shown < rows.size()) {
            String more = (first > 0 ? "^" : " ") + (first + shown < rows.size() ? "v" : " ");
            g.drawString(font, more, x + LEGEND_W - 4 - font.width(more), y + 2, MapRenderer.TEXT_DIM, false);
        }

        int hover = legendRowAt(p, mouseX, mouseY);
        for (int i = first; i < first + shown; i++) {
            LegendRow r = rows.get(i);
            // The +1 skips the heading slot, so the first shown row sits one LEGEND_ROW below the
            // top.
            int ry = y + LEGEND_ROW * (i - first + 1) + 1;
            if (r.isHeading()) {
                g.fill(x + 4, ry + 4, x + LEGEND_W - 4, ry + 5, MapRenderer.LINE);
                int tw = font.width(r.label());
                g.fill(x + 6, ry, x + 10 + tw, ry + 9, 0xFF101620);
                g.drawString(font, r.label(), x + 8, ry + 1, 0xFF6E7890, false);
                continue;
            }
            boolean on = r.on().getAsBoolean();
            if (hover == i) g.fill(x + 1, ry - 1, x + LEGEND_W - 1, ry + LEGEND_ROW - 1, 0x40FFFFFF);
            if (r.symbol() >= 0) {
                IconAtlas.symbol(g, r.symbol(), x + 4, ry, on ? r.swatch() : 0x55595F);
            } else {
                g.fill(x + 4, ry + 1, x + 11, ry + 8, MapRenderer.UNMAPPED); // a dark box, filled with the swatch when the row is on
                if (on) g.fill(x + 5, ry + 2, x + 10, ry + 7, 0xFF000000 | r.swatch());
            }
            g.drawString(font, r.label(), x + 15, ry, on ? MapRenderer.TEXT : MapRenderer.TEXT_DIM, false);
        }
    }

    /** The dimension we are really standing in. */
    private String ownDim() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level == null ? "" : mc.level.dimension().location().toString();
    }

    private String shownDim() {
        return viewingDim.isEmpty() ? ownDim() : viewingDim;
    }

    /** Steps the view to the next dimension the client knows of, wrapping around. */
    private void cycleDimension() {
        List<String> all = ClientDimensions.all();
        if (all.size() < 2) return; // nothing to cycle to
        // A dimension missing from the list counts as index 0, so the step goes to the second
        // entry.
        int at = Math.max(0, all.indexOf(shownDim()));
        String next = all.get((at + 1) % all.size());
        // Your own dimension is stored as "", so following resumes and the chip shows you are
        // home.
        switchTo(next.equals(ownDim()) ? "" : next); // "" means where you are
    }

    private void switchTo(String dim) {
        String from = shownDim(), to = dim.isEmpty() ? ownDim() : dim;
        // Return early only when both the dimension and its "" or named form are unchanged.
        // Switching between the two forms of your own dimension still reloads.
        if (from.equals(to) && viewingDim.equals(dim)) return;
        // Keep the same spot in view: nether coordinates are one eighth of the others.
        if (from.endsWith(":the_nether")) {centreX *= 8;
                                               centreZ *= 8;}
        if (to.endsWith(":the_nether")) {centreX /= 8;
                                             centreZ /= 8;}
        viewingDim = dim;
        // Following is only possible in the dimension you stand in.
        followPlayer = dim.isEmpty();
        RegionTextures.clear(); // every texture was painted for the last dimension
        ClientTerrain.clear();
        ClientClaims.clear(); // claims are per-dimension: keeping this one's would stripe another one's land
        ClientMarks.clear();
        // The dimension is set before requestTerrain, which reads TerrainRequests.dimension().
        TerrainRequests.setDimension(dim);
        PacketDistributor.sendToServer(new WarpaintNet.MarksRequest(dim));
        requestTerrain(true);
        TerrainRequests.claimsIfStale();
    }

    @Override
    public void removed() {
        super.removed();
        // Replacing this screen with a dialog calls removed(). The flag lets that one call through
        // without resetting the view, and it is cleared here so the next real close behaves
        // normally.
        if (openingChild) {openingChild = false;
                                return;} // a dialog is opening over this screen: keep the view as it is
        if (viewingDim.isEmpty()) {
            return;
        }
        // Closing while viewing elsewhere: go back to the dimension you are in.
        viewingDim = "";
        RegionTextures.clear();
        ClientTerrain.clear();
        ClientClaims.clear();
        ClientMarks.clear();
        TerrainRequests.setDimension("");
        PacketDistributor.sendToServer(new WarpaintNet.MarksRequest(""));
    }

    /** Deletes your own newest live mark; other players' marks are never touched. */
    private void undo() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        Mark newest = null;
        for (Mark m : ClientMarks.all()) {
            // Only your own live marks count. On equal createdAt the first one found is kept.
            if (!m.isLive() || !m.author.equals(mc.player.getUUID())) continue;
            if (newest == null || m.createdAt > newest.createdAt) newest = m;
        }
        if (newest != null) PacketDistributor.sendToServer(new WarpaintNet.DeleteMark(newest.id));
    }

    /** Offers to open the mark's page on the server's site, when the mark has lore and a site is set. */
    private void openLore(Mark m) {
        String site = ClientDimensions.site();
        if (site.isEmpty() || m.lore.isEmpty()) return;
        String url = site + "/poi/" + m.id;
        // Set before setScreen, because setScreen calls removed() on this screen straight away.
        openingChild = true;
        minecraft.setScreen(new ConfirmLinkScreen(yes -> {
            if (yes) Util.getPlatform().openUri(url);
            // Come back to this screen whether the link was opened or refused.
            minecraft.setScreen(this);
        }, url, true));
    }

    private static boolean overMap(Projection p, double mx, double my) {
        // Edges count as on the map, unlike the half-open toolbar and chip tests.
        return mx >= p.x && mx <= p.x + p.w && my >= p.y && my <= p.y + p.h;
    }

    private void tooltip(GuiGraphics g, Projection p, int mouseX, int mouseY) {
        Mark m = MapRenderer.markAt(p, mouseX, mouseY);
        if (m == null) return;

        List<Component> lines = new ArrayList<>();
        String title = m.label.isEmpty() ? kindName(m.tool) : m.label;
        lines.add(Component.literal(title).withStyle(ChatFormatting.GOLD));
        // The kind line is added only under a real label, and never for a place, whose category
        // line follows instead.
        if (!m.label.isEmpty() && m.tool != MapTool.PIN) lines.add(Component.literal(kindName(m.tool)).withStyle(ChatFormatting.GRAY));
        if (m.tool == MapTool.PIN && m.category != Category.NONE)
            lines.add(Component.literal(m.category.label).withStyle(ChatFormatting.YELLOW));
        if (!m.lore.isEmpty()) {
            for (String row : wrap(m.lore, 200)) lines.add(Component.literal(row).withStyle(ChatFormatting.WHITE));
        }
        if (!m.authorName.isEmpty()) lines.add(Component.literal("by " + m.authorName).withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal(m.scope == Scope.FACTION && !m.factionId.isEmpty() ? "Faction map: " + m.factionId : scopeName(m.scope))
                                                                                                     .withStyle(ChatFormatting.DARK_GRAY));
        // This hint appears only in look mode, the one mode where a click opens lore.
        if (!m.lore.isEmpty() && !ClientDimensions.site().isEmpty() && tool == null && !erasing) lines.add(
                                                                                                                   Component.literal("Click to read the whole story")
                                                                                                                           .withStyle(ChatFormatting.AQUA));
        if (erasing) lines.add(Component.literal("Click to remove").withStyle(ChatFormatting.RED));

        g.renderComponentTooltip(font, lines, mouseX, mouseY);
    }

    /** A tooltip does not wrap for you, and one long sentence becomes a window across half the screen. */
    private List<String> wrap(String text, int px) {
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split("\\s+")) {
            String tryLine = line.length() == 0 ? word : line + " " + word;
            // A single word wider than px still gets a line of its own, and no empty line is ever
            // emitted.
            if (font.width(tryLine) > px && line.length() > 0) {
                out.add(line.toString());
                line = new StringBuilder(word);
            } else line = new StringBuilder(tryLine);
        }
        if (line.length() > 0) out.add(line.toString());
        return out;
    }

    private static String kindName(MapTool t) {
        return switch (t) {
            case PIN -> "Place";
            case TEXT -> "Text";
            case LINE -> "Line";
            case ARROW -> "Arrow";
            case BOX -> "Box";
            case CIRCLE -> "Circle";
            case FREEHAND -> "Drawing";
        };
    }

    private static String scopeName(Scope s) {
        return switch (s) {
            case PERSONAL -> "Private, only you";
            case FACTION -> "Faction";
            case PUBLIC_PENDING -> "Waiting for an admin";
            case PUBLIC_APPROVED -> "Public";
            case PUBLIC_REJECTED -> "Not approved, only you";
        };
    }

    private void header(GuiGraphics g, Projection p, int mouseX, int mouseY) {
        g.fill(0, 0, width, HEADER, MapRenderer.PANEL);
        g.fill(0, HEADER - 1, width, HEADER, MapRenderer.LINE);

        // The brand, then a chip naming the current map view; clicking it cycles the views.
        g.fill(PAD, 8, PAD + 3, 18, MapRenderer.GOLD);
        g.drawString(font, BRAND, PAD + 9, 9, MapRenderer.GOLD, false);

        String view = MapView.current().label;
        // Chip bounds are only known after a frame is drawn, so mouseClicked tests the last
        // frame's values. Before the first frame both are 0, and the range [0, 0) matches no
        // click.
        viewChipX0 = PAD + 9 + font.width(BRAND) + 12;
        viewChipX1 = viewChipX0 + font.width(view) + 12;
        boolean overChip = mouseX >= viewChipX0 && mouseX < viewChipX1 && mouseY >= 5 && mouseY < HEADER - 5;
        g.fill(viewChipX0, 5, viewChipX1, HEADER - 5, overChip ? 0xF01D2738 : 0xB0111823);
        g.fill(viewChipX0, 5, viewChipX1, 6, MapRenderer.GOLD);
        g.drawString(font, view, viewChipX0 + 6, 9, MapRenderer.TEXT, false);

        // The dimension chip: clicking it steps to the next dimension; its top edge changes colour while viewing somewhere else.
        String dim = ClientDimensions.pretty(shownDim());
        dimChipX0 = viewChipX1 + 6;
        dimChipX1 = dimChipX0 + font.width(dim) + 12;
        boolean overDim = mouseX >= dimChipX0 && mouseX < dimChipX1 && mouseY >= 5 && mouseY < HEADER - 5;
        g.fill(dimChipX0, 5, dimChipX1, HEADER - 5, overDim ? 0xF01D2738 : 0xB0111823);
        g.fill(dimChipX0, 5, dimChipX1, 6, viewingDim.isEmpty() ? MapRenderer.LINE : 0xFFB07CD6);
        g.drawString(font, dim, dimChipX0 + 6, 9, MapRenderer.TEXT, false);

        // Whether the view follows you.
        String where = !viewingDim.isEmpty()
                                ? "not where you are"
                                : followPlayer ? "following you" : "free look";
        g.drawString(font, where, dimChipX1 + 10, 9, MapRenderer.TEXT_DIM, false);

        // Where the view is centred.
        String coords = String.format("x %.0f   z %.0f", centreX, centreZ);
        int coordsX = width - PAD - font.width(coords);
        g.drawString(font, coords, coordsX, 9, MapRenderer.TEXT, false);

        // The in-game date, centred, and only when it fits between the left-hand text and the coordinates.
        String date = ClientReckoning.full();
        int dateX = width / 2 - font.width(date) / 2;
        int leftEnd = dimChipX1 + 10 + font.width(where);
        // The date needs a 14-pixel gap on each side, or it is not drawn at all.
        if (dateX > leftEnd + 14 && dateX + font.width(date) < coordsX - 14)
            g.drawString(font, date, dateX, 9, MapRenderer.GOLD, false);
    }

    private void footer(GuiGraphics g, Projection p, int mouseX, int mouseY) {
        int y = height - FOOTER;
        g.fill(0, y, width, height, MapRenderer.PANEL);
        g.fill(0, y, width, y + 1, MapRenderer.LINE);

        MapRenderer.scaleBar(g, font, p, PAD, y + 8);

        // The zoom and how much of the world is known, which is the honest answer to "why is it blank there".
        String right = String.format("%.2f px/block   %d chunks mapped", ppb, ClientTerrain.count());
        int rightX = width - PAD - font.width(right);
        g.drawString(font, right, rightX, y + 7, MapRenderer.TEXT_DIM, false);

        if (mouseX >= p.x && mouseX <= p.x + p.w && mouseY >= p.y && mouseY <= p.y + p.h) {
            String at = String.format("%.0f, %.0f", p.worldX(mouseX, mouseY), p.worldZ(mouseX, mouseY));
            int atX = width / 2 - font.width(at) / 2;
            // The cursor's world position, only when it fits without running over the scale bar or into the readout.
            if (atX > PAD + SCALE_BAR_WIDTH + 12 && atX + font.width(at) < rightX - 12) g.drawString(font, at, atX, y + 7, MapRenderer.TEXT, false);
        }
    }

    private void toolbar(GuiGraphics g, int mouseX, int mouseY) {
        // Nine rows: 9 × 20 + 8 × 3 = 204 px, centred vertically. toolRowAt and styleOrigin repeat
        // this layout and must match it.
        int h = ROWS * TOOL_SIZE + (ROWS - 1) * TOOL_GAP;
        int x = PAD + 4;
        int y = height / 2 - h / 2;

        for (int i = 0; i < ROWS; i++) {
            int ty = y + i * (TOOL_SIZE + TOOL_GAP);
            boolean isEraser = i == ERASER_ROW;
            // Row 0 and the eraser row hold no tool. Row i holds TOOLS[i - 1].
            MapTool which = i == 0 || isEraser ? null : TOOLS[i - 1];
            // The look slot lights only when no tool is held and the eraser is off.
            boolean on = isEraser ? erasing : !erasing && which == tool;
            boolean over = mouseX >= x && mouseX < x + TOOL_SIZE && mouseY >= ty && mouseY < ty + TOOL_SIZE;
            slot(g, x, ty, on, over);
            // Sprite 0 is looking, 1-7 the tools, 8 the eraser.
            IconAtlas.tool(g, isEraser ? IconAtlas.ERASER : spriteFor(which), x + 2, ty + 2);
        }

        // What is in hand, said in words: how to use it and which key picks it up.
        String hint = null;
        if (erasing) {hint = "click a mark to remove it   (E)";} else if (tool != null) {
            // indexOf falls back to 0, so a tool missing from TOOLS would show the first key.
            String key = TOOL_KEYS[indexOf(tool)];
            hint = switch (tool) {
                case PIN -> "click a spot to name it";
                case TEXT -> "click where the words go";
                case BOX -> "drag from corner to corner";
                case CIRCLE -> "drag from the centre outward";
                case FREEHAND -> "drag to draw";
                default -> "drag from one point to another";
            } + "   (" + key + ")";
        }
        if (hint != null) g.drawString(font, hint, x + TOOL_SIZE + 8, y + 6, MapRenderer.TEXT_DIM, false);

        if (stylePicker()) styleChips(g, mouseX, mouseY);
    }

    /** Size and colour apply to drawn shapes, not to marks that are placed at a point. */
    private boolean stylePicker() {
        return !erasing && tool != null && !tool.isPlaced();
    }

    /** Right of the toolbar, level with its second slot. */
    private int[] styleOrigin() {
        int h = ROWS * TOOL_SIZE + (ROWS - 1) * TOOL_GAP;
        return new int[] { PAD + 4 + TOOL_SIZE + 8, height / 2 - h / 2 + TOOL_SIZE };
    }

    private void styleChips(GuiGraphics g, int mouseX, int mouseY) {
        int[] o = styleOrigin();
        int x = o[0], y = o[1];
        // One backing for the whole picker: the size row, then the colour row.
        g.fill(x - 3, y - 3, x + 78 + 6 + 2, y + CHIP_H + SWATCH + 9, 0xD0101620);

        for (int i = 0; i < DrawStyle.SIZES.length; i++) {
            // 29 is a 26-px chip plus a 3-px gap. Colour swatches below step 13, which is 10 plus
            // 3.
            int cx = x + i * 29;
            boolean on = DrawStyle.sizeIndex == i;
            boolean over = mouseX >= cx && mouseX < cx + CHIP_W && mouseY >= y && mouseY < y + CHIP_H;
            if (on) g.fill(cx - 1, y - 1, cx + CHIP_W + 1, y + CHIP_H + 1, MapRenderer.GOLD);
            g.fill(cx, y, cx + CHIP_W, y + CHIP_H, on ? 0xFF3A3528 : over ? 0xFF2A303D : 0xFF1C212B);
            // The weight it will actually be, in the colour it will actually have, over a shadow.
            MapRenderer.line(g, cx + 5, y + 7.0, cx + CHIP_W - 6, y + 7.0, DrawStyle.SIZES[i] + 2, 0x70000000);
            MapRenderer.line(g, cx + 5, y + 7.0, cx + CHIP_W - 6, y + 7.0, DrawStyle.SIZES[i], 0xFF000000 | DrawStyle.colour);
        }

        int sy = y + CHIP_H + 4;
        for (int i = 0; i < DrawStyle.COLOURS.length; i++) {
            int sx = x + i * 13;
            boolean on = DrawStyle.COLOURS[i] == DrawStyle.colour;
            if (on) g.fill(sx - 1, sy - 1, sx + SWATCH + 1, sy + SWATCH + 1, MapRenderer.GOLD);
            g.fill(sx, sy, sx + SWATCH, sy + SWATCH, 0xFF000000 | DrawStyle.COLOURS[i]);
        }
    }

    /** Whether the point is on the picker's backing. */
    private boolean overStyle(double mx, double my) {
        int[] o = styleOrigin();
        return mx >= o[0] - 3 && mx < o[0] + 78 + 8 && my >= o[1] - 3 && my < o[1] + CHIP_H + SWATCH + 9;
    }

    private boolean clickStyle(double mx, double my) {
        if (!stylePicker()) return false;
        int[] o = styleOrigin();
        int x = o[0], y = o[1];
        for (int i = 0; i < DrawStyle.SIZES.length; i++) {
            int cx = x + i * 29;
            if (mx >= cx && mx < cx + CHIP_W && my >= y && my < y + CHIP_H) {
                DrawStyle.sizeIndex = i;
                return true;
            }
        }
        int sy = y + CHIP_H + 4;
        for (int i = 0; i < DrawStyle.COLOURS.length; i++) {
            int sx = x + i * 13;
            if (mx >= sx && mx < sx + SWATCH && my >= sy && my < sy + SWATCH) {
                DrawStyle.colour = DrawStyle.COLOURS[i];
                return true;
            }
        }
        // The panel itself is not the map: a miss between chips is not a click to go and make a mark behind it.
        return mx >= x - 3 && mx < x + 78 + 8 && my >= y - 3 && my < y + CHIP_H + SWATCH + 9;
    }

    /** Position of a tool in TOOLS, or 0 if it is not there. */
    private static int indexOf(MapTool which) {
        for (int i = 0; i < TOOLS.length; i++)
            if (TOOLS[i] == which) return i;
        return 0;
    }

    private static int spriteFor(MapTool which) {
        if (which == null) return IconAtlas.HAND;
        return switch (which) {
            case PIN -> IconAtlas.PIN;
            case TEXT -> IconAtlas.SIGN;
            case LINE -> IconAtlas.STICK;
            case ARROW -> IconAtlas.ARROW;
            case BOX -> IconAtlas.FRAME;
            case CIRCLE -> IconAtlas.RING;
            case FREEHAND -> IconAtlas.BRUSH;
        };
    }

    private static void slot(GuiGraphics g, int x, int y, boolean on, boolean over) {
        int s = TOOL_SIZE;
        if (on) g.fill(x - 1, y - 1, x + s + 1, y + s + 1, MapRenderer.GOLD);
        g.fill(x, y, x + s, y + s, on ? 0xFF3A3528 : over ? 0xFF2A303D : 0xFF1C212B);
        // A hairline frame: present but never the loudest thing on the map around it.
        g.fill(x, y, x + s, y + 1, 0xFF0A0C10);
        g.fill(x, y, x + 1, y + s, 0xFF0A0C10);
        g.fill(x, y + s - 1, x + s, y + s, on ? 0xFF6E5A2A : 0xFF3E4656);
        g.fill(x + s - 1, y, x + s, y + s, on ? 0xFF6E5A2A : 0xFF3E4656);
    }

    private int toolRowAt(double mx, double my) {
        int h = ROWS * TOOL_SIZE + (ROWS - 1) * TOOL_GAP;
        int x = PAD + 4;
        int y = height / 2 - h / 2;
        if (mx < x || mx >= x + TOOL_SIZE) return -1;
        for (int i = 0; i < ROWS; i++) {
            int ty = y + i * (TOOL_SIZE + TOOL_GAP);
            if (my >= ty && my < ty + TOOL_SIZE) return i;
        }
        return -1;
    }

    /** While you drag, the shape is drawn on the map with the size and colour you picked. It is not saved until you let go. */
    private void previewStroke(GuiGraphics g, Projection p) {
        if (stroke.size() < 4) return;
        double[] pts = new double[stroke.size()];
        for (int i = 0; i < pts.length; i++) pts[i] = stroke.get(i);
        MapRenderer.drawShape(g, p, tool, pts, DrawStyle.size() + 2, 0x70000000); // a shadow underneath
        MapRenderer.drawShape(g, p, tool, pts, DrawStyle.size(), 0xFF000000 | DrawStyle.colour);
    }

    private void compass(GuiGraphics g, Projection p) {
        int cx = p.x + p.w - 16, cy = p.y + 16;
        g.fill(cx - 9, cy - 9, cx + 10, cy + 10, 0xB0101620);
        g.fill(cx - 9, cy - 9, cx + 10, cy - 8, MapRenderer.LINE);
        g.fill(cx - 9, cy + 9, cx + 10, cy + 10, MapRenderer.LINE);
        g.fill(cx - 9, cy - 9, cx - 8, cy + 10, MapRenderer.LINE);
        g.fill(cx + 9, cy - 9, cx + 10, cy + 10, MapRenderer.LINE);
        g.fill(cx, cy - 6, cx + 1, cy + 6, MapRenderer.TEXT_DIM);
        g.fill(cx - 2, cy - 4, cx + 3, cy - 3, MapRenderer.GOLD);
        g.drawString(font, "N", cx - 2, cy - 14, MapRenderer.GOLD, false);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // The picker lies over the map, so it is tested before the toolbar, chips, legend and map.
        if (button == 0 && clickStyle(mx, my)) return true; // the size and colour picker owns its own pixels

        int row = toolRowAt(mx, my);
        if (row >= 0) {
            erasing = row == ERASER_ROW;
            tool = row == 0 || erasing ? null : TOOLS[row - 1];
            stroke.clear();
            drawing = false;
            return true;
        }

        if (button == 0 && my < HEADER && mx >= viewChipX0 && mx < viewChipX1) {
            MapView.cycle();
            return true;
        }
        if (button == 0 && my < HEADER && mx >= dimChipX0 && mx < dimChipX1) {
            cycleDimension();
            return true;
        }

        Projection p = projection();

        // The legend sits on the map: a click on it must not also start a pan or a mark. Its heading opens and closes it.
        int legendRow = legendRowAt(p, mx, my);
        if (legendRow != -2 && button == 0) {
            // legendRowAt already added the scroll. Heading rows have no flip and are ignored.
            if (legendRow == -1) legendOpen = !legendOpen; else if (!legendRows().get(legendRow).isHeading()) legendRows().get(legendRow).flip().run();
            return true; // over the legend: stop here
        }

        boolean onMap = overMap(p, mx, my);

        // A click with the eraser on the map is consumed even when it misses, so it never starts a
        // pan.
        if (erasing && button == 0 && onMap) {
            Mark hit = MapRenderer.markAt(p, mx, my);
            if (hit != null) PacketDistributor.sendToServer(new WarpaintNet.DeleteMark(hit.id));
            return true;
        }

        // The right button never uses the tool; it falls through to panning.
        if (button != 1 && tool != null && onMap) {
            if (tool.isPlaced()) {
                // A placed mark goes straight to the dialog that names it.
                openingChild = true; // the dialog returns to this screen
                // A placed mark is a single point, {x, z}.
                minecraft.setScreen(new MarkCreateScreen(this, tool, new double[] { p.worldX(mx, my), p.worldZ(mx, my) }, viewingDim));
            } else {stroke.clear();
                        stroke.add(p.worldX(mx, my)); stroke.add(p.worldZ(mx, my));
                        drawing = true;}
            return true;
        }

        // Any press not handled above starts a pan, including presses off the map.
        dragging = true;
        pressX = mx;
        pressY = my;
        return true;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (dragging) {
            dragging = false;
            if (button == 0 && tool == null && !erasing) {
                // Didn't move far enough to have been a drag: it was a click, and what we clicked is something to look at.
                if (Math.hypot(mx - pressX, my - pressY) < 3) {
                    Mark hit = MapRenderer.markAt(projection(), mx, my);
                    if (hit != null) openLore(hit);
                }
            }
            // With force true, terrain skipped during the pan is requested now.
            requestTerrain(true); // let go: now take whatever we skipped on the way over
            return true;
        }
        if (drawing) {
            drawing = false;
            Projection p = projection();
            // This must run before stroke.clear(), because it reads the stroke.
            double[] pts = finishStroke(p, mx, my);
            stroke.clear();
            if (pts != null) {
                openingChild = true;
                minecraft.setScreen(new MarkCreateScreen(this, tool, pts, viewingDim));
            }
            return true;
        }
        return super.mouseReleased(mx, my, button);
    }

    /** The world points of the shape just released, or null if it was too small to have been meant as one: a mis-click must not open a dialog. */
    private double[] finishStroke(Projection p, double mx, double my) {
        double endX = p.worldX(mx, my), endZ = p.worldZ(mx, my);
        if (tool == MapTool.FREEHAND) {
            // Only the pressed point and dragged samples count, because the release point is not
            // added to a drawing. Fewer than two points (four doubles) opens no dialog.
            if (stroke.size() < 4) return null;
            double[] out = new double[stroke.size()];
            for (int i = 0; i < out.length; i++) out[i] = stroke.get(i);
            return out;
        }
        double startX = stroke.get(0), startZ = stroke.get(1);
        // The minimum is one world block, not a pixel distance. At 8 px/block that is an 8-pixel
        // drag. At 1/8 px/block any one-pixel move already spans 8 blocks.
        if (Math.hypot(endX - startX, endZ - startZ) < 1) return null;
        return new double[] { startX, startZ, endX, endZ };
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (drawing) {
            Projection p = projection();
            if (tool == MapTool.FREEHAND) {
                double x = p.worldX(mx, my), z = p.worldZ(mx, my);
                int n = stroke.size();
                // A new point only once the cursor has moved more than 1.5 blocks from the last one, and never past the cap, so a hand
                // that never lifts cannot grow the stroke without bound.
                if ((n < 2 || Math.hypot(x - stroke.get(n - 2), z - stroke.get(n - 1)) > 1.5) && stroke.size() < 4096) {
                    stroke.add(x);
                    stroke.add(z);
                }
            } else {
                // A shape while you drag one out: the end follows the cursor, the start stays where you put it.
                while (stroke.size() > 2) stroke.remove(stroke.size() - 1);
                stroke.add(p.worldX(mx, my));
                stroke.add(p.worldZ(mx, my));
            }
            return true;
        }
        if (dragging) {
            // Following stops only past the same 3-pixel threshold that tells a click from a drag,
            // so a jittery click keeps following.
            if (Math.hypot(mx - pressX, my - pressY) >= 3) followPlayer = false;
            // Pixels divided by px/block give blocks. At 0.5 px/block a 10-pixel drag moves 20
            // blocks. The minus makes the map follow the cursor, and screen down is +z.
            centreX -= dx / ppb;
            centreZ -= dy / ppb;
            requestTerrain(false); // keep the ring along the pan edge rolling; each burst is tiny
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dxs, double dys) {
        // The legend owns the wheel while the cursor is on it (scrolling is the only way to reach its lower rows); elsewhere the wheel
        // zooms the map.
        if (legendOpen && legendRowAt(projection(), mx, my) != -2) {legendScroll += dys > 0 ? -1 : 1; return true;}
        zoom(dys > 0);
        return true;
    }

    private void zoom(boolean in) {
        double before = ppb;
        // Each step is 1.3×, clamped to 1/8..8 px/block. From 1.0, eight steps in give 1.3^8 ≈
        // 8.16, which the clamp holds at 8.
        ppb = Math.max(MIN_PPB, Math.min(MAX_PPB, ppb * (in ? 1.3 : 1 / 1.3)));
        // At either limit the zoom does not change, so nothing is re-requested.
        if (ppb != before) requestTerrain(true);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // R: back to where you are, following you again.
        if (key == GLFW.GLFW_KEY_R) {
            // switchTo may return early when already home, so following and the request are forced
            // here as well.
            switchTo("");
            followPlayer = true;
            requestTerrain(true);
            return true;
        }
        if ((key == GLFW.GLFW_KEY_Z) && (mods & GLFW.GLFW_MOD_CONTROL) != 0) {
            undo();
            return true;
        }
        // D does what the dimension chip does.
        if (key == GLFW.GLFW_KEY_D) {
            cycleDimension();
            return true;
        }

        if (key == GLFW.GLFW_KEY_EQUAL || key == GLFW.GLFW_KEY_KP_ADD) {
            zoom(true);
            return true;
        }
        if (key == GLFW.GLFW_KEY_MINUS || key == GLFW.GLFW_KEY_KP_SUBTRACT) {
            zoom(false);
            return true;
        }

        // The first Esc puts the tool down; with nothing in hand it closes the screen as usual.
        if (key == GLFW.GLFW_KEY_ESCAPE && (tool != null || erasing)) {
            tool = null;
            erasing = false;
            stroke.clear();
            drawing = false;
            return true;
        }
        if (key == VIEW_KEY) {
            MapView.cycle();
            return true;
        }
        if (key == ERASER_KEY) {
            erasing = !erasing;
            tool = null;
            stroke.clear();
            drawing = false;
            return true;
        }
        // This compares a GLFW key code with an ASCII letter, which works because GLFW letter
        // codes equal their uppercase ASCII (GLFW_KEY_A is 65). TOOL_KEYS must stay parallel to
        // TOOLS. R, D, V and E are tested above, so a tool keyed to one of them could never be
        // picked by key.
        for (int i = 0; i < TOOLS.length; i++)
            if (key == TOOL_KEYS[i].charAt(0)) {
                // Pressing a held tool's key again puts it down.
                tool = tool == TOOLS[i] ? null : TOOLS[i];
                erasing = false;
                stroke.clear();
                drawing = false;
                return true;
            }

        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean isPauseScreen() {
        // The world keeps running while the map is open.
        return false;
    }
}
