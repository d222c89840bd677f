// Stand-in for the host (Minecraft 1.21): the render state calls. There is no GPU here, so they
// change nothing; the only caller runs once a stencil buffer exists, and the stand-in has none.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private RenderSystem() {}

    public static void stencilMask(int mask) {}

    public static void clearStencil(int value) {}

    public static void clear(int mask, boolean checkError) {}

    public static void stencilFunc(int func, int ref, int mask) {}

    public static void stencilOp(int fail, int depthFail, int pass) {}

    public static void colorMask(boolean r, boolean g, boolean b, boolean a) {}
}
