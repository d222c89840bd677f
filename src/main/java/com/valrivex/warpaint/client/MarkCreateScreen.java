/*
 * A modal-looking panel drawn over a parent screen that turns a just-made mark (its tool, points
 * and dimension) into a CreateMark packet for the server. init lays out the name box, a kind or
 * line-width button, three scope buttons and Save/Cancel, while render draws the parent, a dim
 * layer, the panel, and then the widgets. Swatch clicks are caught in mouseClicked before any
 * widget sees them. For drawing tools, colour and line width are written back to DrawStyle so the
 * next mark starts from them. save validates, sends, may switch MapView to ALL, and then hands
 * control back to the parent.
 */
package com.valrivex.warpaint.client;

import com.valrivex.warpaint.mark.Category;
import com.valrivex.warpaint.mark.MapTool;
import com.valrivex.warpaint.mark.Scope;
import com.valrivex.warpaint.net.WarpaintNet;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The small window that follows every mark you make.
 *
 * The name and the visibility are chosen once, up front. A mark starts private, or
 * faction-wide when the faction map is being viewed.
 */
public final class MarkCreateScreen extends Screen {
    /**
     * Panel size in GUI pixels; every widget and fill is placed as an offset from left() and
     * top(), which centre a W by H box.
     */
    private static final int W = 260, H = 172;

    /**
     * These alias the DrawStyle arrays, so swatch index i here is the same colour the drawing
     * tools use.
     */
    private static final int[] COLOURS = DrawStyle.COLOURS;
    private static final int[] SIZES = DrawStyle.SIZES;
    private static final String[] SIZE_NAMES = DrawStyle.SIZE_NAMES;

    private final Screen parent;
    private final MapTool tool;
    private final double[] points;
    /** The dimension the mark is on, captured where it was made rather than read at save. */
    private final String dimension;

    private EditBox name;
    private Scope scope = MapView.current() == MapView.FACTION ? Scope.FACTION : Scope.PERSONAL;
    private int colour;
    private int sizeIndex = DrawStyle.sizeIndex;
    private Category category = Category.NONE;
    /** True once a colour is settled; until then a pin's kind sets the colour. */
    private boolean colourChosen;
    private String problem = "";
    private Button kindButton;

    public MarkCreateScreen(Screen parent, MapTool tool, double[] points, String dimension) {
        super(Component.literal("New mark"));
        this.parent = parent;
        this.tool = tool;
        this.points = points;
        // An empty dimension suppresses the "in ..." caption in render.
        this.dimension = dimension == null ? "" : dimension;
        // Placed marks start on the first colour; the drawing tools reuse the last choice so
        // changing tool does not drop the palette you had settled on.
        this.colour = tool.isPlaced() ? COLOURS[0] : DrawStyle.colour;
        this.colourChosen = !tool.isPlaced(); // a drawing tool's colour is already a choice
    }

    /**
     * Recomputed on each call from the screen size, so the panel stays centred after a resize and
     * init rebuilds widgets at the new spot.
     */
    private int left() { return this.width / 2 - W / 2; }
    private int top() { return this.height / 2 - H / 2; }

