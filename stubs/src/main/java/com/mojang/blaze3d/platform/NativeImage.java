// Stand-in for the host (Minecraft 1.21): an image in memory, pixels kept as ABGR ints.
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {
    private final int width, height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        // The clear flag is ignored and pixels always start zeroed here, while Minecraft leaves
        // them uninitialised when clear is false.
        this.pixels = new int[width * height];
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    private int at(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        return y * width + x;
    }

    public int getPixelRGBA(int x, int y) { return pixels[at(x, y)]; }

    public void setPixelRGBA(int x, int y, int abgr) { pixels[at(x, y)] = abgr; }

    public void fillRect(int x, int y, int w, int h, int abgr) {
        for (int j = y; j < y + h; j++) for (int i = x; i < x + w; i++) setPixelRGBA(i, j, abgr);
    }

    @Override
    public void close() { pixels = null; }
}
