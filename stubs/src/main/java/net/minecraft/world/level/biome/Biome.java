// Stand-in for the host (Minecraft 1.21): a biome, with the colours it gives grass, leaves and water.
package net.minecraft.world.level.biome;

public class Biome {
    private final int grassColor, foliageColor, waterColor;

    public Biome(int grassColor, int foliageColor, int waterColor) {
        this.grassColor = grassColor;
        this.foliageColor = foliageColor;
        this.waterColor = waterColor;
    }

    public int getGrassColor(double x, double z) { return grassColor; }

    public int getFoliageColor() { return foliageColor; }

    public int getWaterColor() { return waterColor; }
}
