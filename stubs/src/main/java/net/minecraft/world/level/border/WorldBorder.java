// Stand-in for the host (Minecraft 1.21): a level's world border, the vanilla default square
// around 0, 0.
package net.minecraft.world.level.border;

public class WorldBorder {
    private final double centreX = 0, centreZ = 0, size = 59_999_968;

    public double getMinX() { return centreX - size / 2; }

    public double getMaxX() { return centreX + size / 2; }

    public double getMinZ() { return centreZ - size / 2; }

    public double getMaxZ() { return centreZ + size / 2; }
}
