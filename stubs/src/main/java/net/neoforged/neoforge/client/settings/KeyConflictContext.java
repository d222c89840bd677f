// Stand-in for the host (NeoForge 21.1): where a key mapping works; an in-game one only while no
// screen is open.
package net.neoforged.neoforge.client.settings;

import net.minecraft.client.Minecraft;

public enum KeyConflictContext {
    IN_GAME;

    public boolean isActive() {
        return Minecraft.getInstance().screen == null;
    }
}
