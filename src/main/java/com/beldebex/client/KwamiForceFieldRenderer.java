package com.beldebex.client;

import com.beldebex.box.KwamiForceFieldEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Renderer for the force field flash. It draws a translucent box the size of the entity's bounding
 * box, textured with TEXTURE on every face.
 */
public class KwamiForceFieldRenderer extends EntityRenderer<KwamiForceFieldEntity> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("kwami_plus", "textures/entity/kwami_force_field.png");

    public KwamiForceFieldRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(KwamiForceFieldEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        VertexConsumer consumer = buffer.m_6299_(RenderType.m_110473_(m_5478_(entity)));
        PoseStack.Pose pose = poseStack.m_85850_();
        // The box is as wide on x as on z, from min to max, and rises from 0 to top.
        float max = entity.m_20205_() / 2.0F;
        float min = -max;
        float top = entity.m_20206_();
        // Each face lists its corners counter-clockwise as seen from outside the box.
        face(consumer, pose, packedLight, 0.0F, 0.0F, -1.0F, max, 0.0F, min, min, 0.0F, min, min, top, min, max, top, min);
        face(consumer, pose, packedLight, 0.0F, 0.0F, 1.0F, min, 0.0F, max, max, 0.0F, max, max, top, max, min, top, max);
        face(consumer, pose, packedLight, -1.0F, 0.0F, 0.0F, min, 0.0F, min, min, 0.0F, max, min, top, max, min, top, min);
        face(consumer, pose, packedLight, 1.0F, 0.0F, 0.0F, max, 0.0F, max, max, 0.0F, min, max, top, min, max, top, max);
        face(consumer, pose, packedLight, 0.0F, 1.0F, 0.0F, min, top, max, max, top, max, max, top, min, min, top, min);
        face(consumer, pose, packedLight, 0.0F, -1.0F, 0.0F, max, 0.0F, max, min, 0.0F, max, min, 0.0F, min, max, 0.0F, min);
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    /** Draws one quad from four x, y, z corners, the texture spread over it once. */
    private static void face(VertexConsumer consumer, PoseStack.Pose pose, int packedLight, float normalX, float normalY, float normalZ, float... corners) {
        Vector3f normal = pose.m_252943_().transform(new Vector3f(normalX, normalY, normalZ));
        for (int i = 0; i < 4; i++) {
            Vector4f position = pose.m_252922_().transform(new Vector4f(corners[i * 3], corners[i * 3 + 1], corners[i * 3 + 2], 1.0F));
            consumer.m_5954_(position.x(), position.y(), position.z(), 1.0F, 1.0F, 1.0F, 1.0F, i == 1 || i == 2 ? 1.0F : 0.0F,
                    i < 2 ? 1.0F : 0.0F, OverlayTexture.f_118083_, packedLight, normal.x(), normal.y(), normal.z());
        }
    }

    @Override
    public ResourceLocation m_5478_(KwamiForceFieldEntity entity) {
        return TEXTURE;
    }
}
