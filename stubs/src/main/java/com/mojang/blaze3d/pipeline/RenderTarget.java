// Stand-in for the host (Minecraft 1.21): the main render target. It has no stencil buffer and
// cannot be given one, as on a driver without stencil support.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public boolean isStencilEnabled() { return false; }

    public void enableStencil() {}
}
