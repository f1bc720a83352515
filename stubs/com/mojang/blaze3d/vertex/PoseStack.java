// Stand-in for Blaze3D's PoseStack (plain: keeps only the push/pop depth; its pose is always identity).
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private int depth = 1;

    public void m_85836_() {
        depth++;
    }

    public void m_85849_() {
        if (depth <= 1) {
            throw new IllegalStateException("PoseStack popped more than pushed");
        }
        depth--;
    }

    /**
     * These four methods have empty bodies and never change the pose, unlike Blaze3D's PoseStack,
     * which applies each one to its top pose.
     */
    public void m_85837_(double x, double y, double z) {
    }

    public void m_252880_(float x, float y, float z) {
    }

    public void m_85841_(float x, float y, float z) {
    }

    public void m_252781_(Quaternionf rotation) {
    }

    public Pose m_85850_() {
        return new Pose();
    }

    public boolean m_85851_() {
        return depth == 1;
    }

    /** Stand-in only: current push depth (1 when balanced). */
    public int depth() {
        return depth;
    }

    public static final class Pose {
        private final Matrix4f pose = new Matrix4f();
        private final Matrix3f normal = new Matrix3f();

        public Matrix4f m_252922_() {
            return pose;
        }

        public Matrix3f m_252943_() {
            return normal;
        }
    }
}
