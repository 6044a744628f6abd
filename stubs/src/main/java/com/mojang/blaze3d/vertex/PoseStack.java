/* Stand-in for Minecraft (com.mojang.blaze3d.vertex), which cannot be had here: a stack of joml matrices. */
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.addLast(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f m_252922_() { return pose; }
        public Matrix3f m_252943_() { return normal; }
    }

    public void m_85836_() {
        Pose top = stack.getLast();
        stack.addLast(new Pose(new Matrix4f(top.pose), new Matrix3f(top.normal)));
    }

    public void m_85849_() {
        // Ignores popping the bottom pose; the game removes it, so later calls fail.
        if (stack.size() > 1) stack.removeLast();
    }

    public Pose m_85850_() { return stack.getLast(); }

    public void m_252880_(float x, float y, float z) { stack.getLast().pose.translate(x, y, z); }

    public void m_85837_(double x, double y, double z) { m_252880_((float) x, (float) y, (float) z); }

    public void m_85841_(float x, float y, float z) {
        Pose top = stack.getLast();
        top.pose.scale(x, y, z);
        // Normals get plain reciprocals; the game normalises these and skips positive uniform
        // scales.
        if (x != 0 && y != 0 && z != 0) top.normal.scale(1f / x, 1f / y, 1f / z);
    }

    public void m_252781_(Quaternionf rotation) {
        Pose top = stack.getLast();
        top.pose.rotate(rotation);
        top.normal.rotate(rotation);
    }

    public void m_252931_(Matrix4f matrix) { stack.getLast().pose.mul(matrix); }

    public void m_166856_() {
        Pose top = stack.getLast();
        top.pose.identity();
        top.normal.identity();
    }
}
