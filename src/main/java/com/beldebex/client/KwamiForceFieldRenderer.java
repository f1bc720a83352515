package com.beldebex.client;

import com.beldebex.box.KwamiForceFieldEntity;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * Renderer for the force field flash. It adds no drawing of its own to EntityRenderer.
 */
public class KwamiForceFieldRenderer extends EntityRenderer<KwamiForceFieldEntity> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("kwami_plus", "textures/entity/kwami_force_field.png");

    public KwamiForceFieldRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation m_5478_(KwamiForceFieldEntity entity) {
        return TEXTURE;
    }
}
