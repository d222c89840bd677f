// Stand-in for the host (NeoForge 21.1): where a key mapping works; IN_GAME ones only while no
// screen is open.
package net.neoforged.neoforge.client.settings;

import net.minecraft.client.Minecraft;

public enum KeyConflictContext {
    UNIVERSAL, GUI, IN_GAME;

    public boolean isActive() {
        boolean open = Minecraft.getInstance().screen != null;
        return this == UNIVERSAL || (this == GUI) == open;
    }
}
