// Stand-in for the host (Minecraft 1.21): the registry lookup handed to saved data; nothing reads it here.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
        Provider EMPTY = new Provider() {};
    }
}
