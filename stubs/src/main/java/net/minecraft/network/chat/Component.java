// Stand-in for the host (Minecraft 1.21): chat text.
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    /** The plain text, with every sibling appended. */
    String getString();

    Style getStyle();
}
