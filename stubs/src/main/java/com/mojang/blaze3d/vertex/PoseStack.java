// Stand-in for the host (Minecraft 1.21): the GUI's stack of transforms, kept as JOML matrices so
// text drawn under a transform lands where the player would see it.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class PoseStack {
    private final Deque<Matrix4f> stack = new ArrayDeque<>();
    private Matrix4f top = new Matrix4f();

    public void pushPose() {
        stack.push(top);
        top = new Matrix4f(top);
    }

    public void popPose() {
        top = stack.pop();
    }

    public void translate(float x, float y, float z) { top.translate(x, y, z); }

    public void translate(double x, double y, double z) { top.translate((float) x, (float) y, (float) z); }

    public void mulPose(Quaternionf rotation) { top.rotate(rotation); }

    /** Where a GUI point lands under the current transform. */
    public Vector3f apply(float x, float y) {
        return top.transformPosition(new Vector3f(x, y, 0));
    }
}
