// Stand-in for the host (NeoForge 21.1): a chunk loaded into or unloaded from a level.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.neoforged.bus.api.Event;

public abstract class ChunkEvent extends Event {
    private final Level level;
    private final ChunkAccess chunk;

    protected ChunkEvent(Level level, ChunkAccess chunk) {
        this.level = level;
        this.chunk = chunk;
    }

    public Level getLevel() { return level; }

    public ChunkAccess getChunk() { return chunk; }

    /**
     * NeoForge's Load also tells whether the chunk was newly generated; this stub does not.
     */
    public static class Load extends ChunkEvent {
        public Load(Level level, ChunkAccess chunk) { super(level, chunk); }
    }

    public static class Unload extends ChunkEvent {
        public Unload(Level level, ChunkAccess chunk) { super(level, chunk); }
    }
}
