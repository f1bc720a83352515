// Stand-in for Blaze3D's VertexConsumer (plain: accepts vertices, draws nothing).
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    default void m_5954_(float x, float y, float z, float red, float green, float blue, float alpha, float u, float v,
            int packedOverlay, int packedLight, float normalX, float normalY, float normalZ) {
    }
}
