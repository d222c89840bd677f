// Stand-in for the host (Minecraft 1.21): the game font, measured as a fixed-width one (six pixels
// a character).
package net.minecraft.client.gui;

public class Font {
    public int width(String text) {
        return text.length() * 6;
    }
}