    @Override
    protected void init() {
        int x = left(), y = top();

        this.name = new EditBox(this.font, x + 14, y + 40, W - 28, 18, Component.literal("Name"));
        this.name.setMaxLength(64);
        this.name.setHint(Component.literal(tool == MapTool.PIN ? "Name this place"
                : tool == MapTool.TEXT ? "What it says" : "Label (optional)"));
        addRenderableWidget(this.name);
        setInitialFocus(this.name);

        // Pins get a kind button, text gets no second-row button, and every other tool gets the
        // line-width button; the colour swatches share this row on the right.
        if (tool == MapTool.PIN) {
            // Cycling rather than a dropdown keeps the window one size.
            this.kindButton = addRenderableWidget(Button.builder(kindLabel(), b -> {
                // Wraps past the last kind back to the first, NONE included. The kind's colour is
                // copied only while no swatch has been clicked.
                this.category = Category.values()[(category.ordinal() + 1) % Category.values().length];
                if (!colourChosen) this.colour = category.colour;
                b.setMessage(kindLabel());
            }).bounds(x + 14, y + 64, 120, 20).build());
        } else if (tool != MapTool.TEXT) {
            // A labelled line-width selector.
            addRenderableWidget(Button.builder(sizeLabel(), b -> {
                // With three sizes the index runs 1, 2, 0, 1. It is stored in DrawStyle right
                // away, even if the mark is cancelled.
                this.sizeIndex = (this.sizeIndex + 1) % SIZES.length;
                DrawStyle.sizeIndex = this.sizeIndex;
                b.setMessage(sizeLabel());
            }).bounds(x + 14, y + 64, 120, 20).build());
        }

        int by = y + 100;
        // (260 - 28 - 8) / 3 = 74, so three 74-wide buttons with two 4-pixel gaps fill 230 of the
        // 232 inner pixels. render repeats this sum for the underline.
        int bw = (W - 28 - 8) / 3;
        addRenderableWidget(scopeButton(x + 14, by, bw, Scope.PERSONAL, "Private", "Only you"));
        addRenderableWidget(scopeButton(x + 14 + bw + 4, by, bw, Scope.FACTION, "Faction", "Your faction"));
        addRenderableWidget(scopeButton(x + 14 + (bw + 4) * 2, by, bw, Scope.PUBLIC_PENDING, "Submit", "For admin approval"));

        addRenderableWidget(Button.builder(Component.literal("Save"), b -> save())
                .bounds(x + W - 14 - 76, y + H - 30, 76, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onClose())
                .bounds(x + 14, y + H - 30, 76, 20).build());
    }

    private Component kindLabel() {
        return Component.literal("Kind: " + category.label);
    }

    private Component sizeLabel() {
        return Component.literal("Line: " + SIZE_NAMES[sizeIndex]);
    }

    private Button scopeButton(int x, int y, int w, Scope which, String label, String hint) {
        return Button.builder(Component.literal(label), b -> {
            // Choosing a scope also clears any error text from a failed save.
            this.scope = which;
            this.problem = "";
        }).bounds(x, y, w, 20)
                .tooltip(Tooltip.create(Component.literal(hint)))
                .build();
    }

    private void save() {
        String label = this.name.getValue().trim();
        // Pins and text need a non-blank name after trimming; other tools may send an empty label.
        // The message stays until a scope is chosen or the screen closes.
        if (tool == MapTool.PIN && label.isEmpty()) {
            this.problem = "A place needs a name.";
            return;
        }
        if (tool == MapTool.TEXT && label.isEmpty()) {
            this.problem = "Type the words to write.";
            return;
        }

        // Placed marks have no line width; they send the medium default.
        int size = tool.isPlaced() ? 3 : SIZES[sizeIndex];
        // Only ids cross the wire, and the points array is passed as received.
        PacketDistributor.sendToServer(new WarpaintNet.CreateMark(
                tool.id, scope.id, label, colour, size, points, category.id, dimension));

        // Rather than silently create something the panel hides from you, switch to
        // the view that includes it.
        if (!MapView.current().shows(scope)) {
            // For example, saving a Private mark while the Faction view is active fails
            // FACTION.shows(PERSONAL), so the view jumps to ALL. The true flag shows the note
            // above the hotbar rather than in chat.
            MapView.set(MapView.ALL);
            if (minecraft.player != null) {
                minecraft.player.displayClientMessage(
                        Component.literal("The map now shows everything, so you can see what you just drew."), true);
            }
        }

        onClose();
    }

