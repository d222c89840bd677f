// Stand-in for the host (Minecraft 1.21): the first-person camera, at the player's eyes and
// facing where they face, level.
package net.minecraft.client;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float yRot;

    public void setup(Player entity) {
        position = new Vec3(entity.getX(), entity.getEyeY(), entity.getZ());
        yRot = entity.getYRot();
    }

    public Vec3 getPosition() { return position; }

    public float getYRot() { return yRot; }
}
