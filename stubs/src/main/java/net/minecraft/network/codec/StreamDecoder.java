// Stand-in for the host (Minecraft 1.21): reads a value back from a buffer.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<B, V> {
    V decode(B buf);
}