    /**
     * Left empty so the default background does not paint over the parent drawn in render.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {}

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Render the parent screen beneath the dim so this still reads as a panel over the map.
        if (parent != null) parent.render(g, -1, -1, partial);
        // The parent gets mouse (-1, -1) so none of its hover effects show through the dim layer.
        g.fill(0, 0, this.width, this.height, 0x99060A10);

        int x = left(), y = top();
        g.fill(x, y, x + W, y + H, 0xF2121823);
        g.fill(x, y, x + W, y + 1, MapRenderer.GOLD);
        g.fill(x, y + H - 1, x + W, y + H, MapRenderer.LINE);
        g.fill(x, y, x + 1, y + H, MapRenderer.LINE);
        g.fill(x + W - 1, y, x + W, y + H, MapRenderer.LINE);

        g.drawString(this.font, switch (tool) {
            case PIN -> "New place";
            case TEXT -> "New text";
            case FREEHAND -> "New drawing";
            default -> "New " + tool.name().toLowerCase();
        }, x + 14, y + 12, MapRenderer.GOLD, false);

        // The dimension, stated where the mark will land.
        if (!dimension.isEmpty()) {
            String where = "in " + ClientDimensions.pretty(dimension);
            g.drawString(this.font, where, x + W - 14 - this.font.width(where), y + 12, MapRenderer.TEXT_DIM, false);
        }

        g.drawString(this.font, "Visible to", x + 14, y + 90, MapRenderer.TEXT_DIM, false);
        String chosen = switch (scope) {
            case PERSONAL -> "Only you. Not even admins see it.";
            case FACTION -> "Everyone in your faction.";
            default -> "Sent to an admin to approve.";
        };
        g.drawString(this.font, chosen, x + 14, y + 124, MapRenderer.TEXT_DIM, false);

        // Colour swatches, right-aligned on the row of the kind or size button.
        int sw = 12, gap = 2;
        // With six swatches, 6 * 14 = 84, so the row starts at x + 162. mouseClicked recomputes
        // the same start using the literal 14 (sw + gap), so both must change together.
        int sx = x + W - 14 - (COLOURS.length * (sw + gap));
        swatches(g, sx, y + 68, mouseX, mouseY);

        if (!problem.isEmpty()) {
            g.drawString(this.font, problem, x + 14, y + H - 44, 0xFFE04F3D, false);
        }

        // Widgets are drawn after the panel fills so they sit on top, and before the underline so
        // it stays visible.
        super.render(g, mouseX, mouseY, partial);

        // Underline the chosen scope's button.
        int bw = (W - 28 - 8) / 3;
        // Any scope other than PERSONAL or FACTION, such as PUBLIC_PENDING, maps to the third
        // column.
        int off = scope == Scope.PERSONAL ? 0 : scope == Scope.FACTION ? 1 : 2;
        int ux = x + 14 + (bw + 4) * off;
        // These are the bottom two pixels of the 20-pixel scope button row that starts at y + 100.
        g.fill(ux + 2, y + 100 + 18, ux + bw - 2, y + 100 + 20, MapRenderer.GOLD);
    }

    private void swatches(GuiGraphics g, int x, int y, int mouseX, int mouseY) {
        for (int i = 0; i < COLOURS.length; i++) {
            int sx = x + i * 14;
            boolean on = COLOURS[i] == colour;
            boolean over = mouseX >= sx && mouseX < sx + 12 && mouseY >= y && mouseY < y + 12;
            // A 14 by 14 fill behind the 12 by 12 swatch leaves a 1-pixel ring: gold for the
            // chosen colour, and the line colour for a hovered one.
            if (on || over) g.fill(sx - 1, y - 1, sx + 13, y + 13, on ? MapRenderer.GOLD : MapRenderer.LINE);
            g.fill(sx, y, sx + 12, y + 12, 0xFF000000 | COLOURS[i]);
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        int sx0 = this.left() + W - 14 - (COLOURS.length * 14);
        int y = this.top() + 68;
        for (int i = 0; i < COLOURS.length; i++) {
            int sx = sx0 + i * 14;
            // Swatches are not widgets, so a hit here is consumed before super can pass the click
            // to a button.
            if (mx >= sx && mx < sx + 12 && my >= y && my < y + 12) {
                colour = COLOURS[i];
                colourChosen = true;
                if (!tool.isPlaced()) DrawStyle.colour = colour;
                return true;
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // GLFW codes for Enter and keypad Enter. They are checked before super, so Enter saves
        // even while the name box has focus.
        if (key == 257 || key == 335) { // enter
            save();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public void onClose() {
        // Save also ends here, so the parent screen comes back in both cases.
        minecraft.setScreen(this.parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps a single-player world running while the panel is open.
        return false;
    }
}
