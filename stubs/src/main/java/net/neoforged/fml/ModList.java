// Stand-in for the host (NeoForge 21.1): the mods the loader has loaded, by id.
package net.neoforged.fml;

import java.util.Collection;
import java.util.Set;

public final class ModList {
    private static ModList current;

    private final Set<String> ids;

    private ModList(Collection<String> ids) {
        this.ids = Set.copyOf(ids);
    }

    /** The loader's list, null before the loader has built it. */
    public static ModList get() {
        return current;
    }

    /** What the host's loader calls once it knows which mods are present. */
    public static ModList of(Collection<String> ids) {
        current = new ModList(ids);
        return current;
    }

    public boolean isLoaded(String modId) {
        return ids.contains(modId);
    }
}
