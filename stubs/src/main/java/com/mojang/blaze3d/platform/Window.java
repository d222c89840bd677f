// Stand-in for the host (Minecraft 1.21): the game window, 854 by 480 at GUI scale 1, so window
// pixels and GUI pixels are the same.
package com.mojang.blaze3d.platform;

public class Window {
    private final int width = 854, height = 480;

    public int getScreenWidth() { return width; }

    public int getScreenHeight() { return height; }

    public int getGuiScaledWidth() { return width; }

    public int getGuiScaledHeight() { return height; }
}
