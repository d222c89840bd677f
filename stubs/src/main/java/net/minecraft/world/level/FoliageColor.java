// Stand-in for the host (Minecraft 1.21): the fixed colours of the leaves that ignore their biome.
package net.minecraft.world.level;

public final class FoliageColor {
    private FoliageColor() {}

    public static int getEvergreenColor() { return 0x619961; }

    public static int getBirchColor() { return 0x80A755; }

    public static int getMangroveColor() { return 0x8DB127; }

    public static int getDefaultColor() { return 0x48B518; }
}
