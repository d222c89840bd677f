package com.valrivex.warpaint.client;

/**
 * Decides where a world point lands on screen: a panel rectangle, a centre
 * in world blocks, a pixels-per-block scale and a view rotation about the
 * panel centre.
 */
public final class Projection {

    /** Panel rectangle in GUI pixels. */
    public final int x, y, w, h;
    /** The world point at the panel's centre. */
    public final double centreX, centreZ;
    /** Pixels per world block. */
    public final double ppb;
    /** View rotation, radians; 0 for north-up. */
    public final double rot;
    /**
     * Cached once, since every rotated projection uses both.
     */
    private final double cos, sin;

    public Projection(int x, int y, int w, int h, double centreX, double centreZ, double ppb) {
        this(x, y, w, h, centreX, centreZ, ppb, 0.0);
    }

    public Projection(int x, int y, int w, int h, double centreX, double centreZ, double ppb, double rot) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.centreX = centreX;
        this.centreZ = centreZ;
        this.ppb = ppb;
        this.rot = rot;
        this.cos = Math.cos(rot);
        this.sin = Math.sin(rot);
    }

    public double midX() {
        return x + w / 2.0;
    }

    public double midY() {
        return y + h / 2.0;
    }

    /** Unrotated projection (north-up). */
    public double rawScreenX(double worldX) {
        return midX() + (worldX - centreX) * ppb;
    }

    public double rawScreenY(double worldZ) {
        // Unrotated, +Z runs down the panel. Centre 100, ppb 2, mid 50: world 110 maps to 70.
        return midY() + (worldZ - centreZ) * ppb;
    }

    // Rotated about the panel centre, taking the other axis' offset as zero.
    public double screenX(double worldX) {
        double dx = (worldX - centreX) * ppb;
        double dz = 0.0;
        return midX() + dx * cos - dz * sin;
    }

    public double screenY(double worldZ) {
        double dz = (worldZ - centreZ) * ppb;
        double dx = 0.0;
        return midY() + dx * sin + dz * cos;
    }

    /** Rotated projection of a world point: {screenX, screenY}. */
    public double[] screen(double worldX, double worldZ) {
        // Standard rotation of the scaled offset about the panel centre.
        double dx = (worldX - centreX) * ppb;
        double dz = (worldZ - centreZ) * ppb;
        return new double[]{
                midX() + dx * cos - dz * sin,
                midY() + dx * sin + dz * cos
        };
    }

    /** Inverse rotation: screen to world. */
    public double worldX(double sx, double sy) {
        double dx = sx - midX();
        double dy = sy - midY();
        // Applies the transposed rotation, undoing screen() and then the scale.
        return centreX + (dx * cos + dy * sin) / ppb;
    }

    public double worldZ(double sx, double sy) {
        double dx = sx - midX();
        double dy = sy - midY();
        return centreZ + (-dx * sin + dy * cos) / ppb;
    }

    /** Inclusive chunk bounds the panel could touch at any rotation: the
     * reach uses the panel's diagonal. */
    public int minChunkX() {
        // floor, not a cast, so negative coordinates round down. Centre 0, reach 83.9 gives chunks
        // -6 to 5.
        return (int) Math.floor((centreX - reach()) / 16.0);
    }

    public int maxChunkX() {
        return (int) Math.floor((centreX + reach()) / 16.0);
    }

    public int minChunkZ() {
        return (int) Math.floor((centreZ - reach()) / 16.0);
    }

    public int maxChunkZ() {
        return (int) Math.floor((centreZ + reach()) / 16.0);
    }

    /** Farthest a panel corner reaches from the centre, in blocks, padded a
     * chunk. */
    private double reach() {
        // Half the diagonal covers every corner at any angle. A 96x96 panel at ppb 1 reaches about
        // 67.9 + 16 = 83.9 blocks.
        double half = Math.hypot(w, h) / 2.0;
        return half / ppb + 16;
    }
}
