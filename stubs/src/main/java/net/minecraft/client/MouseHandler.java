// Stand-in for the host (Minecraft 1.21): where the mouse is, in window pixels; the console moves it.
package net.minecraft.client;

public class MouseHandler {
    private double x, y;

    public MouseHandler(double x, double y) { moveTo(x, y); }

    public double xpos() { return x; }

    public double ypos() { return y; }

    public void moveTo(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
