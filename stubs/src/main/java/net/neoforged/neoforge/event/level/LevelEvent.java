// Stand-in for the host (NeoForge 21.1): a level being saved or unloaded.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public abstract class LevelEvent extends Event {
    private final Level level;

    protected LevelEvent(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    public static class Save extends LevelEvent {
        public Save(Level level) { super(level); }
    }

    public static class Unload extends LevelEvent {
        public Unload(Level level) { super(level); }
    }
}
