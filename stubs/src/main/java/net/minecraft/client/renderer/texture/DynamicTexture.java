// Stand-in for the host (Minecraft 1.21): a texture drawn from an image the mod fills; there is no
// GPU, so upload counts how often it was sent.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;
    private int uploads;

    public DynamicTexture(NativeImage image) {
        this.pixels = image;
    }

    public DynamicTexture(int width, int height, boolean clear) {
        this(new NativeImage(width, height, clear));
    }

    public NativeImage getPixels() { return pixels; }

    public void setPixels(NativeImage image) {
        if (pixels != null && pixels != image) pixels.close();
        pixels = image;
    }

    public void upload() { uploads++; }

    public int uploads() { return uploads; }

    @Override
    public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
    }
}
