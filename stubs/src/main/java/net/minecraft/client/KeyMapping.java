// Stand-in for the host (Minecraft 1.21 with NeoForge's conflict contexts): a named, rebindable
// key. A press counts a click for consumeClick and holds it down until released.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.neoforged.neoforge.client.settings.KeyConflictContext;

public class KeyMapping {
    private final String name, category;
    private final KeyConflictContext context;
    private final InputConstants.Type type;
    private final int key;
    private boolean down;
    private int clicks;

    public KeyMapping(String name, KeyConflictContext context, InputConstants.Type type, int key, String category) {
        this.name = name;
        this.context = context;
        this.type = type;
        this.key = key;
        this.category = category;
    }

    public String getName() { return name; }

    public String getCategory() { return category; }

    /** Whether this mapping is bound to that key (or mouse button) of that kind. */
    public boolean matches(InputConstants.Type type, int key) {
        return this.type == type && this.key == key;
    }

    /** Held, and where it works (an in-game key does nothing while a screen is open). */
    public boolean isDown() { return down && context.isActive(); }

    public boolean consumeClick() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    public void setDown(boolean down) {
        if (down && !this.down && context.isActive()) clicks++;
        this.down = down;
    }
}
